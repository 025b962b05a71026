// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCRGBAProtocol.
package org.cocos2d.i;

public interface d {
    void a(org.cocos2d.l.j color);

    void a_(int opacity);

    int b();

    org.cocos2d.l.j f_();
}
