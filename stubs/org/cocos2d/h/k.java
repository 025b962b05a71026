// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): a preset particle system (fire).
package org.cocos2d.h;

public class k extends n {
    public k(int totalParticles) {
        // No preset emitter settings are applied here, unlike cocos2d's preset particle systems.
        super(totalParticles);
    }

    public static k a(int totalParticles) {
        return new k(totalParticles);
    }
}
