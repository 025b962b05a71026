// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCDrawingPrimitives.
package org.cocos2d.opengl;

import javax.microedition.khronos.opengles.GL10;

/**
 * Line and polygon drawing: nothing is rendered, so these do nothing.
 */
public class c {
    public static void a(GL10 gl, org.cocos2d.l.e from, org.cocos2d.l.e to) {
    }

    public static void a(GL10 gl, org.cocos2d.l.e[] points, int count, boolean closed) {
    }
}
