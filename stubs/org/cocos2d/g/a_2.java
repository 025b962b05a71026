// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCAnimation.
package org.cocos2d.g;

import java.util.ArrayList;

/**
 * Named frames shown one after the other, b() seconds each.
 */
public class a_2 {
    private final String name;
    private final float delay;
    private final ArrayList<k> frames = new ArrayList<k>();

    private a_2(String name, float delay) {
        this.name = name;
        this.delay = delay;
    }

    public static a_2 a(String name, float delay) {
        return new a_2(name, delay);
    }

    public void a(k frame) {
        frames.add(frame);
    }

    public float b() {
        return delay;
    }

    public ArrayList<k> c() {
        return frames;
    }
}
