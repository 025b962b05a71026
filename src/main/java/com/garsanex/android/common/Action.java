package com.garsanex.android.common;

/**
 * Single-method callback. Implementations supply execute.
 */
public interface Action {
    void execute();
}
