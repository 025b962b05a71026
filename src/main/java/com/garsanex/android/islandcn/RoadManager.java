/*
 * Keeps the road tiles on a CityMap and the highlighted cells where new roads are queued.
 * tryPlaceRoad marks free buildable cells with highlights, the collectors. canCollect decides
 * whether they may become roads, and collectAll turns each into a RoadTile, counts them for
 * achievements and releases the highlights. Each road placed or removed reshapes its four
 * neighbours, and a placed road is also reshaped itself, so sprites match connections.
 * pendingCollectors tracks highlights added since the last clear or commit.
 */
package com.garsanex.android.islandcn;

import com.garsanex.android.islandcn.building.CityMap;

import java.util.ArrayList;

public class RoadManager {

    private CityMap map;
    /**
     * Every RoadTile placed through placeRoad, in placement order.
     */
    private ArrayList<RoadTile> roads;
    /**
     * Highlighted cells queued to become roads.
     */
    private ArrayList<StatusCell> collectors;
    /**
     * Highlights added since the last clearPending, commitPending or clearCollectors.
     */
    private ArrayList<StatusCell> pendingCollectors;
    /**
     * Created lazily by getGround and dropped by releaseGround.
     */
    private MapBuilding ground;

    public RoadManager(CityMap map) {
        this.map = map;
        roads = new ArrayList<RoadTile>(100);
        collectors = new ArrayList<StatusCell>(100);
        pendingCollectors = new ArrayList<StatusCell>(50);
    }

    /**
     * Builds the ArrowObject once and returns the same one until releaseGround.
     */
    public MapBuilding getGround() {
        if (ground != null) {
            return ground;
        }

        ground = new ArrowObject(map);
        ground.sprite.b(false);
        ground.syncSpritePosition();

        return ground;
    }

    /**
     * Expects getGround to have created ground first.
     */
    public void releaseGround() {
         ground.removeFromMap();
        this.ground = null;
    }

    public ArrayList<RoadTile> getRoads() {
        return roads;
    }

    public void clearRoads() {
        for (RoadTile road: roads) {
            road.removeFromMap();
        }
        roads.clear();
    }

    /**
     * Reshapes the road at (i, j) from its current neighbours; cells without a road are ignored.
     */
    public void updateRoadAt(int i, int j) {
        MapBuilding building = map.getObjectAt(i, j);
        if (building != null && building instanceof RoadTile) {
            RoadTile road = (RoadTile)building;
            road.clearAnimSprites();
        }
    }

    public void updateNeighbours(RoadTile road) {
        TilePoint pt = road.getPosition();
        updateRoadAt(pt.tileX + 1, pt.tileY);
        updateRoadAt(pt.tileX - 1, pt.tileY);
        updateRoadAt(pt.tileX, pt.tileY + 1);
        updateRoadAt(pt.tileX, pt.tileY - 1);
    }

    /**
     * Returns null and adds nothing when the cell is taken. The tile joins the map before
     * reshaping, so its neighbours see it, and the tile itself is reshaped last against all four
     * neighbours.
     */
    public RoadTile placeRoad(TilePoint pos) {
        if (map.getObjectAt(pos) != null) {
            return null;
        }

        RoadTile road = new RoadTile(map);
        road.setPosition(pos);
        roads.add(road);
        map.addObject(road);
        updateNeighbours(road);
        updateRoadAt(pos.tileX, pos.tileY);

        return road;
    }

    /**
     * Each tile leaves the map before its neighbours are reshaped, so they drop their connection
     * to it.
     */
    public void removeRoads(ArrayList<RoadTile> removeRoads) {
        for (RoadTile road: removeRoads) {
            map.removeObject(road);
            road.removeFromMap();
            roads.remove(road);
            updateNeighbours(road);
        }
    }

    /**
     * Returns only the tiles actually placed, skipping occupied points; removeRoads accepts this
     * list.
     */
    public ArrayList<RoadTile> placeRoads(MoveTask task) {
        ArrayList<RoadTile> removeRoads = new ArrayList<RoadTile>(task.getPoints().size());
        for (TilePoint pos: task.getPoints()) {
            RoadTile road = placeRoad(pos);
            if (road != null) {
                removeRoads.add(road);
            }
        }

        return removeRoads;
    }

    public boolean isRoadAt(int i, int j) {
        MapBuilding building = map.getObjectAt(i, j);
        return building != null && building instanceof RoadTile;
    }

    /**
     * Checks the four edge neighbours only; diagonal roads don't count.
     */
    public boolean hasAdjacentRoad(TilePoint position) {
        int[] dx = {-1, 0, 1, 0};
        int[] dy = {0, -1, 0, 1};
        for (int i = 0; i < 4; i++) {
            if (isRoadAt(position.tileX + dx[i], position.tileY + dy[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * No collectors gives false. With 3 or fewer roads placed, any collector passes. With 4 or
     * more, at least one collector must touch a road, so 5 roads and a lone collector two cells
     * from all of them gives false.
     */
    public boolean canCollect() {
        if (collectors.size() < 1) {
            return false;
        }

        if (roads.size() > 3) {
            for (StatusCell collector: collectors) {
                TilePoint position = collector.getPosition();
                if (hasAdjacentRoad(position)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    public void addCollector(StatusCell cell) {
        collectors.add(cell);
        pendingCollectors.add(cell);
    }

    public void removeCollector(StatusCell cell) {
        collectors.remove(cell);
        map.releaseHighlight(cell);
    }

    public boolean hasCollectorAt(TilePoint pt) {
        for (StatusCell cell: collectors) {
            TilePoint p = cell.getPosition();
            if (p.tileX == pt.tileX && p.tileY == pt.tileY) {
                return true;
            }
        }

        return false;
    }

    /**
     * A new highlight of type 0 is added only where there is no road, the cell is buildable and no
     * collector exists yet, so repeated points don't stack highlights.
     */
    public void tryPlaceRoad(TilePoint pos) {
        if (!map.getRoads().isRoadAt(pos.tileX, pos.tileY)) {
            if (map.isCellBuildable(pos.tileX, pos.tileY)) {
                if (!hasCollectorAt(pos)) {
                    StatusCell cell = map.obtainHighlight(pos.tileX, pos.tileY, 0);
                    addCollector(cell);
                }
            }
        }
    }

    public void tryPlaceRoads(MoveTask task) {
        for (TilePoint pos: task.getPoints()) {
            tryPlaceRoad(pos);
        }
    }

    /**
     * Sets the same cell type on every collector.
     */
    public void advanceCollectors(int cellType) {
        for (StatusCell cell: collectors) {
            cell.setCellType(cellType);
        }
    }

    public void clearPending() {
        pendingCollectors.clear();
    }

    /**
     * Removes only the collectors added since the last clear, releasing their highlights, and
     * keeps earlier ones.
     */
    public void commitPending() {
        for (StatusCell cell: pendingCollectors) {
            removeCollector(cell);
        }
        pendingCollectors.clear();

    }

    public void clearCollectors() {
        // Iterates a copy because removeCollector removes from collectors, the list the loop would
        // otherwise be walking.
        ArrayList<StatusCell> copy = (ArrayList<StatusCell>)collectors.clone();
        for (StatusCell cell: copy) {
            removeCollector(cell);
        }
        pendingCollectors.clear();
    }

    /**
     * Each collector's cell becomes a road whose bounce delay grows by 0.1 per position: 0, 0.1,
     * 0.2 and so on. The achievement counter and sound run only when there was at least one
     * collector; clearCollectors then releases every highlight.
     */
    public void collectAll() {
        int i = 0;
        for (StatusCell cell: collectors) {
            RoadTile road = placeRoad(cell.getPosition());
            road.playBounce(i * 0.1f, true);
            i ++;
        }

        if (collectors.size() > 0) {
            AchievementManager.getInstance().addToCounter(collectors.size(), "count_road");
            SoundPlayer.play(R.raw.click_to_collect_profit);
        }

        clearCollectors();
    }

    public void reset() {
        clearCollectors();
    }
}
