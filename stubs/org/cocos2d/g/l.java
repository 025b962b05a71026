// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCSpriteFrameCache.
package org.cocos2d.g;

import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Sprite frames by name, registered from cocos2d atlas plists with addSpriteFrames, or one by
 * one with addSpriteFrame.
 */
public class l {
    private static final l shared = new l();

    private final HashMap<String, k> frames = new HashMap<String, k>();

    public static l a() {
        return shared;
    }

    /**
     * The named frame. An unknown name logs a warning and gives a frame of the whole image with
     * that asset path (which is itself 0 x 0 when that file is missing too).
     */
    public k a(String name) {
        k frame = frames.get(name);
        // A missing name falls back to loading the image file here, unlike cocos2d's
        // CCSpriteFrameCache, which returns null for an unknown frame name.
        if (frame == null) {
            Log.w("cocos2d", "no sprite frame " + name + ", using the image file");
            org.cocos2d.opengl.f tex = n.a().a(name);
            frame = new k(tex, org.cocos2d.l.f.a(0, 0, tex.d(), tex.e()));
        }
        return frame;
    }

    /** The named frame, or null when none is registered. */
    public k c(String name) {
        return frames.get(name);
    }

    /** Registers frame under name (replacing an earlier one), for frames the game makes itself. */
    public void addSpriteFrame(k frame, String name) {
        frames.put(name, frame);
    }

    /**
     * Registers every frame of a cocos2d atlas plist (an asset path; formats 0 to 3). The texture
     * is metadata.textureFileName beside the plist, else the plist's name with .png. For the
     * launcher: the game itself loads no atlas.
     */
    @SuppressWarnings("unchecked")
    public void addSpriteFrames(String plist) {
        HashMap<String, Object> root = null;
        try (InputStream in = c.a.getAssets().open(plist)) {
            root = org.cocos2d.utils.g.a(in);
        } catch (Exception ex) {
            Log.w("cocos2d", "no atlas " + plist + ": " + ex);
        }
        if (root == null || !(root.get("frames") instanceof HashMap)) {
            return;
        }
        HashMap<String, Object> meta = (HashMap<String, Object>) root.get("metadata");
        Object textureName = meta == null ? null : meta.get("textureFileName");
        String dir = plist.substring(0, plist.lastIndexOf('/') + 1);
        org.cocos2d.opengl.f tex = n.a().a(textureName != null ? dir + textureName
                : plist.substring(0, plist.lastIndexOf('.')) + ".png");
        for (Map.Entry<String, Object> entry : ((HashMap<String, Object>) root.get("frames")).entrySet()) {
            HashMap<String, Object> d = (HashMap<String, Object>) entry.getValue();
            float[] r;
            if (d.containsKey("frame")) {
                r = numbers(d.get("frame"));
            } else if (d.containsKey("textureRect")) {
                r = numbers(d.get("textureRect"));
            } else {
                r = new float[] { number(d.get("x")), number(d.get("y")), number(d.get("width")), number(d.get("height")) };
            }
            // Only the rectangle is kept: the offsets, rotation flags and source sizes in the
            // plist are dropped, while cocos2d's cache applies them to each frame.
            addSpriteFrame(new k(tex, org.cocos2d.l.f.a(r[0], r[1], r[2], r[3])), entry.getKey());
        }
    }

    /** "{{x,y},{w,h}}" to its four numbers. */
    private static float[] numbers(Object s) {
        String[] parts = ((String) s).replace("{", "").replace("}", "").split(",");
        float[] r = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            r[i] = Float.parseFloat(parts[i].trim());
        }
        return r;
    }

    private static float number(Object o) {
        return o == null ? 0 : ((Number) o).floatValue();
    }
}
