/*
 * Operation with order 35: it replaces the byte array in slot 0 with a String decoded in the
 * platform default charset.
 */
package com.elravo.crypto;

public final class BytesToStringOp extends Operation{

    @Override
    public final void execute()
    {
        String s = new String((byte[]) OperationRegistry.slots[0]);
        OperationRegistry.slots[0] = s;
    }

    @Override
    protected final Integer getOrder()
    {
        return 35;
    }
}
