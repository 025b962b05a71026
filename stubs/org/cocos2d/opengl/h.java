// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): GLResourceHelper.
package org.cocos2d.opengl;

import javax.microedition.khronos.opengles.GL10;

/**
 * Runs GL tasks and resource loaders on the game thread (the director's next frame).
 */
public class h {
    private static final h shared = new h();

    public static h a() {
        return shared;
    }

    public void a(a_2 task) {
        org.cocos2d.g.c.g().queueEvent(() -> task.a(org.cocos2d.g.c.d_3));
    }

    public void a(c resource, b loader, boolean now) {
        org.cocos2d.g.c.g().queueEvent(() -> loader.a(resource));
    }

    public static interface a_2 {
        void a(GL10 gl);
    }

    public static interface b {
        void a(c resource);
    }

    public static interface c {
    }
}
