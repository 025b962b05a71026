/*
 * Base type for the registry steps: each step works on the shared static slots and gives a fixed
 * integer order used for sorting.
 */
package com.elravo.crypto;

public abstract class Operation implements Comparable
{
    public abstract void execute();

    protected abstract Integer getOrder();

    @Override
    public int compareTo(Object o)
    {
        Operation operation = (Operation) o;
        // Comparison is by getOrder alone, so two operations with equal orders compare as equal.
        return getOrder().compareTo(operation.getOrder());
    }
}
