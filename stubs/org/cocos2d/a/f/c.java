// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCBezierTo.
package org.cocos2d.a.f;

/**
 * Moves the target along a cubic Bezier curve from where it starts to config.a, with control
 * points config.b and config.c (absolute positions).
 */
public class c extends g {
    private final org.cocos2d.l.e end;
    private final org.cocos2d.l.e c1;
    private final org.cocos2d.l.e c2;
    private float startX;
    private float startY;

    private c(float duration, org.cocos2d.l.a_2 config) {
        super(duration);
        end = org.cocos2d.l.e.a(config.a.a, config.a.b);
        c1 = org.cocos2d.l.e.a(config.b.a, config.b.b);
        c2 = org.cocos2d.l.e.a(config.c.a, config.c.b);
    }

    public static c b(float duration, org.cocos2d.l.a_2 config) {
        return new c(duration, config);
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
            a.setPosition(end.a, end.b);
            return;
        }
        float u = 1 - t;
        float w0 = u * u * u;
        float w1 = 3 * u * u * t;
        float w2 = 3 * u * t * t;
        float w3 = t * t * t;
        a.setPosition(w0 * startX + w1 * c1.a + w2 * c2.a + w3 * end.a,
                w0 * startY + w1 * c1.b + w2 * c2.b + w3 * end.b);
    }
}
