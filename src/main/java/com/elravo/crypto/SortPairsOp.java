/*
 * Operation with order 72: it sorts the list in slot 4 by name.
 */
package com.elravo.crypto;

import com.elravo.fzmobile.fzsecurity.KeyValuePair;

import java.util.Collections;
import java.util.List;

public final class SortPairsOp extends Operation{

    @Override
    public final void execute()
    {
        List<KeyValuePair> fields = (List<KeyValuePair>) OperationRegistry.slots[4];
        // Sorts in place, so every later reader of slot 4 sees the sorted order.
        Collections.sort(fields, new PairNameComparator());
    }

    @Override
    protected final Integer getOrder()
    {
        return 72;
    }
}
