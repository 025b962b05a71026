// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCLayer.
package org.cocos2d.e;

import android.view.MotionEvent;

import org.cocos2d.c.d;

/**
 * A layer: window-sized, its origin at its position. With touch enabled it is registered with
 * the touch dispatcher through h_() while it runs; a/b/c/d receive a touch's begin, end, cancel
 * and move (a returns true to claim the touch).
 */
public class b extends org.cocos2d.g.g {
    private boolean touchEnabled;

    public b() {
        setAnchorPoint(0.5f, 0.5f);
        setContentSize(org.cocos2d.g.c.g().h());
    }

    /** Registers this layer with the touch dispatcher (priority 0, not swallowing). */
    protected void h_() {
        d.b().a(this, 0, false);
    }

    /** setIsTouchEnabled. */
    public void e(boolean on) {
        if (on != touchEnabled) {
            touchEnabled = on;
            if (isRunning()) {
                if (on) {
                    h_();
                } else {
                    d.b().a(this);
                }
            }
        }
    }

    @Override
    public void onEnter() {
        if (touchEnabled) {
            h_();
        }
        super.onEnter();
    }

    @Override
    public void onExit() {
        if (touchEnabled) {
            d.b().a(this);
        }
        super.onExit();
    }

    /**
     * Returning false also keeps this touch's moves, ends and cancels from reaching this layer,
     * whereas cocos2d's standard-delegate layers receive them anyway.
     */
    public boolean a(MotionEvent event) {
        return false;
    }

    public boolean b(MotionEvent event) {
        return false;
    }

    public boolean c(MotionEvent event) {
        return false;
    }

    public boolean d(MotionEvent event) {
        return false;
    }
}
