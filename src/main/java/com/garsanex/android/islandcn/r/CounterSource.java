package com.garsanex.android.islandcn.r;

/**
 * Reached through ServiceLocator.getCounterSource(). There is a setter for the maximum but none
 * for the minimum or the limit.
 */
public interface CounterSource {
    void setCount(int count);
    int getCount();
    void setOffset(int offset);
    int getOffset();
    void setMaxValue(int maxValue);
    int getMaxValue();
    boolean isInRange(int value);
    void reset();
    void setTimestamp(long timestamp);
    long getTimestamp();
    int getMinValue();
    void setStep(int step);
    int getStep();
    int getLimit();
    boolean isBefore(long timestamp);
    long getTimestampAt(int index);
}
