// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): an instant action that runs a callback.
package org.cocos2d.a.e;

/**
 * Calls callback.a() when it starts.
 */
public class d extends f {
    private final org.cocos2d.a.a_2 callback;

    private d(org.cocos2d.a.a_2 callback) {
        this.callback = callback;
    }

    public static d a(org.cocos2d.a.a_2 callback) {
        return new d(callback);
    }

    @Override
    public void a(org.cocos2d.g.g node) {
        super.a(node);
        callback.a();
    }
}
