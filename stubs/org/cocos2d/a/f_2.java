// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): UpdateCallback.
package org.cocos2d.a;

public interface f_2 {
    void a(float dt);
}
