// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCSpriteFrame.
package org.cocos2d.g;

/**
 * A named rectangle of a texture.
 */
public class k {
    /**
     * Keeps no offset, rotation flag or original size, unlike cocos2d's CCSpriteFrame.
     */
    private final org.cocos2d.opengl.f texture;
    private final org.cocos2d.l.f rect;

    protected k(org.cocos2d.opengl.f texture, org.cocos2d.l.f rect) {
        this.texture = texture;
        this.rect = rect;
    }

    public org.cocos2d.opengl.f a() {
        return texture;
    }

    public org.cocos2d.l.f c() {
        return rect;
    }
}
