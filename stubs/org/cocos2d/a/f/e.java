// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCDelayTime.
package org.cocos2d.a.f;

public class e extends g {
    private e(float t) {
        super(t);
    }

    public static e d(float t) {
        return new e(t);
    }
}
