// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCAnimate.
package org.cocos2d.a.f;

import java.util.ArrayList;

import org.cocos2d.g.j;
import org.cocos2d.g.k;

/**
 * Shows an animation's frames on a sprite, each for the animation's delay. Unless made with
 * restore false, the sprite gets its earlier frame back when the action stops.
 */
public class a_2 extends g {
    private final ArrayList<k> frames;
    private final boolean restore;
    private k original;
    private int shown;

    private a_2(org.cocos2d.g.a_2 animation, boolean restore) {
        super(animation.c().size() * animation.b());
        this.frames = animation.c();
        this.restore = restore;
    }

    public static a_2 a(org.cocos2d.g.a_2 animation) {
        return new a_2(animation, true);
    }

    public static a_2 a(org.cocos2d.g.a_2 animation, boolean restore) {
        return new a_2(animation, restore);
    }

    @Override
    public void a(org.cocos2d.g.g target) {
        super.a(target);
        original = ((j) target).displayFrame();
        shown = -1;
    }

    @Override
    public void progress(float t) {
        if (frames.isEmpty()) {
            return;
        }
        int i = Math.min(frames.size() - 1, (int) (t * frames.size()));
        if (i != shown) {
            shown = i;
            ((j) a).c(frames.get(i));
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (restore && original != null && a != null) {
            ((j) a).c(original);
        }
    }
}
