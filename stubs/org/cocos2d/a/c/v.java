// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCEaseSineOut.
package org.cocos2d.a.c;

/**
 * Runs an action on a sine-out time curve; same duration, same end. e(t) makes one with no
 * inner action, which only lasts t seconds.
 */
public class v extends org.cocos2d.a.f.g {
    private final org.cocos2d.a.f.g inner;

    private v(org.cocos2d.a.f.g inner, float duration) {
        super(duration);
        this.inner = inner;
    }

    public static v a(org.cocos2d.a.f.g inner) {
        return new v(inner, inner.getDuration());
    }

    public static v e(float t) {
        return new v(null, t);
    }

    @Override
    public void a(org.cocos2d.g.g target) {
        super.a(target);
        if (inner != null) {
            inner.a(target);
        }
    }

    @Override
    public void progress(float t) {
        if (inner != null) {
            inner.progress(t >= 1 ? 1 : (float) Math.sin(t * Math.PI / 2));
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (inner != null) {
            inner.stop();
        }
    }
}
