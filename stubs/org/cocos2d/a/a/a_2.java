// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCAction.
package org.cocos2d.a.a;

/**
 * An action run by a node (org.cocos2d.g.g.runAction). a(target) starts it; the node then calls
 * step(dt) every frame until isDone(), and stop() when it is done or stopped.
 */
public class a_2 implements Cloneable {
    /** The node the action runs on. */
    protected org.cocos2d.g.g a;
    /** Set by stop(); cleared when the action starts again. */
    protected boolean stopped;

    /** startWithTarget. */
    public void a(org.cocos2d.g.g target) {
        a = target;
        stopped = false;
    }

    /** copy (a shallow clone). */
    public a_2 c() {
        try {
            return (a_2) clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void step(float dt) {
    }

    public boolean isDone() {
        return true;
    }

    public void stop() {
        // Keeps the node in a; cocos2d's stop sets the action's target to null.
        stopped = true;
    }
}
