// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCMoveTo.
package org.cocos2d.a.f;

/**
 * Moves the target to a position.
 */
public class m extends g {
    private final float toX;
    private final float toY;
    private float startX;
    private float startY;

    private m(float duration, float x, float y) {
        super(duration);
        toX = x;
        toY = y;
    }

    public static m b(float duration, org.cocos2d.l.e position) {
        return new m(duration, position.a, position.b);
    }

    @Override
    public void a(org.cocos2d.g.g target) {
        super.a(target);
        startX = target.getPositionRef().a;
        startY = target.getPositionRef().b;
    }

    @Override
    public void progress(float t) {
        if (t >= 1) {
            a.setPosition(toX, toY);
        } else {
            a.setPosition(startX + (toX - startX) * t, startY + (toY - startY) * t);
        }
    }
}
