// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCTextureCache.
package org.cocos2d.g;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Textures by asset path, one per path. Only the image size is read (from the file's header). A
 * file that cannot be read logs a warning and gives a 0 x 0 texture.
 */
public class n {
    private static final n shared = new n();

    private final HashMap<String, org.cocos2d.opengl.f> textures = new HashMap<String, org.cocos2d.opengl.f>();

    public static n a() {
        return shared;
    }

    public synchronized org.cocos2d.opengl.f a(String path) {
        org.cocos2d.opengl.f tex = textures.get(path);
        if (tex == null) {
            // Only the image header is decoded and no GL texture is made, unlike CCTextureCache,
            // which loads the whole image into a texture.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = c.a.getAssets().open(path)) {
                BitmapFactory.decodeStream(in, null, bounds);
            } catch (Exception ex) {
                Log.w("cocos2d", "missing image " + path + ": " + ex);
            }
            tex = new org.cocos2d.opengl.f(Math.max(0, bounds.outWidth), Math.max(0, bounds.outHeight));
            textures.put(path, tex);
        }
        return tex;
    }
}
