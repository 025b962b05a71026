// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): ccBezierConfig.
package org.cocos2d.l;

/**
 * A cubic Bezier path: a is the end point, b and c the control points (all absolute).
 */
public class a_2 {
    public e a;
    public e b;
    public e c;
}
