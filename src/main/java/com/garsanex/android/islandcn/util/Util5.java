/*
 * Static wrappers over MotionEvent's pointer methods; pointerIndex must be below getPointerCount,
 * as MotionEvent requires.
 */
package com.garsanex.android.islandcn.util;

import android.view.MotionEvent;

/**
 * Multi-touch access to a MotionEvent (API level 5 and up).
 */
public class Util5 {
    public static float getX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }

    public static int getPointerCount(MotionEvent event) {
        return event.getPointerCount();
    }
}
