/*
 * Orders KeyValuePairs by case-sensitive comparison of names. A null name throws
 * NullPointerException.
 */
package com.elravo.crypto;

import com.elravo.fzmobile.fzsecurity.KeyValuePair;

import java.util.Comparator;

final class PairNameComparator implements Comparator<KeyValuePair>
{
    @Override
    public final int compare(KeyValuePair o1, KeyValuePair o2)
    {
        return o1.getName().compareTo(o2.getName());
    }
}
