/*
 * Operation with order 79: it passes the bytes in slot 0 through TextCodec.encode and stores the
 * result as a default-charset String.
 */
package com.elravo.crypto;

public final class StringDecodeOp extends Operation{

    @Override
    public final void execute()
    {
        byte[] stringEncoded = (byte[]) OperationRegistry.slots[0];
        String stringDecoded = new String(TextCodec.encode(stringEncoded));
        OperationRegistry.slots[0] = stringDecoded;
    }

    @Override
    protected final Integer getOrder()
    {
        return 79;
    }
}
