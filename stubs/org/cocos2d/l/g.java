// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CGSize.
package org.cocos2d.l;

/**
 * A mutable size: a is the width, b the height.
 */
public class g {
    public float a;
    public float b;

    public static g a(float w, float h) {
        g s = new g();
        s.a = w;
        s.b = h;
        return s;
    }

    public float b() {
        return a;
    }

    public float c() {
        return b;
    }
}
