// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCEaseBounceOut.
package org.cocos2d.a.c;

/**
 * Runs an action on a bounce-out time curve; same duration, same end.
 */
public class h extends org.cocos2d.a.f.g {
    private final org.cocos2d.a.f.g inner;

    private h(org.cocos2d.a.f.g inner) {
        super(inner.getDuration());
        this.inner = inner;
    }

    public static h a(org.cocos2d.a.f.g inner) {
        return new h(inner);
    }

    @Override
    public void a(org.cocos2d.g.g target) {
        super.a(target);
        inner.a(target);
    }

    @Override
    public void progress(float t) {
        float s;
        if (t >= 1) {
            s = 1;
        } else if (t < 1 / 2.75f) {
            s = 7.5625f * t * t;
        } else if (t < 2 / 2.75f) {
            t -= 1.5f / 2.75f;
            s = 7.5625f * t * t + 0.75f;
        } else if (t < 2.5f / 2.75f) {
            t -= 2.25f / 2.75f;
            s = 7.5625f * t * t + 0.9375f;
        } else {
            t -= 2.625f / 2.75f;
            s = 7.5625f * t * t + 0.984375f;
        }
        inner.progress(s);
    }

    @Override
    public void stop() {
        super.stop();
        inner.stop();
    }
}
