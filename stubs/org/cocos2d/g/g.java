// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCNode.
package org.cocos2d.g;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.a.a.a_2;
import org.cocos2d.a.d_2;
import org.cocos2d.a.f_2;
import org.cocos2d.l.e;

/**
 * A scene-graph node. Children are kept sorted by z (then by insertion); adding to a running
 * parent enters the child, removing exits it (and with cleanup stops its actions and schedules).
 * Getters without "Ref" return copies, setters copy their argument.
 */
public class g {
    /** Nodes that have actions; the director steps those that are running. */
    private static final LinkedHashSet<g> withActions = new LinkedHashSet<g>();

    protected g parent_;
    private final ArrayList<g> children = new ArrayList<g>();
    private final ArrayList<a_2> actions = new ArrayList<a_2>();
    private final e position = new e();
    private final e anchor = new e();
    private final org.cocos2d.l.g size = new org.cocos2d.l.g();
    private float scaleX = 1;
    private float scaleY = 1;
    private float rotation;
    private float vertexZ;
    private int zOrder;
    private int tag = -1;
    private boolean visible = true;
    private boolean running;
    private Object userData;

    public static g node() {
        return new g();
    }

    public g addChild(g child) {
        return addChild(child, 0);
    }

    public g addChild(g child, int z) {
        if (child.parent_ != null) {
            child.parent_.removeChild(child, false);
        }
        int i = children.size();
        while (i > 0 && children.get(i - 1).zOrder > z) {
            i--;
        }
        child.zOrder = z;
        children.add(i, child);
        child.parent_ = this;
        if (running) {
            child.onEnter();
        }
        return this;
    }

    public void removeChild(g child, boolean cleanup) {
        if (child == null || !children.contains(child)) {
            return;
        }
        if (child.running) {
            child.onExit();
        }
        if (cleanup) {
            child.cleanup();
        }
        children.remove(child);
        child.parent_ = null;
    }

    public void removeChildByTag(int tag, boolean cleanup) {
        removeChild(getChildByTag(tag), cleanup);
    }

    public void removeAllChildren(boolean cleanup) {
        for (g child : children.toArray(new g[0])) {
            removeChild(child, cleanup);
        }
    }

    public void removeFromParentAndCleanup(boolean cleanup) {
        if (parent_ != null) {
            parent_.removeChild(this, cleanup);
        }
    }

    public void removeSelf() {
        removeFromParentAndCleanup(true);
    }

    public g getChildByTag(int tag) {
        for (g child : children) {
            if (child.tag == tag) {
                return child;
            }
        }
        return null;
    }

    /** The live, z-sorted list of children (empty, never null). */
    public List<g> getChildren() {
        return children;
    }

    public g getParent() {
        return parent_;
    }

    public boolean isRunning() {
        return running;
    }

    public void setPosition(float x, float y) {
        position.a = x;
        position.b = y;
    }

    public void setPosition(e p) {
        position.a = p.a;
        position.b = p.b;
    }

    public e getPosition() {
        return e.a(position.a, position.b);
    }

    public e getPositionRef() {
        return position;
    }

    public void setAnchorPoint(float x, float y) {
        anchor.a = x;
        anchor.b = y;
    }

    public void setAnchorPoint(e p) {
        anchor.a = p.a;
        anchor.b = p.b;
    }

    public e getAnchorPoint() {
        return e.a(anchor.a, anchor.b);
    }

    public void setScale(float s) {
        scaleX = s;
        scaleY = s;
    }

    public void setScaleX(float s) {
        scaleX = s;
    }

    public void setScaleY(float s) {
        scaleY = s;
    }

    public float getScale() {
        return scaleX;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    /** Degrees, clockwise. */
    public void setRotation(float degrees) {
        rotation = degrees;
    }

    public float getRotation() {
        return rotation;
    }

    public void setVisible(boolean on) {
        visible = on;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public void setUserData(Object data) {
        userData = data;
    }

    public Object getUserData() {
        return userData;
    }

    public void setVertexZ(float z) {
        vertexZ = z;
    }

    public void setContentSize(org.cocos2d.l.g s) {
        size.a = s.a;
        size.b = s.b;
    }

    public org.cocos2d.l.g getContentSize() {
        return org.cocos2d.l.g.a(size.a, size.b);
    }

    public org.cocos2d.l.g getContentSizeRef() {
        return size;
    }

    /** Starts act on this node at once; it advances with the director's clock while the node runs. */
    public a_2 runAction(a_2 act) {
        actions.add(act);
        withActions.add(this);
        act.a(this);
        return act;
    }

    /** Stops every action of this node; none of their pending steps or callbacks run afterwards. */
    public void stopAllActions() {
        if (actions.isEmpty()) {
            return;
        }
        a_2[] stopped = actions.toArray(new a_2[0]);
        actions.clear();
        withActions.remove(this);
        for (a_2 act : stopped) {
            act.stop();
        }
    }

    static void tickActions(float dt) {
        for (g node : withActions.toArray(new g[0])) {
            if (node.running) {
                node.stepActions(dt);
            }
        }
    }

    private void stepActions(float dt) {
        for (a_2 act : actions.toArray(new a_2[0])) {
            if (!actions.contains(act)) {
                continue;
            }
            act.step(dt);
            if (act.isDone() && actions.remove(act)) {
                act.stop();
            }
        }
        if (actions.isEmpty()) {
            withActions.remove(this);
        }
    }

    /** Calls cb.a(dt) every interval seconds (0 = every frame) while this node runs. */
    public void schedule(f_2 cb, float interval) {
        d_2.a().schedule(this, cb, null, interval, !running, false);
    }

    public void unschedule(f_2 cb) {
        d_2.a().unschedule(this, cb, null);
    }

    public void unscheduleAllSelectors() {
        d_2.a().unscheduleAll(this, false);
    }

    /** Calls a(dt) of this node (an f_2) every frame while it runs. */
    public void scheduleUpdate() {
        d_2.a().schedule(this, (f_2) this, null, 0, !running, true);
    }

    public void onEnter() {
        running = true;
        for (g child : children.toArray(new g[0])) {
            child.onEnter();
        }
        d_2.a().pause(this, false);
    }

    public void onExit() {
        running = false;
        d_2.a().pause(this, true);
        for (g child : children.toArray(new g[0])) {
            child.onExit();
        }
    }

    public void cleanup() {
        stopAllActions();
        d_2.a().unscheduleAll(this, true);
        for (g child : children.toArray(new g[0])) {
            child.cleanup();
        }
    }

    /** Per frame, when visible: children with negative z, then draw(gl), then the other children. */
    public void visit(GL10 gl) {
        if (!visible) {
            return;
        }
        // No matrix is pushed and no transform is applied to gl here, unlike cocos2d's
        // CCNode.visit, which transforms before drawing itself and its children; only the drawing
        // order of negative-z children, this node, then the rest is kept.
        if (children.isEmpty()) {
            draw(gl);
            return;
        }
        g[] kids = children.toArray(new g[0]);
        int i = 0;
        for (; i < kids.length && kids[i].zOrder < 0; i++) {
            kids[i].visit(gl);
        }
        draw(gl);
        for (; i < kids.length; i++) {
            kids[i].visit(gl);
        }
    }

    public void draw(GL10 gl) {
    }

    public e convertToNodeSpace(e p) {
        return convertToNodeSpace(p.a, p.b);
    }

    public e convertToNodeSpace(float x, float y) {
        e out = new e();
        convertToNodeSpace(x, y, out);
        return out;
    }

    /** World (GL) coordinates to this node's coordinates, through every ancestor's transform. */
    public void convertToNodeSpace(float x, float y, e out) {
        if (parent_ != null) {
            parent_.convertToNodeSpace(x, y, out);
        } else {
            out.b(x, y);
        }
        float ax = anchor.a * size.a;
        float ay = anchor.b * size.b;
        float px = out.a - position.a;
        float py = out.b - position.b;
        if (this instanceof org.cocos2d.e.b || this instanceof org.cocos2d.e.d) {
            // Layers and scenes place their origin at position; the anchor only centres scale and rotation.
            px -= ax;
            py -= ay;
        }
        if (rotation != 0) {
            double r = Math.toRadians(rotation);
            float cos = (float) Math.cos(r);
            float sin = (float) Math.sin(r);
            float rx = px * cos - py * sin;
            py = px * sin + py * cos;
            px = rx;
        }
        out.a = px / scaleX + ax;
        out.b = py / scaleY + ay;
    }

    public void convertTouchToNodeSpace(MotionEvent event, e out) {
        c.g().a(event.getX(), event.getY(), out);
        convertToNodeSpace(out.a, out.b, out);
    }
}
