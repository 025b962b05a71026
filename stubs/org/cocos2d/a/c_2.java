// Stand-in for the game's cocos2d engine (an obfuscated org.cocos2d port that no registry serves): CCProgressTimer.
package org.cocos2d.a;

/**
 * A node showing part of an image (the percentage, 0..100); sized like the image.
 */
public class c_2 extends org.cocos2d.g.g {
    private org.cocos2d.opengl.f texture;
    private int type;
    private float percentage;

    public static c_2 a(String path) {
        c_2 timer = new c_2();
        timer.texture = org.cocos2d.g.n.a().a(path);
        timer.setAnchorPoint(0.5f, 0.5f);
        timer.setContentSize(timer.texture.j());
        return timer;
    }

    /** setPercentage. */
    public void a(float percent) {
        // Stored unclamped, with nothing redrawn; cocos2d clamps to 0..100 and updates the
        // drawing.
        percentage = percent;
    }

    /** setType (2 = horizontal bar). */
    public void b(int value) {
        type = value;
    }
}
