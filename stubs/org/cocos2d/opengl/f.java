// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCTexture2D.
package org.cocos2d.opengl;

import android.graphics.Bitmap;

/**
 * A texture, known only by its size (nothing is uploaded or drawn).
 */
public class f {
    private final float width;
    private final float height;

    public f(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** setDefaultAlphaPixelFormat: no pixels are kept, so nothing to do. */
    public static void a(Bitmap.Config config) {
    }

    public float d() {
        return width;
    }

    public float e() {
        return height;
    }

    /** Content size, a copy. */
    public org.cocos2d.l.g j() {
        return org.cocos2d.l.g.a(width, height);
    }
}
