// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCScene.
package org.cocos2d.e;

/**
 * A scene: the window-sized root that the director runs (org.cocos2d.g.c.runWithScene).
 */
public class d extends org.cocos2d.g.g {
    public d() {
        setAnchorPoint(0.5f, 0.5f);
        setContentSize(org.cocos2d.g.c.g().h());
    }
}
