// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCRotateBy.
package org.cocos2d.a.f;

/**
 * Turns the target by some degrees (clockwise) from its rotation at the start.
 */
public class r extends g {
    private final float degrees;
    private float start;

    private r(float duration, float degrees) {
        super(duration);
        this.degrees = degrees;
    }

    public static r a(float duration, float degrees) {
        return new r(duration, degrees);
    }

    @Override
    public void a(org.cocos2d.g.g target) {
        super.a(target);
        start = target.getRotation();
    }

    @Override
    public void progress(float t) {
        a.setRotation(start + degrees * t);
    }
}
