/*
 * Static helpers: a threshold lookup over Integer lists, a weighted random pick driven by string
 * probabilities, and an array copy that truncates or pads with null.
 */
package com.garsanex.android.islandcn.util;

import com.garsanex.android.common.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public final class ArrayUtils
{
    /**
     * Returns the index of the first element strictly above value, or the last index if none is
     * above it, and -1 for an empty list. For example, [10,20,30] gives 2 for value 20 and also 2
     * for value 35.
     */
    public static int indexOfFirstGreater(ArrayList arrayList, long value)
    {
        int baseIndex = -1;
        for (Object o : arrayList)
        {
            ++baseIndex;
            int v = (Integer) o;
            if (value < v)
            {
                break;
            }
        }

        return baseIndex;
    }

    public static int pickWeightedIndex(ArrayList<Object> warDogClassTable)
    {
        double d = Math.random();
        int index = 0;
        double prevProbability = 0;
        for (HashMap warDogClass : (ArrayList<HashMap>) (ArrayList) warDogClassTable)
        {
            // Keeps a running sum of probabilities. With 0.2 and 0.5, a draw of 0.6 passes 0.2 and
            // falls within 0.7, picking index 1.
            double curProbability = prevProbability + CommonUtils.toDouble((String) warDogClass.get("probability"));
            if (d <= curProbability)
            {
                return index;
            }
            prevProbability = curProbability;
            ++index;
        }

        // A draw above the total picks the last index, and an all-zero table picks uniformly. An
        // empty table reaches nextInt(0), which throws IllegalArgumentException.
        return (prevProbability == 0) ? new Random().nextInt(warDogClassTable.size()) : (index - 1);
    }

    public static String[] copyPrefix(String[] source, int newSize)
    {
        if (newSize <= 0)
            throw new IllegalArgumentException();

        // When newSize exceeds source.length, the extra slots stay null.
        String[] result = new String[newSize];
        System.arraycopy(source, 0, result, 0, Math.min(newSize, source.length));

        return result;
    }
}
