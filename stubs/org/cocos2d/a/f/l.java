// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCMoveBy.
package org.cocos2d.a.f;

/**
 * Moves the target by a delta from where it is when the action starts.
 */
public class l extends g {
    private final float dx;
    private final float dy;
    private float startX;
    private float startY;

    private l(float duration, float dx, float dy) {
        super(duration);
        this.dx = dx;
        this.dy = dy;
    }

    public static l a(float duration, org.cocos2d.l.e delta) {
        return new l(duration, delta.a, delta.b);
    }

    /** The opposite move. */
    @Override
    public l d() {
        return new l(duration, -dx, -dy);
    }

    @Override
    public void a(org.cocos2d.g.g target) {
        super.a(target);
        startX = target.getPositionRef().a;
        startY = target.getPositionRef().b;
    }

    @Override
    public void progress(float t) {
        a.setPosition(startX + dx * t, startY + dy * t);
    }
}
