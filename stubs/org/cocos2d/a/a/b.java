// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCFiniteTimeAction.
package org.cocos2d.a.a;

/**
 * An action with a duration (0 for instant ones). progress(t) sets the state at fraction t of it.
 */
public class b extends a_2 {
    protected float duration;
    protected float elapsed;

    /** reverse. */
    public b d() {
        throw new UnsupportedOperationException("no reverse of " + getClass().getName());
    }

    public float getDuration() {
        return duration;
    }

    public void progress(float t) {
    }
}
