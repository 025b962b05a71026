// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCFadeIn.
package org.cocos2d.a.f;

/**
 * Fades the target's opacity to 255.
 */
public class f extends h {
    private f(float duration) {
        // The fade starts from the target's current opacity here, whereas cocos2d's CCFadeIn
        // always sets the opacity to 255 times the progress, going from 0.
        super(duration, 255);
    }

    public static f d(float duration) {
        return new f(duration);
    }
}
