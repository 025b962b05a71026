/*
 * Collects tile points in order. Single points and straight runs both store points taken from the
 * pool, so freeing the task can hand all of them back.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.islandcn.util.GamePools;

import java.util.ArrayList;

/**
 * A path or a run of tiles: tile points in the order they were added. The points come from
 * GamePools, so GamePools.freeList(task) returns them along with the task.
 */
public class MoveTask {
    private ArrayList<TilePoint> points = new ArrayList<TilePoint>();

    public void add(int x, int y) {
        points.add(GamePools.obtainPoint(x, y));
    }

    /** Adds a copy of the point, so the caller may go on changing its own. */
    public void add(TilePoint point) {
        points.add(GamePools.clonePoint(point));
    }

    /** Adds the tiles from (x, y1) to (x, y2), both ends included, in that order. */
    public void addVertical(int x, int y1, int y2) {
        int step = y2 >= y1 ? 1 : -1;
        // Stops one past y2, so the end is included. For example, addVertical(3, 5, 2) adds (3,5),
        // (3,4), (3,3) and (3,2), and y1 equal to y2 adds one point.
        for (int y = y1; y != y2 + step; y += step)
            add(x, y);
    }

    /** Adds the tiles from (x1, y) to (x2, y), both ends included, in that order. */
    public void addHorizontal(int y, int x1, int x2) {
        int step = x2 >= x1 ? 1 : -1;
        for (int x = x1; x != x2 + step; x += step)
            add(x, y);
    }

    public ArrayList<TilePoint> getPoints() {
        // The live list, not a copy.
        return points;
    }
}
