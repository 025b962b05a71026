// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCRepeatForever.
package org.cocos2d.a.a;

/**
 * Runs its inner action again each time it ends, carrying the time over.
 */
public class d extends a_2 {
    private final b inner;

    private d(b inner) {
        this.inner = inner;
    }

    public static d a(org.cocos2d.a.f.g inner) {
        return new d(inner);
    }

    @Override
    public void a(org.cocos2d.g.g target) {
        super.a(target);
        inner.a(target);
    }

    @Override
    public void step(float dt) {
        while (!stopped) {
            float left = inner.duration - inner.elapsed;
            if (dt < left || inner.duration <= 0) {
                inner.step(dt);
                if (inner.isDone() && !stopped) {
                    inner.stop();
                    inner.a(a);
                }
                return;
            }
            inner.step(left);
            dt -= left;
            if (!stopped) {
                inner.stop();
                inner.a(a);
            }
        }
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public void stop() {
        super.stop();
        inner.stop();
    }
}
