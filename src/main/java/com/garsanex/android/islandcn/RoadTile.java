/*
 * A one-tile road on the CityMap whose sprite frame depends on which of its four neighbours are
 * roads. RoadManager calls clearAnimSprites when the tile or a neighbour is placed, or a neighbour
 * is removed. That call builds a 4-bit mask in flipDecorations, and setShape loads the matching
 * roadNN.png frame only when the mask changes.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.r.ServiceLocator;

import org.cocos2d.g.k;
import org.cocos2d.g.l;
import org.cocos2d.g.n;
import org.cocos2d.l.e;
import org.cocos2d.opengl.f;

public class RoadTile extends MapBuilding {

    /**
     * -1 matches no mask, so the first setShape always loads a frame.
     */
    private int currentShape = -1;
    private boolean connectable = true;

    public RoadTile(CityMap inMap) {
        super(inMap, "road");

        // The sprite is added under the shared "road_layer" sprite for road_atlas.png and given
        // vertex Z -500.
        f atlas = n.a().a("atlases/preloaded/road_atlas.png");
        ServiceLocator.getResourceCache().getTexture("road_layer").getOrCreateSprite(atlas).addChild(sprite);

        sprite.setVertexZ(-500);
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    protected e getAnchorOffset() {
        return e.c(0, 8);
    }

    // Sets bit i for each of the four neighbours that is not a road.
    private int flipDecorations() {
        final int shift = 1;

        int[] dx = {0,shift,0,-shift};
        int[] dy = {-shift,0,shift,0};

        // Bit 1 is y-1, 2 is x+1, 4 is y+1 and 8 is x-1. Roads only at x-1 and x+1 leave y-1 and
        // y+1 open, giving 1|4 = 5. An isolated tile gives 15 and a fully surrounded one 0.
        int flip = 0;
        int mask = 1;
        for (int i = 0; i < 4; i ++) {
            TilePoint pos = getPosition();
            int x = pos.tileX + dx[i];
            int y = pos.tileY + dy[i];
            MapBuilding building = grid.getObjectAt(x, y);
            if (building == null || !(building instanceof RoadTile)) {
                flip = flip | mask;
            }

            mask = mask << 1;
        }

        return flip;
    }

    private void setShape(int shape) {
        if (currentShape != shape) {
            currentShape = shape;

            // A mask of 5 becomes "road05.png".
            String name = String.format("road%02d.png", shape);
            l frameCache = l.a();
            k frame = frameCache.a(name);
            sprite.c(frame);
        }
    }

    public void clearAnimSprites() {
        setShape(flipDecorations());
    }

    /**
     * Left empty so the vertex Z set in the constructor is kept.
     */
    @Override
    protected void updateVertexZ(e position) {
    }

    @Override
    public int getDefaultZ() {
        return 0;
    }
}
