// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): in-place point maths.
package org.cocos2d.l.a;

import org.cocos2d.l.e;

public class b {
    /** p *= s */
    public static void a(e p, float s) {
        p.a *= s;
        p.b *= s;
    }

    /** out = p * s */
    public static void a(e p, float s, e out) {
        out.a = p.a * s;
        out.b = p.b * s;
    }

    /** p += q */
    public static void b(e p, e q) {
        p.a += q.a;
        p.b += q.b;
    }

    /** out = p + q */
    public static void b(e p, e q, e out) {
        out.a = p.a + q.a;
        out.b = p.b + q.b;
    }

    /** p -= q */
    public static void c(e p, e q) {
        p.a -= q.a;
        p.b -= q.b;
    }

    /** Distance between p and q. */
    public static float d(e p, e q) {
        return (float) Math.hypot(p.a - q.a, p.b - q.b);
    }
}
