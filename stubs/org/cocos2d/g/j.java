// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCSprite.
package org.cocos2d.g;

import android.graphics.Bitmap;

/**
 * A sprite: a texture and the rectangle of it that shows. Its content size is that rectangle's
 * size (the image size for a whole image, the frame size for a sprite frame).
 */
public class j extends g implements org.cocos2d.i.d {
    /**
     * Nothing is drawn in this stub: texture, colour, opacity, mirroring and batch only store
     * their values, unlike cocos2d's CCSprite, which renders its texture rectangle with them.
     */
    private org.cocos2d.opengl.f texture;
    private org.cocos2d.l.f rect = org.cocos2d.l.f.a(0, 0, 0, 0);
    private k frame;
    private m batch;
    private org.cocos2d.l.j color = org.cocos2d.l.j.a(255, 255, 255);
    private int opacity = 255;
    private boolean mirrored;
    private boolean flag;

    public j() {
        setAnchorPoint(0.5f, 0.5f);
    }

    public j(Bitmap bitmap, String key) {
        this();
        // The key is ignored and only the bitmap's size is kept, where cocos2d's CCSprite
        // registers the bitmap under that key in the texture cache.
        setTexture(new org.cocos2d.opengl.f(bitmap.getWidth(), bitmap.getHeight()));
    }

    /** A sprite showing the whole image at the asset path. */
    public j(String path) {
        this();
        setTexture(n.a().a(path));
    }

    public static j c(String path) {
        return new j(path);
    }

    /** A sprite showing the named sprite frame (see l.a(String) for unknown names). */
    public static j a(String frameName, boolean isFrame) {
        return a(l.a().a(frameName));
    }

    public static j a(k frame) {
        j sprite = new j();
        sprite.c(frame);
        return sprite;
    }

    public static j a(Bitmap bitmap, String key) {
        return new j(bitmap, key);
    }

    void setTexture(org.cocos2d.opengl.f tex) {
        texture = tex;
        a(org.cocos2d.l.f.a(0, 0, tex.d(), tex.e()));
    }

    public void a(m sheet) {
        batch = sheet;
    }

    /** setTextureRect: the rectangle (copied) and the content size follow it. */
    public void a(org.cocos2d.l.f r) {
        rect = new org.cocos2d.l.f(r.a, r.b);
        setContentSize(r.b);
    }

    /** The texture rectangle, a copy. */
    public org.cocos2d.l.f k() {
        return new org.cocos2d.l.f(rect.a, rect.b);
    }

    public org.cocos2d.opengl.f o() {
        return texture;
    }

    /** setDisplayFrame. */
    public void c(k f) {
        frame = f;
        texture = f.a();
        a(f.c());
    }

    /** The frame last shown through c(k), or null. */
    public k displayFrame() {
        return frame;
    }

    public void a(org.cocos2d.l.j c) {
        color = c;
    }

    public org.cocos2d.l.j f_() {
        return color;
    }

    public void a_(int value) {
        opacity = value;
    }

    public int b() {
        return opacity;
    }

    public void b(boolean on) {
        flag = on;
    }

    public void setMirrored(boolean on) {
        mirrored = on;
    }
}
