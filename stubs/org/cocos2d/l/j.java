// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): ccColor3B.
package org.cocos2d.l;

/**
 * An RGB colour, each channel 0..255.
 */
public class j {
    public final int a;
    public final int b;
    public final int c;

    private j(int r, int g, int bl) {
        a = r;
        b = g;
        c = bl;
    }

    public static j a(int r, int g, int bl) {
        return new j(r, g, bl);
    }
}
