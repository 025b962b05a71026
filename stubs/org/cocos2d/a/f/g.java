// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCIntervalAction (the base of the timed actions).
package org.cocos2d.a.f;

/**
 * An action lasting duration seconds; each frame sets progress(elapsed / duration), ending at 1.
 */
public class g extends org.cocos2d.a.a.b {
    protected g(float duration) {
        this.duration = duration;
    }

    /** An action that only lasts t seconds. */
    public static g d(float t) {
        return new g(t);
    }

    @Override
    public void a(org.cocos2d.g.g target) {
        super.a(target);
        elapsed = 0;
    }

    @Override
    public void step(float dt) {
        elapsed = Math.min(duration, elapsed + dt);
        progress(duration <= 0 ? 1 : elapsed / duration);
    }

    @Override
    public boolean isDone() {
        return elapsed >= duration;
    }
}
