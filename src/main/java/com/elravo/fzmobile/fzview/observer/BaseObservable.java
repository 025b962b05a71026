/*
 * Keeps a set of observers of type T but never notifies them itself; callers iterate the live set
 * that getObservers returns.
 */
package com.elravo.fzmobile.fzview.observer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Простейшая реализация похода Observer без реализации самого обсервера.
 */
public class BaseObservable<T> {
    /**
     * Copy-on-write iteration runs over a snapshot, so observers may be added or removed during a
     * notification loop, and adding the same observer twice still leaves one entry.
     */
    private Set<T> observers = new CopyOnWriteArraySet<T>();

    public void addObserver(T observer) {
        assert !observers.contains(observer);
        observers.add(observer);
    }

    public void removeObserver(T observer) {
        assert observers.contains(observer);
        observers.remove(observer);
    }

    public Set<T> getObservers() {
        return observers;
    }
}
