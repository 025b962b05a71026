/*
 * Holds one value in a volatile field, so a set on one thread is seen by later gets on other
 * threads; a get followed by a set is not atomic.
 */
package com.elravo.fzmobile.common;

/**
 * A value holder shared between threads.
 */
public class Mutable<T> {
    private volatile T value;

    public Mutable(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
