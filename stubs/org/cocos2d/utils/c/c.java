// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): object pool.
package org.cocos2d.utils.c;

import java.util.ArrayList;

/**
 * c() hands out a freed instance, or a new one from b() when none is free; a(t) frees t.
 */
public abstract class c<T> {
    private final ArrayList<T> free = new ArrayList<T>();

    protected abstract T b();

    public T c() {
        return free.isEmpty() ? b() : free.remove(free.size() - 1);
    }

    public void a(T t) {
        free.add(t);
    }
}
