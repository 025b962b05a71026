/*
 * Maps a point from the layer's space into the sprite's unscaled content space by undoing
 * position, scale and anchor. When the point falls inside, it returns its distance from the
 * sprite's bottom centre, so a smaller result means a point nearer the base.
 */
package com.garsanex.android.islandcn;

import android.util.Log;

import org.cocos2d.l.e;

/**
 * Hit test of a map sprite against a point given in the map layer's space.
 */
public class SpriteHitTest {
    /**
     * The distance from the point to the bottom centre of the sprite, in the sprite's units, when
     * the point lies inside the sprite's rectangle; Float.MAX_VALUE otherwise. debugMode logs the
     * test.
     */
    public static float hitDistance(org.cocos2d.g.j sprite, e point, boolean luaRequest, boolean debugMode) {
        // The point is in the map layer's space, in which the sprite's batch node sits untransformed.
        float width = sprite.getContentSize().a;
        float height = sprite.getContentSize().b;
        // Example: a sprite at (100,50) with scale 2, anchor (0.5,0) and size 40x60, and the point
        // (110,70), gives local (10/2+20, 20/2+0) = (25,10), which is inside.
        e local = e.a((point.a - sprite.getPosition().a) / sprite.getScaleX() + sprite.getAnchorPoint().a * width,
                (point.b - sprite.getPosition().b) / sprite.getScaleY() + sprite.getAnchorPoint().b * height);
        boolean inside = local.a >= 0 && local.b >= 0 && local.a <= width && local.b <= height;
        if (debugMode)
            Log.d("SpriteHitTest", "point " + local.a + "," + local.b + " in " + width + "x" + height + ": " + inside);
        if (!inside)
            return Float.MAX_VALUE;
        // The bottom centre is (width/2, 0): for (25,10) with width 40, dx is 5 and the distance
        // is sqrt(25+100), about 11.18.
        float dx = local.a - width / 2.0f;
        return (float) Math.sqrt(dx * dx + local.b * local.b);
    }
}
