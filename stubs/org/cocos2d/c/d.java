// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCTouchDispatcher.
package org.cocos2d.c;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashSet;

import org.cocos2d.e.b;

/**
 * Hands touches to registered layers in ascending priority. On a pointer going down each layer's
 * a(event) is asked in turn; true claims that pointer, and a swallowing layer that claims stops
 * the others from being asked. Moves go to d(event), ups to b(event), cancels to c(event) of the
 * layers holding a claim. While disabled (a(false)) nothing is delivered.
 */
public class d {
    private static final d shared = new d();

    private static class Handler {
        final b layer;
        final int priority;
        final boolean swallows;
        final HashSet<Integer> claimed = new HashSet<Integer>();

        Handler(b layer, int priority, boolean swallows) {
            this.layer = layer;
            this.priority = priority;
            this.swallows = swallows;
        }
    }

    private final ArrayList<Handler> handlers = new ArrayList<Handler>();
    private boolean enabled = true;

    public static d b() {
        return shared;
    }

    public boolean a() {
        return enabled;
    }

    public void a(boolean on) {
        enabled = on;
    }

    /** Removes the layer (nothing happens when it is not registered). */
    public void a(b layer) {
        for (int i = handlers.size() - 1; i >= 0; i--) {
            if (handlers.get(i).layer == layer) {
                handlers.remove(i);
            }
        }
    }

    /** Registers the layer (replacing an earlier registration), after those of equal priority. */
    public void a(b layer, int priority, boolean swallows) {
        a(layer);
        int i = handlers.size();
        while (i > 0 && handlers.get(i - 1).priority > priority) {
            i--;
        }
        handlers.add(i, new Handler(layer, priority, swallows));
    }

    /**
     * Delivers one touch event (the GL view's onTouchEvent calls this; tests may too). Returns true
     * when a layer claimed or holds the touch.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Events are handled at once, on the calling thread; cocos2d-android's dispatcher queues
        // them and delivers them during a frame on the GL thread.
        if (!enabled) {
            return false;
        }
        int action = event.getActionMasked();
        int pointer = event.getPointerId(event.getActionIndex());
        boolean handled = false;
        for (Handler h : handlers.toArray(new Handler[0])) {
            if (!handlers.contains(h)) {
                continue;
            }
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                if (h.layer.a(event)) {
                    h.claimed.add(pointer);
                    handled = true;
                    if (h.swallows) {
                        break;
                    }
                }
            } else if (!h.claimed.isEmpty()) {
                handled = true;
                if (action == MotionEvent.ACTION_MOVE) {
                    h.layer.d(event);
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    h.claimed.clear();
                    h.layer.c(event);
                } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                        && h.claimed.remove(pointer)) {
                    h.layer.b(event);
                }
            }
        }
        return handled;
    }
}
