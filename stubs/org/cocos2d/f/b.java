// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCMenuItem.
package org.cocos2d.f;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A menu item: when activated it calls target.selector(this) (or target.selector() when there
 * is no one-argument method of that name).
 */
public class b extends org.cocos2d.g.g {
    boolean enabled = true;
    boolean selected;
    Object target;
    String selector;

    public b() {
        setAnchorPoint(0.5f, 0.5f);
    }

    /** setIsEnabled. */
    public void a(boolean on) {
        enabled = on;
    }

    void setSelected(boolean on) {
        selected = on;
    }

    void activate() {
        if (!enabled || target == null) {
            return;
        }
        try {
            Method m;
            Object[] args;
            try {
                // The method is looked up at each activation, falling back to one with no
                // arguments; cocos2d-android's CCMenuItem looks up only selector(Object), once,
                // when the item is made.
                m = target.getClass().getMethod(selector, Object.class);
                args = new Object[] { this };
            } catch (NoSuchMethodException ex) {
                m = target.getClass().getMethod(selector);
                args = new Object[0];
            }
            m.setAccessible(true);
            m.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause()
                    : new RuntimeException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }
}
