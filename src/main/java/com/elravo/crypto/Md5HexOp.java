/*
 * Operation with order 85: it hashes the default-charset bytes of the String in slot 0 with MD5,
 * then stores the Base64 text of the digest in slot 0.
 */
package com.elravo.crypto;

import java.security.MessageDigest;

public final class Md5HexOp extends Operation{

    @Override
    public final void execute()
    {
        byte[] stringBin = ((String) OperationRegistry.slots[0]).getBytes();
        MessageDigest digest = DigestFactory.getDigest("MD5");
        byte[] md5 = digest.digest(stringBin);
        // The output is Base64 text of the 16-byte digest, not hexadecimal.
        String md5Encoded = new String(Base64Codec.encode(md5));
        OperationRegistry.slots[0] = md5Encoded;

    }

    @Override
    protected final Integer getOrder()
    {
        return 85;
    }
}
