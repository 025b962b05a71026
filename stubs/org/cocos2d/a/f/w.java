// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCSpawn.
package org.cocos2d.a.f;

import org.cocos2d.a.a.b;

/**
 * Runs its actions together; it lasts as long as the longest.
 */
public class w extends g {
    private final b[] actions;

    private w(b[] actions) {
        super(longest(actions));
        this.actions = actions;
    }

    private static float longest(b[] actions) {
        float max = 0;
        for (b act : actions) {
            max = Math.max(max, act.getDuration());
        }
        return max;
    }

    public static w a(b first, b... rest) {
        b[] all = new b[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return new w(all);
    }

    @Override
    public void a(org.cocos2d.g.g target) {
        super.a(target);
        for (b act : actions) {
            if (stopped) {
                return;
            }
            act.a(target);
        }
    }

    @Override
    public void progress(float t) {
        float time = t * duration;
        for (b act : actions) {
            if (stopped) {
                return;
            }
            float d = act.getDuration();
            act.progress(d <= 0 || time >= d ? 1 : time / d);
        }
    }

    @Override
    public void stop() {
        super.stop();
        for (b act : actions) {
            act.stop();
        }
    }
}
