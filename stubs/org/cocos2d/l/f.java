// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CGRect.
package org.cocos2d.l;

/**
 * A rectangle: a is the origin, b the size. The constructor copies both.
 */
public class f {
    public e a;
    public g b;

    public f(e origin, g size) {
        a = e.a(origin.a, origin.b);
        b = g.a(size.a, size.b);
    }

    public static f a(float x, float y, float w, float h) {
        return new f(e.a(x, y), g.a(w, h));
    }

    /** True when (x, y) lies inside; the left and bottom edges count, the right and top do not. */
    public boolean a(float x, float y) {
        return x >= a.a && x < a.a + b.a && y >= a.b && y < a.b + b.b;
    }

    public static boolean a(f rect, e p) {
        return rect.a(p.a, p.b);
    }
}
