/*
 * Operation with order 37: it creates a KeyFactory and stores it in slot 1 for
 * GeneratePrivateKeyOp.
 */
package com.elravo.crypto;

import java.security.KeyFactory;

public final class KeyFactoryOp extends Operation{

    @Override
    public final void execute()
    {
        try
        {
            KeyFactory keyFactory = KeyFactory.getInstance(ObfuscatedLong.decrypt("MTws"));
            OperationRegistry.slots[1] = keyFactory;
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected final Integer getOrder()
    {
        return 37;
    }
}
