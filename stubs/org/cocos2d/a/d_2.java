// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCScheduler.
package org.cocos2d.a;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The shared scheduler, stepped by the director every frame while it is not paused. An entry
 * calls a callback's a(dt), or a method of the target by name taking a float, every interval
 * seconds (0 = every frame), with dt the time since its last call. Entries may be removed from
 * inside a call.
 */
public class d_2 {
    private static final d_2 shared = new d_2();

    private static class Entry {
        Object target;
        f_2 callback;
        String selector;
        Method method;
        float interval;
        float elapsed;
        boolean paused;
        boolean update;
        boolean removed;
    }

    private final ArrayList<Entry> entries = new ArrayList<Entry>();

    public static d_2 a() {
        return shared;
    }

    public void a(f_2 callback, Object target, float interval, boolean paused) {
        schedule(target, callback, null, interval, paused, false);
    }

    public void a(String selector, Object target, float interval, boolean paused) {
        schedule(target, null, selector, interval, paused, false);
    }

    public void a(String selector, Object target) {
        unschedule(target, null, selector);
    }

    /** Removes every entry of target. */
    public void a(Object target) {
        unscheduleAll(target, true);
    }

    /** Removes every entry of target. */
    public void b(Object target) {
        unscheduleAll(target, true);
    }

    /** Adds an entry, or gives an existing one for the same target and callback/selector the new interval. */
    public synchronized void schedule(Object target, f_2 callback, String selector, float interval, boolean paused, boolean update) {
        for (Entry e : entries) {
            if (e.target == target && e.callback == callback && (selector == null ? e.selector == null : selector.equals(e.selector))) {
                e.interval = interval;
                return;
            }
        }
        Entry e = new Entry();
        e.target = target;
        e.callback = callback;
        e.selector = selector;
        e.interval = interval;
        e.paused = paused;
        e.update = update;
        if (selector != null) {
            e.method = findMethod(target.getClass(), selector);
        }
        entries.add(e);
    }

    public synchronized void unschedule(Object target, f_2 callback, String selector) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (e.target == target && e.callback == callback && (selector == null ? e.selector == null : selector.equals(e.selector))) {
                e.removed = true;
                entries.remove(i);
            }
        }
    }

    /** Removes the target's entries; its per-frame update too when withUpdate. */
    public synchronized void unscheduleAll(Object target, boolean withUpdate) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (e.target == target && (withUpdate || !e.update)) {
                e.removed = true;
                entries.remove(i);
            }
        }
    }

    /** Pauses or resumes all entries of target (nodes leaving or entering the running scene). */
    public synchronized void pause(Object target, boolean paused) {
        for (Entry e : entries) {
            if (e.target == target) {
                e.paused = paused;
            }
        }
    }

    /** One frame of dt seconds. */
    public void tick(float dt) {
        Entry[] now;
        synchronized (this) {
            now = entries.toArray(new Entry[0]);
        }
        for (Entry e : now) {
            if (e.removed || e.paused) {
                continue;
            }
            // Uses dt as given; cocos2d's scheduler first multiplies dt by its timeScale.
            e.elapsed += dt;
            if (e.elapsed >= e.interval) {
                float elapsed = e.elapsed;
                e.elapsed = 0;
                fire(e, elapsed);
            }
        }
    }

    private static void fire(Entry e, float dt) {
        if (e.callback != null) {
            e.callback.a(dt);
            return;
        }
        try {
            e.method.invoke(e.target, dt);
        } catch (InvocationTargetException ex) {
            throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause()
                    : new RuntimeException(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static Method findMethod(Class<?> type, String name) {
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            try {
                Method m = t.getDeclaredMethod(name, float.class);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ex) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no method " + name + "(float) in " + type.getName());
    }
}
