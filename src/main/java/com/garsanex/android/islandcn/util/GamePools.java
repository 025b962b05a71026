/*
 * Keeps static reuse pools for TilePoint and MoveTask; each pool's b override builds a fresh
 * instance. Objects are obtained through c and released through a. Freeing a MoveTask also
 * releases every point in its list, so those points belong to the task, and callers must not keep
 * them afterwards.
 */
package com.garsanex.android.islandcn.util;

import com.garsanex.android.islandcn.MoveTask;
import com.garsanex.android.islandcn.TilePoint;

import java.util.ArrayList;

public class GamePools {

    private static final org.cocos2d.utils.c.c<TilePoint> pointPool = new org.cocos2d.utils.c.c<TilePoint>() {
        @Override protected TilePoint b() {
            return new TilePoint();
        }
    };

    private static final org.cocos2d.utils.c.c<MoveTask> listPool = new org.cocos2d.utils.c.c<MoveTask>() {
        @Override protected MoveTask b() {
            return new MoveTask();
        }
    };

    public static TilePoint obtainPoint(int tx, int ty) {
        TilePoint point = pointPool.c();
        // Coordinates are narrowed to short, so values outside -32768..32767 wrap around; for
        // example, 40000 becomes -25536.
        point.tileX = (short)tx;
        point.tileY = (short)ty;
        return point;
    }

    public static TilePoint clonePoint(TilePoint other) {
        TilePoint point = pointPool.c();
        point.tileX = other.tileX;
        point.tileY = other.tileY;
        return point;
    }

    public static void freePoint(TilePoint point) {
        pointPool.a(point);
    }

    public static MoveTask obtainList() {
        return listPool.c();
    }

    public static void freeList(MoveTask list) {

        ArrayList<TilePoint> points = list.getPoints();

        int count = points.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                freePoint(points.get(i));
            }

            // Clearing after freeing keeps the recycled list from still referencing points that
            // may be handed out again.
            points.clear();
        }

        listPool.a(list);
    }

}
