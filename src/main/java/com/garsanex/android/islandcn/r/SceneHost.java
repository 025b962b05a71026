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

/**
 * Reached through ServiceLocator.getSceneHost(), which is null before registration and after
 * reset().
 */
public interface SceneHost {
    /**
     * pickObject and getBuildingAt take a point of type org.cocos2d.l.e, while getObjectAt and
     * isCellFree take x and y as ints.
     */
    MapBuilding pickObject(org.cocos2d.l.e point);
    GridPathFinder getPathFinder();
    WonderGirlNpc getMapLayer();
    GridLayer getCurrentCity();
    RoadManager getRoads();
    void hideScene();
    TouchHandler getTouchHandlers();
    int getObjectCount();
    void updateScene();
    void clearScene();
    /**
     * The result is an int rather than a boolean, and strictness is chosen per call.
     */
    int checkPlacement(MapBuilding object, boolean strict);
    int getBuildingCount(String name);
    MapBuilding getObjectAt(int x, int y);
    void showLabel(int type, String text, String icon, org.cocos2d.l.e position);
    void showAmount(long amount, org.cocos2d.l.e position, String resource);
    void placeObject(MapBuilding object);
    /**
     * The target here is of type org.cocos2d.l.g, not the org.cocos2d.l.e used by the other point
     * methods.
     */
    void moveBuilding(Building building, org.cocos2d.l.g target);
    void showRewards(ArrayList<RewardItem> rewards, org.cocos2d.l.e position);
    void showEffect(org.cocos2d.l.e position, int type, int width, int height, boolean animated, String name);
    /**
     * Source coordinates come first, then destination.
     */
    MoveTask createMove(int fromX, int fromY, int toX, int toY);
    Building findBuilding(String name);
    Building getBuildingAt(org.cocos2d.l.e point);
    /**
     * MapBuilding and Building each have their own remove, select and list methods.
     */
    void removeObject(MapBuilding object);
    void removeBuilding(Building building);
    void selectObject(MapBuilding object);
    void selectBuilding(Building building);
    boolean isCellFree(int x, int y);
    ArrayList<PersonController> getPersons();
    boolean isBusy();
    int getMapSize();
    BuildingController getBuildingController();
    BuildingList<Building> getBuildings();
    BuildingList<MapBuilding> getObjects();
    void resetScene();
}
