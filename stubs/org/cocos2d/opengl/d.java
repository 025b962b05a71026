// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCGLSurfaceView.
package org.cocos2d.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * The game's view. It has no renderer: the director's frame clock runs on the main Looper
 * instead. Touches on it go to the touch dispatcher.
 */
public class d extends GLSurfaceView {
    public d(Context context) {
        super(context);
    }

    /** Runs r on the game thread at the next frame. */
    public void a(Runnable r) {
        org.cocos2d.g.c.g().queueEvent(r);
    }

    /** EGL config (red, green, blue, alpha, depth, stencil bits): nothing is rendered, so nothing to do. */
    public void a(int red, int green, int blue, int alpha, int depth, int stencil) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        org.cocos2d.c.d.b().dispatchTouchEvent(event);
        return true;
    }
}
