// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCMenu.
package org.cocos2d.f;

import android.view.MotionEvent;

import java.util.List;

import org.cocos2d.g.g;
import org.cocos2d.l.e;

/**
 * A layer of menu items, touch-enabled (priority -128, swallowing). A touch goes down on the
 * top-most visible, enabled item under it; the item under the touch when it goes up is activated.
 */
public class a_2 extends org.cocos2d.e.b {
    private b selected;

    public a_2() {
        e(true);
    }

    public static a_2 a() {
        return new a_2();
    }

    @Override
    protected void h_() {
        org.cocos2d.c.d.b().a(this, -128, true);
    }

    @Override
    public boolean a(MotionEvent event) {
        for (g n = this; n != null; n = n.getParent()) {
            if (!n.getVisible()) {
                return false;
            }
        }
        select(itemAt(event));
        return selected != null;
    }

    @Override
    public boolean d(MotionEvent event) {
        b item = itemAt(event);
        if (item != selected) {
            select(item);
        }
        return true;
    }

    @Override
    public boolean b(MotionEvent event) {
        b item = selected;
        select(null);
        if (item != null) {
            item.activate();
        }
        return true;
    }

    @Override
    public boolean c(MotionEvent event) {
        select(null);
        return true;
    }

    private void select(b item) {
        if (selected != null) {
            selected.setSelected(false);
        }
        selected = item;
        if (item != null) {
            item.setSelected(true);
        }
    }

    private b itemAt(MotionEvent event) {
        int i = event.getActionIndex();
        e p = new e();
        org.cocos2d.g.c.g().a(event.getX(i), event.getY(i), p);
        List<g> items = getChildren();
        for (int k = items.size() - 1; k >= 0; k--) {
            g child = items.get(k);
            if (child instanceof b && child.getVisible() && ((b) child).enabled) {
                e local = child.convertToNodeSpace(p);
                org.cocos2d.l.g size = child.getContentSizeRef();
                if (local.a >= 0 && local.a < size.a && local.b >= 0 && local.b < size.b) {
                    return (b) child;
                }
            }
        }
        return null;
    }
}
