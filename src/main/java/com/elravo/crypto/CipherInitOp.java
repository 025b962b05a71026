/*
 * Operation with order 57: it puts the Cipher from slot 2 into decrypt mode, using the Key that
 * GeneratePrivateKeyOp left in slot 0.
 */
package com.elravo.crypto;

import java.security.Key;

import javax.crypto.Cipher;

public final class CipherInitOp extends Operation{

    @Override
    public final void execute()
    {
        try {
            Cipher cipher = (Cipher) OperationRegistry.slots[2];
            Key key = (Key) OperationRegistry.slots[0];
            // Slots are not changed: the Cipher object itself is mutated in place. Failures, such
            // as a wrong key type, are silently ignored.
            cipher.init(Cipher.DECRYPT_MODE, key);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected final Integer getOrder()
    {
        return 57;
    }
}
