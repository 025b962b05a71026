// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): ccColor4F.
package org.cocos2d.l;

/**
 * An RGBA colour with float channels: a red, b green, c blue, d alpha.
 */
public class l {
    public float a;
    public float b;
    public float c;
    public float d;

    public l() {
    }

    public l(float r, float g, float bl, float alpha) {
        a = r;
        b = g;
        c = bl;
        d = alpha;
    }
}
