// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCEaseExponentialIn.
package org.cocos2d.a.c;

/**
 * Runs an action on an exponential-in time curve; same duration, same end.
 */
public class m extends org.cocos2d.a.f.g {
    private final org.cocos2d.a.f.g inner;

    private m(org.cocos2d.a.f.g inner) {
        super(inner.getDuration());
        this.inner = inner;
    }

    public static m a(org.cocos2d.a.f.g inner) {
        return new m(inner);
    }

    @Override
    public void a(org.cocos2d.g.g target) {
        super.a(target);
        inner.a(target);
    }

    @Override
    public void progress(float t) {
        // Ends at exactly 1; cocos2d subtracts 0.001 from 2^(10(t-1)), ending at 0.999.
        inner.progress(t >= 1 ? 1 : t <= 0 ? 0 : (float) Math.pow(2, 10 * (t - 1)));
    }

    @Override
    public void stop() {
        super.stop();
        inner.stop();
    }
}
