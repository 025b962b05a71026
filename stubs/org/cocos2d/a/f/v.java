// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCSequence.
package org.cocos2d.a.f;

import org.cocos2d.a.a.b;

/**
 * Runs its actions one after the other; each starts (instant ones do their work) when reached.
 */
public class v extends g {
    private final b[] actions;
    private int current;
    private boolean currentStarted;

    private v(b[] actions) {
        super(total(actions));
        this.actions = actions;
    }

    private static float total(b[] actions) {
        float sum = 0;
        for (b act : actions) {
            sum += act.getDuration();
        }
        return sum;
    }

    public static v a(b first, b... rest) {
        b[] all = new b[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return new v(all);
    }

    @Override
    public void a(org.cocos2d.g.g target) {
        super.a(target);
        current = 0;
        currentStarted = false;
    }

    @Override
    public void progress(float t) {
        float time = t * duration;
        float start = 0;
        for (int i = 0; i < actions.length && !stopped; i++) {
            b act = actions[i];
            float d = act.getDuration();
            if (i >= current) {
                if (time < start) {
                    return;
                }
                if (!currentStarted) {
                    currentStarted = true;
                    act.a(a);
                    if (stopped) {
                        return;
                    }
                }
                if (time < start + d) {
                    act.progress((time - start) / d);
                    return;
                }
                act.progress(1);
                current = i + 1;
                currentStarted = false;
                act.stop();
            }
            start += d;
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (currentStarted && current < actions.length) {
            actions[current].stop();
        }
    }
}
