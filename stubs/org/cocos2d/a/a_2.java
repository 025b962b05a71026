// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): no-argument callback run by org.cocos2d.a.e.d.
package org.cocos2d.a;

public interface a_2 {
    void a();
}
