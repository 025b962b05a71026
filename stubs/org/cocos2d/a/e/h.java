// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCShow.
package org.cocos2d.a.e;

public class h extends f {
    public static h a() {
        return new h();
    }

    @Override
    public void a(org.cocos2d.g.g node) {
        super.a(node);
        node.setVisible(true);
    }
}
