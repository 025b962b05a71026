// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCHide.
package org.cocos2d.a.e;

public class e extends f {
    public static e a() {
        return new e();
    }

    @Override
    public void a(org.cocos2d.g.g node) {
        super.a(node);
        node.setVisible(false);
    }
}
