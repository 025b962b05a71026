// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CGPoint.
package org.cocos2d.l;

/**
 * A mutable point: a is x, b is y. Every factory returns a new object.
 */
public class e {
    public float a;
    public float b;

    public e() {
    }

    public static e a() {
        return new e();
    }

    public static e b() {
        return new e();
    }

    public static e a(float x, float y) {
        e p = new e();
        p.a = x;
        p.b = y;
        return p;
    }

    public static e c(float x, float y) {
        return a(x, y);
    }

    public static e a(e p, float s) {
        return a(p.a * s, p.b * s);
    }

    public static e b(e p, e q) {
        return a(p.a + q.a, p.b + q.b);
    }

    public static e c(e p, e q) {
        return a(p.a - q.a, p.b - q.b);
    }

    /** Unit vector of p; the zero vector stays zero. */
    public static e e(e p) {
        // A zero vector gives zero here, whereas cocos2d's point normalize divides by the zero
        // length and gives NaN.
        float len = (float) Math.hypot(p.a, p.b);
        return len == 0 ? a() : a(p.a / len, p.b / len);
    }

    public void a(e p) {
        a = p.a;
        b = p.b;
    }

    public void b(float x, float y) {
        a = x;
        b = y;
    }
}
