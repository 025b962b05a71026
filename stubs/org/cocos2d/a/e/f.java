// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCInstantAction.
package org.cocos2d.a.e;

/**
 * An action of no duration: it does its work when it starts (in a(target)).
 */
public class f extends org.cocos2d.a.a.b {
    public f() {
    }
}
