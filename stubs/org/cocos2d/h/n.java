// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCQuadParticleSystem.
package org.cocos2d.h;

public class n extends l {
    public n(int totalParticles) {
        // No quads are allocated here, unlike CCQuadParticleSystem.
        super(totalParticles);
    }
}
