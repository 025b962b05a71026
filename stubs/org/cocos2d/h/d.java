// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): a preset particle system (stars, snow bursts).
package org.cocos2d.h;

public class d extends n {
    public d(int totalParticles) {
        // No preset emitter settings are applied here, unlike cocos2d's preset particle systems.
        super(totalParticles);
    }

    public static d a(int totalParticles) {
        return new d(totalParticles);
    }
}
