/*
 * Operation with order 32: it stores Signer's fully qualified class name in slot 0.
 */
package com.elravo.crypto;

import com.elravo.fzmobile.fzsecurity.Signer;

public final class PackageNameOp extends Operation{

    @Override
    public final void execute()
    {
        OperationRegistry.slots[0] = Signer.class.getName();
    }

    @Override
    protected final Integer getOrder()
    {
        return 32;
    }
}
