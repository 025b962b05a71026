/*
 * Base with no-op invoke overloads for zero, one or two arguments, for subclasses to override.
 */
package com.garsanex.android.common;

public class Callback extends org.cocos2d.g.g {
    public void invoke(){}
    public void invoke(Object param){}
    public void invoke(Object param, Object param2){}
}
