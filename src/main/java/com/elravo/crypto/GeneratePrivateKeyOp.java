/*
 * Operation with order 59: it turns the KeySpec in slot 0 into a private key using the KeyFactory
 * in slot 1, and writes the key back to slot 0.
 */
package com.elravo.crypto;

import java.security.KeyFactory;
import java.security.spec.KeySpec;

public final class GeneratePrivateKeyOp extends Operation{

    @Override
    public final void execute()
    {
        try
        {
            KeySpec keySpec = (KeySpec) OperationRegistry.slots[0];
            KeyFactory keyFactory = (KeyFactory) OperationRegistry.slots[1];
            // Overwriting slot 0 consumes the spec. On failure slot 0 still holds the KeySpec,
            // which CipherInitOp would then cast to Key.
            OperationRegistry.slots[0] = keyFactory.generatePrivate(keySpec);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected final Integer getOrder()
    {
        return 59;
    }
}
