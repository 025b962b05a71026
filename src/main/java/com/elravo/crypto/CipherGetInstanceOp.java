/*
 * Operation with order 23: it creates a Cipher and leaves it in slot 2 for CipherInitOp and
 * CipherDoFinalOp to use.
 */
package com.elravo.crypto;

import javax.crypto.Cipher;

public final class CipherGetInstanceOp extends Operation{

    @Override
    public final void execute()
    {
        try
        {
            Cipher cipher = Cipher.getInstance(ObfuscatedLong.decrypt("MTwsASIiL0o5JTA6VjgVSgITAwg="));
            OperationRegistry.slots[2] = cipher;
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected final Integer getOrder()
    {
        return 23;
    }
}
