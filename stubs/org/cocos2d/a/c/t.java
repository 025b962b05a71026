// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCEaseSineIn.
package org.cocos2d.a.c;

/**
 * Runs an action on a sine-in time curve; same duration, same end.
 */
public class t extends org.cocos2d.a.f.g {
    private final org.cocos2d.a.f.g inner;

    private t(org.cocos2d.a.f.g inner) {
        super(inner.getDuration());
        this.inner = inner;
    }

    public static t a(org.cocos2d.a.f.g inner) {
        return new t(inner);
    }

    @Override
    public void a(org.cocos2d.g.g target) {
        super.a(target);
        inner.a(target);
    }

    @Override
    public void progress(float p) {
        inner.progress(p >= 1 ? 1 : 1 - (float) Math.cos(p * Math.PI / 2));
    }

    @Override
    public void stop() {
        super.stop();
        inner.stop();
    }
}
