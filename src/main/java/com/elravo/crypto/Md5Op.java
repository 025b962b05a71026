/*
 * Operation with order 84: it replaces the String in slot 0 with its raw 16-byte MD5 digest.
 */
package com.elravo.crypto;

import java.security.MessageDigest;

public final class Md5Op extends Operation{

    @Override
    public final void execute()
    {
        byte[] stringBin = ((String) OperationRegistry.slots[0]).getBytes();
        MessageDigest digest = DigestFactory.getDigest("MD5");
        // Slot 0 now holds a byte[], which is the form BytesToStringOp and StringDecodeOp expect.
        OperationRegistry.slots[0] = digest.digest(stringBin);
    }

    @Override
    protected final Integer getOrder()
    {
        return 84;
    }
}
