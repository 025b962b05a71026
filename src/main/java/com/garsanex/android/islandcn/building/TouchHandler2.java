/*
 * The six values come in a single call, so the camera gets its bounds and its start offset
 * together.
 */
package com.garsanex.android.islandcn.building;

/**
 * Map camera of the grid layer. setMapBounds gives the map's view origin, its size and the
 * starting offset of the view.
 */
public interface TouchHandler2 {
    void setMapBounds(int viewX, int viewY, int mapWidth, int mapHeight, int xSize, int ySize);
}
