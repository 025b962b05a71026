/*
 * Badges, walkers and characters implement it, and each chooses its own hit box in containsPoint.
 */
package com.garsanex.android.islandcn.building;

import org.cocos2d.l.e;

/**
 * Touch target of the grid layer. containsPoint gets the touch in layer coordinates, and onTap
 * follows when the touch ends as a short, still press.
 */
public interface Removable {
    boolean containsPoint(e point);

    void onTap();
}
