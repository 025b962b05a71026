/*
 * Map scene access, reached through ServiceLocator.getSceneHost(), which is null until
 * setSceneHost runs and again after reset(). It exposes the object and building lists, path
 * finding, roads, placement checks, hit tests by grid cell or scene position, selection, floating
 * values and reward drops, plus the GridLayer and the staff manager.
 */
package com.garsanex.android.islandcn.r;

import com.garsanex.android.islandcn.GridLayer;
import com.garsanex.android.islandcn.GridPathFinder;
import com.garsanex.android.islandcn.MapBuilding;
import com.garsanex.android.islandcn.MoveTask;
import com.garsanex.android.islandcn.RoadManager;
import com.garsanex.android.islandcn.BuildingList;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.BuildingController;
import com.garsanex.android.islandcn.building.PersonController;
import com.garsanex.android.islandcn.building.TouchHandler;
import com.garsanex.android.islandcn.building.WonderGirlNpc;

import java.util.ArrayList;

public interface SceneHost {
    ArrayList<TouchHandler> getTickers();
    GridPathFinder getPathFinder();
    RoadManager getRoads();
    boolean isVisible();
    int getCityIndex();
    void addObject(MapBuilding object);
    void removeObject(MapBuilding object);
    MapBuilding getObjectAt(int x, int y);
    /**
     * Reports placement as an int code rather than a boolean, so callers compare codes instead of
     * testing true or false.
     */
    int checkPlacement(MapBuilding object, boolean allowCityNeighbors);
    void addBuilding(Building building);
    void hideArrow();
    void showArrow(Building building, org.cocos2d.l.g offset);
    /**
     * Counts buildings on the map by name. StatsStore.countBuildings counts by id and takes a
     * special flag instead.
     */
    int countBuildings(String name);
    WonderGirlNpc getWonderGirl();
    Building createBuilding(String id);
    BuildingList<Building> getBuildingList();
    BuildingList<MapBuilding> getObjectList();
    BuildingController getBuildingRegistry();
    void showFloatingValue(org.cocos2d.l.e position, int gold, int experience, int stars, boolean up, String icon);
    void spawnDrop(int count, String type, String subType, org.cocos2d.l.e loc);
    /**
     * Money drops take a long amount, wider than the int count that spawnDrop takes.
     */
    void spawnMoneyDrop(long evaluate, org.cocos2d.l.e loc, String icon);
    void spawnDrops(ArrayList<RewardItem> rewards, org.cocos2d.l.e loc);
    void refresh();
    void computeHighlights(Building building);
    boolean isCellBuildable(int x, int y);
    Building findBuildingAt(org.cocos2d.l.e pos);
    MapBuilding findObjectAt(org.cocos2d.l.e pos);
    int getSelectionCount();
    void toggleSelection(MapBuilding object);
    void clearSelection();
    MoveTask findDefaultPath(int startX, int startY, int targetX, int targetY);
    void demolishSelected();
    GridLayer getMapLayer();
    PersonController getStaffManager();
}
