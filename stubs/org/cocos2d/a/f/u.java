// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCScaleTo.
package org.cocos2d.a.f;

/**
 * Scales the target to the given x and y scale.
 */
public class u extends g {
    private final float toX;
    private final float toY;
    private float startX;
    private float startY;

    private u(float duration, float sx, float sy) {
        super(duration);
        toX = sx;
        toY = sy;
    }

    public static u b(float duration, float scale) {
        return new u(duration, scale, scale);
    }

    public static u b(float duration, float sx, float sy) {
        return new u(duration, sx, sy);
    }

    @Override
    public void a(org.cocos2d.g.g target) {
        super.a(target);
        startX = target.getScaleX();
        startY = target.getScaleY();
    }

    @Override
    public void progress(float t) {
        a.setScaleX(t >= 1 ? toX : startX + (toX - startX) * t);
        a.setScaleY(t >= 1 ? toY : startY + (toY - startY) * t);
    }
}
