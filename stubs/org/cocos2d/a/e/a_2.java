// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCCallFunc.
package org.cocos2d.a.e;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls target's public no-argument method of the given name when it starts.
 */
public class a_2 extends f {
    private final Object target;
    private final String selector;

    private a_2(Object target, String selector) {
        this.target = target;
        this.selector = selector;
    }

    public static a_2 a(Object target, String selector) {
        return new a_2(target, selector);
    }

    @Override
    public void a(org.cocos2d.g.g node) {
        super.a(node);
        try {
            Method m = target.getClass().getMethod(selector);
            m.setAccessible(true);
            m.invoke(target);
        } catch (InvocationTargetException ex) {
            throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause()
                    : new RuntimeException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }
}
