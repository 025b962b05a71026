// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCSpriteSheet (batch node).
package org.cocos2d.g;

/**
 * A node holding sprites that share one texture.
 */
public class m extends g {
    private org.cocos2d.opengl.f texture;

    public static m a(String path, int capacity) {
        // capacity is ignored here, while CCSpriteSheet sizes its quad buffer with it.
        return a(n.a().a(path));
    }

    public static m a(org.cocos2d.opengl.f tex) {
        m sheet = new m();
        sheet.texture = tex;
        return sheet;
    }
}
