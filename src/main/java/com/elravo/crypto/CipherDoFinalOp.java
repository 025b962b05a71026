/*
 * Operation with order 49: it Base64-decodes the String in slot 3 and runs it through the Cipher
 * in slot 2, then puts the output bytes in slot 0.
 */
package com.elravo.crypto;

import javax.crypto.Cipher;

public final class CipherDoFinalOp extends Operation{

    @Override
    public final void execute()
    {
        try
        {
            String s = (String) OperationRegistry.slots[3];
            Cipher cipher = (Cipher) OperationRegistry.slots[2];
            // The cipher must already be initialized by CipherInitOp. On any exception slot 0
            // keeps its previous value.
            OperationRegistry.slots[0] = cipher.doFinal(Base64Codec.decode(s.getBytes()));
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected final Integer getOrder()
    {
        return 49;
    }
}
