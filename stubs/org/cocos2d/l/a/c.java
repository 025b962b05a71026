// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): holder of the shared point pool.
package org.cocos2d.l.a;

import org.cocos2d.l.e;

public class c {
    private static final c shared = new c();

    private final org.cocos2d.utils.c.c<e> points = new org.cocos2d.utils.c.c<e>() {
        @Override
        protected e b() {
            return new e();
        }
    };

    public static c a() {
        return shared;
    }

    public org.cocos2d.utils.c.c<e> b() {
        return points;
    }
}
