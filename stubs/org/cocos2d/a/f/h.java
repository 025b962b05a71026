// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCFadeTo.
package org.cocos2d.a.f;

import org.cocos2d.i.d;

/**
 * Changes the opacity (0..255) of a target that implements org.cocos2d.i.d.
 */
public class h extends g {
    private final int to;
    private int from;

    protected h(float duration, int opacity) {
        super(duration);
        to = opacity;
    }

    public static h a(float duration, int opacity) {
        return new h(duration, opacity);
    }

    @Override
    public void a(org.cocos2d.g.g target) {
        super.a(target);
        // A target that does not implement d is left unchanged here, whereas cocos2d's CCFadeTo
        // casts it and throws.
        from = target instanceof d ? ((d) target).b() : to;
    }

    @Override
    public void progress(float t) {
        if (a instanceof d) {
            ((d) a).a_(t >= 1 ? to : Math.round(from + (to - from) * t));
        }
    }
}
