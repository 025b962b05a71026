package com.garsanex.android.common;

/**
 * Single-method callback. Implementations supply execute2.
 */
public interface Action {
    void execute2();
}
