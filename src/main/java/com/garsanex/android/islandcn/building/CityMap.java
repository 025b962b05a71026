/*
 * Keeps the tile map of one city: a [x][y] grid where every cell of an object's square footprint
 * points at that object, plus lists of buildings, static objects and per-unit-size counts.
 * addObject and removeObject keep the grid, lists, counts and achievement counters in step, and
 * the placement checks read terrain region flags, unlock state and grid occupancy. loadFromMap
 * resets the map and rebuilds it from a save map, and save writes the same keys back; shared state
 * and staff data live with the first city in cityIds. update and tick drive building states,
 * tickers, autosave and timed events each frame, and containsPoint must run before onTap. The
 * notification listeners added in the constructor stay registered until dispose.
 */
package com.garsanex.android.islandcn.building;

import android.util.Log;

import com.garsanex.android.common.Callback;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.GraphicsUtils;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.AchievementManager;
import com.garsanex.android.islandcn.AlertDialogHelper;
import com.garsanex.android.islandcn.BuildPlacementLayer;
import com.garsanex.android.islandcn.BuildingList;
import com.garsanex.android.islandcn.BuoyFenceLayer;
import com.garsanex.android.islandcn.FlyingRewardLabel;
import com.garsanex.android.islandcn.Tutorial;
import com.garsanex.android.islandcn.GridLayer;
import com.garsanex.android.islandcn.GridPathFinder;
import com.garsanex.android.islandcn.IslandScene;
import com.garsanex.android.islandcn.IslandGameManager;
import com.garsanex.android.islandcn.IsoTransform;
import com.garsanex.android.islandcn.MapBuilding;
import com.garsanex.android.islandcn.MixedTextLabel;
import com.garsanex.android.islandcn.MoveTask;
import com.garsanex.android.islandcn.R;
import com.garsanex.android.islandcn.RoadManager;
import com.garsanex.android.islandcn.RoadTile;
import com.garsanex.android.islandcn.SoundPlayer;
import com.garsanex.android.islandcn.StatusCell;
import com.garsanex.android.islandcn.TilePoint;
import com.garsanex.android.islandcn.WanderMover;
import com.garsanex.android.islandcn.bonus.RewardItem;
import com.garsanex.android.islandcn.buildings.ActivatableBuilding;
import com.garsanex.android.islandcn.dialogs.BankNavigator;
import com.garsanex.android.islandcn.dialogs.BuildingActionsDialog;
import com.garsanex.android.islandcn.dialogs.BuildingDialog;
import com.garsanex.android.islandcn.dialogs.MapEffects;
import com.garsanex.android.islandcn.graphics.DisplaySetup;
import com.garsanex.android.islandcn.player.ResourceWallet;
import com.garsanex.android.islandcn.r.GridState;
import com.garsanex.android.islandcn.r.SceneHost;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.a.d_2;

public class CityMap implements Removable, SceneHost {

    /**
     * checkPlacement refuses any object whose origin is this cell or specialCellB, as it does for
     * the four cells at x 37–38, y 66–67.
     */
    public static final TilePoint specialCellA = new TilePoint(42, 72);
    public static final TilePoint specialCellB = new TilePoint(42, 71);
    /**
     * Highlights shown by the last computeHighlights call; null when none are shown. refresh
     * returns them to highlightPool.
     */
    ArrayList<StatusCell> pendingHighlights;
    /**
     * Display density scale read once in the constructor; showArrow scales the finger by its
     * inverse, so density 2 gives scale 0.5.
     */
    float density;
    private Building selectedBuilding;
    private int gridWidth;
    private int gridHeight;
    private GridLayer mapLayer;
    GridState terrain;
    private ResourceWallet stateSaver;
    /**
     * Indexed [x][y]; each cell of an object's size×size footprint holds a reference to that same
     * object, and null marks a free cell.
     */
    private MapBuilding[][] grid;
    /**
     * Set by scheduleUnload; unload spawns tourists here and findSpawnPath starts its search from
     * it.
     */
    private org.cocos2d.l.e unloadPosition;
    private int cityIndex;
    private int[] cityIds;
    /**
     * Keyed either by a building id or by the "factory" name stored with a building's data;
     * createBuilding tries both.
     */
    private HashMap<String, BuildingCreator> factories;
    private BuildingCreator defaultFactory;
    private BuildingController buildingRegistry;
    private BuildingList<MapBuilding> staticObjects;
    private BuildingList<Building> buildings;
    /**
     * Only non-plant buildings, the same ones counted in buildingCounts.
     */
    private BuildingList<Building> allBuildings;
    /**
     * Non-plant buildings with at least one entry offset; getRandomBuilding picks path targets
     * from this list.
     */
    private BuildingList<Building> roadConnectedBuildings;
    private GridPathFinder pathFinder;
    private PersonController staffManager;
    private Building touchedBuilding;
    /**
     * Paired index by index with neighborDy, giving the four neighbour offsets (-1,0), (1,0),
     * (0,-1) and (0,1).
     */
    private static final int[] neighborDx = new int[]{-1, 1, 0, 0};
    private static final int[] neighborDy = new int[]{0, 0, -1, 1};
    /**
     * Hidden StatusCell highlights kept for reuse; obtainHighlight takes from the end and
     * releaseHighlight appends.
     */
    ArrayList<StatusCell> highlightPool;
    /**
     * Objects picked with toggleSelection; demolishSelectedNow acts on them and clearSelection
     * ends their move state.
     */
    ArrayList<MapBuilding> selection;
    /**
     * Updated by update and ticked by tick each frame; dispose destroys them. Collectible badges
     * are added here by spawnCollectible.
     */
    private ArrayList<TouchHandler> tickers = new ArrayList<>();
    public ArrayList<TilePoint> reservedCells = new ArrayList<>();
    /**
     * Indexed by unit size, so only unit sizes 0 to 4 fit; addObject increments and removeObject
     * decrements the entry.
     */
    private int[] buildingCounts = new int[5];
    /**
     * Static, so it is shared by every CityMap instance; it counts seconds since the last autosave
     * in update.
     */
    private static float saveTimer = 0.0F;
    RoadManager roads;
    boolean visible;
    /**
     * Cached achievement key for online time at the current level; rebuilt in update whenever the
     * level differs from lastCityLevel.
     */
    private static String onlineTimeKey;
    /**
     * Starts at -1 so the first update always builds onlineTimeKey.
     */
    private static int lastCityLevel = -1;
    /**
     * Stored by setMode; nothing else in this class reads it.
     */
    private int phase = 1;
    /**
     * Recomputed every update from the chest expiry time minus the current epoch seconds.
     */
    private long eventSecondsLeft = 0L;
    private boolean timedEventReady;
    /**
     * Five slots, of which the constructor fills the first three; dispose passes each slot to
     * removeListener.
     */
    private NotificationListener[] messageHandlers;

    public ArrayList<TilePoint> getReservedCells() {
        return this.reservedCells;
    }

    /**
     * Fills reservedCells with the 2×2 block at x 37–38, y 66–67, the same cells checkPlacement
     * tests by hand.
     */
    private void initReservedCells() {
        TilePoint cell = new TilePoint(37, 66);
        this.reservedCells.add(cell);
        cell = new TilePoint(37, 67);
        this.reservedCells.add(cell);
        cell = new TilePoint(38, 66);
        this.reservedCells.add(cell);
        cell = new TilePoint(38, 67);
        this.reservedCells.add(cell);
    }

    /**
     * The wallet passed as _stars serves both as stateSaver, which loads and saves the "state"
     * map, and as the BuildingController's wallet.
     */
    public CityMap(int _gridWidth, int _gridHeight, ResourceWallet _stars, GridState _terrain, GridLayer _mapLayer, int cityIndex, int[] _cityIds) {
        this.density = DisplaySetup.getDensityScale();
        this.gridWidth = _gridWidth;
        this.gridHeight = _gridHeight;
        this.mapLayer = _mapLayer;
        this.terrain = _terrain;
        this.stateSaver = _stars;
        this.initReservedCells();
        this.cityIndex = cityIndex;
        this.cityIds = _cityIds;
        // Builds a gridWidth×gridHeight array whose cells start null, meaning every cell is free.
        this.grid = (MapBuilding[][]) Array.newInstance(MapBuilding.class, new int[]{_gridWidth, _gridHeight});
        this.buildingRegistry = new BuildingController(this, _stars);
        this.staticObjects = new BuildingList<>();
        this.buildings = new BuildingList<>();
        this.allBuildings = new BuildingList<>();
        this.roadConnectedBuildings = new BuildingList<>();
        this.selection = new ArrayList<>(10);
        this.factories = new HashMap<>();
        // Used by createBuilding when neither the id nor the storage entry's "factory" name has a
        // registered factory.
        this.defaultFactory = new BuildingCreator() {
            @Override
            public Building create(CityMap map, String id) {
                return new Building(map, id);
            }
        };
        // Storage entries whose "factory" value is "limitedBuildingsFactory" are built by this
        // factory.
        this.factories.put("limitedBuildingsFactory", new LimitedBuildingsFactory());
        this.pathFinder = new GridPathFinder(this);
        this.visible = true;
        this.highlightPool = new ArrayList<>(100);
        this.roads = new RoadManager(this);
        NotificationCenter notes = NotificationCenter.getInstance();
        this.messageHandlers = new NotificationListener[5];
        // Each listener calls back into this map, so the map stays reachable from the notification
        // center until dispose removes it.
        this.messageHandlers[0] = new NotificationListener("ActionToggleVisibility") {
            @Override
            public void onNotification(Object target, Object param1) {
                CityMap.this.toggleVisibility();
            }
        };
        notes.addListener(this.messageHandlers[0]);
        this.messageHandlers[1] = new NotificationListener("NotifyDetailChanged") {
            @Override
            public void onNotification(Object data, Object param) {
                CityMap.this.onDetailChanged();
            }
        };
        notes.addListener(this.messageHandlers[1]);
        this.messageHandlers[2] = new NotificationListener("NotifyTutorialStepChanged") {
            @Override
            public void onNotification(Object data, Object param) {
                // The finger points at the building the tutorial step waits for.
                CityMap.this.hideArrow();
                // hideArrow runs first, so when no building is the tutorial target the finger
                // stays hidden; only the first target found gets the arrow, at zero offset.
                for (Building b : CityMap.this.buildings.getItems()) {
                    if (b.isTutorialTarget()) {
                        CityMap.this.showArrow(b, org.cocos2d.l.g.a(0, 0));
                        break;
                    }
                }
            }
        };
        notes.addListener(this.messageHandlers[2]);
        // Created last, after mapLayer and the rest of the map's fields are set.
        this.staffManager = new PersonController(_mapLayer, this);
    }

    /**
     * Listeners are removed first so no notification reaches the map while reset empties it;
     * tickers are destroyed and cleared before reset.
     */
    public void dispose() {
        for (int i = 0; i < this.messageHandlers.length; ++i) {
            NotificationCenter.getInstance().removeListener(this.messageHandlers[i]);
        }

        for (TouchHandler item : this.tickers) {
            item.destroy();
        }

        this.tickers.clear();
        this.reset();
    }

    public void addTicker(TouchHandler handler) {
        this.tickers.add(handler);
    }

    public void removeTicker(TouchHandler handler) {
        this.tickers.remove(handler);
    }

    @Override
    public ArrayList<TouchHandler> getTickers() {
        return this.tickers;
    }

    @Override
    public GridPathFinder getPathFinder() {
        return this.pathFinder;
    }

    public void setSelectedBuilding(Building building) {
        this.selectedBuilding = building;
    }

    public Building getSelectedBuilding() {
        return this.selectedBuilding;
    }

    public int getGridWidth() {
        return this.gridWidth;
    }

    public int getGridHeight() {
        return this.gridHeight;
    }

    @Override
    public RoadManager getRoads() {
        return this.roads;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    public int[] getCityIds() {
        return this.cityIds;
    }

    /** The part of the island the map is in: 1 (the start) for the first, GameConfig.secondPartMode for the second. */
    public void setMode(int mode) {
        this.phase = mode;
    }

    @Override
    public int getCityIndex() {
        return this.cityIndex;
    }

    public ArrayList<Building> listBuildings() {
        return this.buildings.getItems();
    }

    /**
     * Every unit size is accepted, so addObject never skips a building here.
     */
    public boolean isBuildingTypeAllowed(int size) {
        return true;
    }

    /**
     * Sums the per-unit-size counts; for counts {0,3,2,0,1} the result is 6. Plants are never
     * counted.
     */
    public int getBuildingCount() {
        int allBuildingsCount = 0;

        for (int i = 0; i < this.buildingCounts.length; ++i) {
            allBuildingsCount += this.buildingCounts[i];
        }

        return allBuildingsCount;
    }

    @Override
    public void addObject(MapBuilding object) {
        // Placeable objects go to staticObjects, everything else to buildings, regardless of
        // whether it is a Building.
        BuildingList listToAdd = object.isPlaceable() ? this.staticObjects : this.buildings;
        if (object instanceof Building) {
            Building building = (Building) object;
            if (!building.isPlant()) {
                int size = building.getUnitSize();
                if (!this.isBuildingTypeAllowed(size)) {
                    return;
                }

                ++this.buildingCounts[size];
                this.allBuildings.add(building);
                if (building.getUpgradeEntries() != null && building.getUpgradeEntries().size() > 0) {
                    this.roadConnectedBuildings.add(building);
                }

                // The achievement counter is only written for the player's own city; the key uses
                // cityIndex + 1, so city index 0 writes "count_buildings_now_1".
                if (!ServiceLocator.getGameController().isVisitingOther()) {
                    AchievementManager.getInstance().setCounter((long) this.getBuildingCount(), "count_buildings_now_" + (this.cityIndex + 1));
                }
            }
        }

        listToAdd.add(object);
        TilePoint pos = object.getPosition();
        int step = object.getSize();

        for (int i = pos.tileX; i < pos.tileX + step; ++i) {
            for (int j = pos.tileY; j < pos.tileY + step; ++j) {
                this.grid[i][j] = object;
            }
        }
    }

    @Override
    public void removeObject(MapBuilding object) {
        if (object.isPlaceable()) {
            // Removing any placeable object also drops the most recently added staff member.
            this.staffManager.removeLastStaff();
        }

        BuildingList listToRemove = object.isPlaceable() ? this.staticObjects : this.buildings;
        listToRemove.remove(object);
        if (object instanceof Building) {
            Building building = (Building) object;
            if (!building.isPlant()) {
                int size = building.getUnitSize();
                --this.buildingCounts[size];
                this.allBuildings.remove(building);
                if (building.getUpgradeEntries() != null && building.getUpgradeEntries().size() > 0) {
                    this.roadConnectedBuildings.remove(building);
                }

                if (!ServiceLocator.getGameController().isVisitingOther()) {
                    AchievementManager.getInstance().setCounter((long) this.getBuildingCount(), "count_buildings_now_" + (this.cityIndex + 1));
                }

                if (this.cityIndex == 1) {
                    Log.v(this.getClass().getSimpleName(), String.valueOf(this.buildingCounts[size]));
                }
            }
        }

        TilePoint pos = object.getPosition();
        int step = object.getSize();

        for (int i = pos.tileX; i < pos.tileX + step; ++i) {
            for (int j = pos.tileY; j < pos.tileY + step; ++j) {
                this.grid[i][j] = null;
            }
        }
    }

    public MapBuilding getObjectAt(TilePoint point) {
        return this.getObjectAt(point.tileX, point.tileY);
    }

    @Override
    public MapBuilding getObjectAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < this.gridWidth && y < this.gridHeight) {
            return this.grid[x][y];
        } else {
            return null;
        }
    }

    /**
     * Checks the unitSize×unitSize square whose top-left is (x,y). The bound is strict: with
     * gridWidth 100 and unitSize 2 the largest accepted x is 97.
     */
    public boolean canPlaceAt(int x, int y, int unitSize, int roadFlags) {
        boolean result = false;
        if (x >= 0 && y >= 0 && x + unitSize < this.gridWidth && y + unitSize < this.gridHeight) {
            GridState terrain = this.terrain;

            for (int i = 0; i < unitSize; ++i) {
                for (int j = 0; j < unitSize; ++j) {
                    char cell = terrain.getCell(x + i, y + j);
                    int flag;
                    // Region types 1, 2 and 3 become bits 1, 2 and 4; any other type gives 0 and
                    // fails every mask. With roadFlags 6, types 2 and 3 pass and type 1 fails.
                    switch (terrain.getRegionType(cell)) {
                        case 1:
                            flag = 1;
                            break;
                        case 2:
                            flag = 2;
                            break;
                        case 3:
                            flag = 4;
                            break;
                        default:
                            flag = 0;
                            break;
                    }

                    // Returns at the first failing cell: wrong region, a locked cell or an
                    // occupied cell.
                    if ((flag & roadFlags) == 0) {
                        return false;
                    }

                    if (!terrain.isUnlocked(cell)) {
                        return false;
                    }

                    if (this.grid[x + i][y + j] != null) {
                        return false;
                    }
                }
            }

            result = true;
        }

        return result;
    }

    public boolean isRoadAt(int x, int y) {
        MapBuilding object = this.getObjectAt(x, y);
        return object != null && object instanceof RoadTile;
    }

    @Override
    public int checkPlacement(MapBuilding object, boolean allowCityNeighbors) {
        int result = 0;
        TilePoint pos = object.getPosition();
        if ((pos.tileX != 37 && pos.tileX != 38 || pos.tileY != 66 && pos.tileY != 67) && (pos.tileX != specialCellA.tileX || pos.tileY != specialCellA.tileY) && (pos.tileX != specialCellB.tileX || pos.tileY != specialCellB.tileY)) {
            int step = object.getSize();
            // The object's size is the footprint and its unit size is the region mask, so unit
            // size 4 accepts only region type 3 cells.
            if (this.canPlaceAt(pos.tileX, pos.tileY, step, object.getUnitSize())) {
                result = 1;
                // The object is cast to Building here, so any object passed in must be a Building.
                ArrayList<TilePoint> entries = ((Building) object).getUpgradeEntries();
                if (entries == null || entries.size() <= 0) {
                    return result;
                }

                // 1: an entry touches a road, 2: an entry with swapped offsets touches a road, 3: no road at any entry
                for (TilePoint point : entries) {
                    // Entries are offsets from the origin: entry (1,-1) on a building at (10,20)
                    // looks for a road at (11,19).
                    if (this.roads.isRoadAt(point.tileX + pos.tileX, point.tileY + pos.tileY)) {
                        return 1;
                    }
                }

                if (allowCityNeighbors) {
                    for (TilePoint point : entries) {
                        // Swaps the entry's offsets: the same entry (1,-1) at (10,20) looks at
                        // (9,21).
                        if (this.roads.isRoadAt(point.tileY + pos.tileX, point.tileX + pos.tileY)) {
                            return 2;
                        }
                    }
                }

                result = 3;
            }

            return result;
        } else {
            return 0;
        }
    }

    @Override
    public void addBuilding(Building building) {
        this.addObject(building);
    }

    @Override
    public void hideArrow() {
        // Only detaches the finger sprite; the same sprite is reused by showArrow.
        org.cocos2d.g.g pFingerSprite = Tutorial.getInstance().getFingerSprite();
        if (pFingerSprite != null) {
            pFingerSprite.removeFromParentAndCleanup(false);
        } else {
            Log.e("arrow", "arrow null");
        }
    }

    @Override
    public void showArrow(Building building, org.cocos2d.l.g offset) {
        // Places the finger above the main sprite: x is the sprite's x plus the offset, y is its y
        // plus its content height plus the offset.
        org.cocos2d.g.g pFingerSprite = Tutorial.getInstance().getFingerSprite();
        pFingerSprite.setPosition(building.getMainSprite().getPosition().a + offset.a, building.getMainSprite().getPosition().b + building.getMainSprite().getContentSize().b + offset.b);
        pFingerSprite.setAnchorPoint(0.0F, 0.0F);
        pFingerSprite.setScale(1.0F / this.density);
        // The sprite is detached from any previous parent before it is added to the map layer at
        // z-order 5.
        pFingerSprite.removeFromParentAndCleanup(false);
        pFingerSprite.setVertexZ(55.0F);
        this.mapLayer.addChild(pFingerSprite, 5);
    }

    /**
     * Adds the building without any placement check; the caller chooses a valid cell.
     */
    public Building createBuildingAt(String name, int x, int y) {
        Building building = this.createBuilding(name);
        building.setPosition(x, y);
        this.addBuilding(building);
        return building;
    }

    @Override
    public int countBuildings(String name) {
        int count = 0;

        for (Building building : this.buildings.getItems()) {
            if (name.equals(building.getId())) {
                ++count;
            }
        }

        for (int id : this.cityIds) {
            if (id != this.cityIndex) {
                // Cities without saved data contribute nothing.
                HashMap<String, Object> cityData = ServiceLocator.getGameController().getMapData(id);
                if (cityData != null) {
                    for (HashMap map : (ArrayList<HashMap>) cityData.get("buildings")) {
                        if (map.get("name").equals(name)) {
                            ++count;
                        }
                    }
                }
            }
        }

        return count;
    }

    @Override
    public WonderGirlNpc getWonderGirl() {
        // Looked up among the static objects, not among buildings.
        return (WonderGirlNpc) this.staticObjects.findById("world_wonder_girl");
    }

    /**
     * Collects from every building waiting for the warehouse except ids "hotel_atlass" and
     * "trader", and returns how many were collected.
     */
    public int collectFromBuildings() {
        int result = 0;

        for (Building building : this.buildings.getItems()) {
            if (building.isWaitingForWarehouse() && !building.getId().equals("hotel_atlass") && !building.getId().equals("trader")) {
                this.getBuildingRegistry().collect(building);
                ++result;
            }
        }

        return result;
    }

    public void updateBuildingStates() {
        // Skipped while the game is loading or the player is visiting another city; otherwise
        // every building goes through the scene host's collect.
        if (!ServiceLocator.getGameController().isLoading() && !ServiceLocator.getGameController().isVisitingOther()) {
            for (Building building : this.buildings.getItems()) {
                ServiceLocator.getSceneHost().getBuildingRegistry().collect(building);
            }
        }
    }

    public void registerFactory(String id, BuildingCreator factory) {
        this.factories.put(id, factory);
    }

    @Override
    public Building createBuilding(String id) {
        BuildingCreator factory = this.factories.get(id);
        if (factory == null) {
            HashMap<String, Object> map = ServiceLocator.getStorageRegistry().getBuilding(id);
            if (map == null) {
                Log.e("createBuilding", "building " + id + " not found!");
                return null;
            }

            String factoryId = (String) map.get("factory");
            if (factoryId != null) {
                factory = this.factories.get(factoryId);
            }

            if (factory == null) {
                factory = this.defaultFactory;
            }
        }

        return factory.create(this, id);
    }

    @Override
    public BuildingList<Building> getBuildingList() {
        return this.buildings;
    }

    @Override
    public BuildingList<MapBuilding> getObjectList() {
        return this.staticObjects;
    }

    @Override
    public BuildingController getBuildingRegistry() {
        return this.buildingRegistry;
    }

    /**
     * The burst effect is shown only for dollars or piastres, with the dollar icon whenever
     * dollars is above zero.
     */
    public void showBuildingRewardWithIcon(org.cocos2d.l.e position, int gold, int experience, int dollars, int piastrs, int stars, boolean hmnFriendship, String icon, int counterId) {
        FlyingRewardLabel flyingReward = new FlyingRewardLabel(gold, experience, dollars, piastrs, stars, false, true, icon, counterId);
        flyingReward.setVertexZ(55.0F);
        if (dollars > 0 || piastrs > 0) {
            MapEffects.playBurstEffect(position, dollars > 0 ? "dollarsSmall.png" : "piastrSmall.png", 200);
        }

        this.animateFloatingNode(position, flyingReward);
    }

    @Override
    public void showFloatingValue(org.cocos2d.l.e position, int gold, int experience, int stars, boolean up, String icon) {
        FlyingRewardLabel flyingReward = new FlyingRewardLabel(gold, experience, 0, 0, stars, false, true, icon);
        flyingReward.setVertexZ(55.0F);
        this.animateFloatingNode(position, flyingReward);
    }

    /**
     * The hide callback is part of the action run on the node, so the node removes itself from the
     * map layer once that callback is invoked.
     */
    public void animateFloatingNode(org.cocos2d.l.e position, final org.cocos2d.g.g node) {
        node.setPosition(position);
        node.setAnchorPoint(0.5F, 0.0F);
        this.mapLayer.addChild(node, 6);
        Callback hide = new Callback() {
            @Override
            public void invoke() {
                node.removeSelf();
            }
        };
        node.runAction(org.cocos2d.a.f.v.a(org.cocos2d.a.f.w.a(org.cocos2d.a.c.m.a(org.cocos2d.a.f.h.a(3.0F, 0)),
                org.cocos2d.a.f.l.a(3.0F, org.cocos2d.l.e.c(0.0F, 50.0F))),
                org.cocos2d.a.e.a_2.a(hide, "invoke")));
    }

    public void showBuildingReward(Building building, int gold, int experience, int dollars, int piastrs, int stars, String icon) {
        this.showBuildingReward(building, gold, experience, dollars, piastrs, stars, icon, 0);
    }

    public void showBuildingReward(Building building, int gold, int experience, int dollars, int piastrs, int stars, String icon, int counterId) {
        this.showBuildingRewardWithIcon(building.getMainSprite().getPosition(), gold, experience, dollars, piastrs, stars, false, icon, counterId);
    }

    /**
     * Half the window size gives the screen centre: 800×480 gives (400,240), which is then
     * converted into map-layer coordinates.
     */
    public void showRewardAtCenter(int gold, int experience, int stars) {
        org.cocos2d.l.g size = org.cocos2d.g.c.g().h();
        org.cocos2d.l.e point = org.cocos2d.l.e.a(org.cocos2d.l.e.c(size.a, size.b), 0.5F);
        this.showFloatingValue(this.mapLayer.convertToNodeSpace(point), gold, experience, stars, true, null);
    }

    /**
     * The distance argument is not read. The badge is added as a ticker and as a touchable, so it
     * receives ticks and taps until removed.
     */
    public Badge spawnCollectible(String icon, float distance, org.cocos2d.l.e location) {
        final Badge badge = new Badge(icon);
        // Money icons keep full scale; every other icon is drawn at half scale.
        if (!GraphicsUtils.isMoneyIcon(icon)) {
            badge.setScale(0.5F);
        }

        badge.setPosition(location);
        int direction = Math.random() < 0.5 ? -1 : 1;
        // the drop radius shrinks as the map is zoomed in
        int radius = (int) (1.0F / Math.max(IslandScene.getInstance().getSceneLayer().getScale(), 1.0F) * 80.0F);
        int offsetY = CommonUtils.randomInt(-radius, radius);
        // The destination lies on a circle of that radius: with radius 40 and offsetY 24 the
        // horizontal offset is ±32.
        org.cocos2d.l.e dest = org.cocos2d.l.e.a(direction * (int) Math.sqrt(radius * radius - offsetY * offsetY) + location.a, location.b + offsetY);
        org.cocos2d.l.a_2 bezier = new org.cocos2d.l.a_2();
        bezier.a = dest;
        // The control point sits at the midpoint between start and destination, raised by 100.
        bezier.b = org.cocos2d.l.e.a((dest.a + location.a) / 2.0F, (dest.b + location.b) / 2.0F + 100.0F);
        bezier.c = bezier.b;
        Callback remove = new Callback() {
            @Override
            public void invoke() {
                badge.removeSelf();
            }
        };
        badge.runAction(org.cocos2d.a.f.v.a(org.cocos2d.a.f.c.b(1.0F, bezier), org.cocos2d.a.f.e.d(8.0F),
                org.cocos2d.a.e.a_2.a(remove, "invoke")));
        this.mapLayer.addChild(badge, 5);
        this.addTicker(badge);
        this.mapLayer.addTouchable(badge, true);
        return badge;
    }

    /**
     * Default tap handler: removes the badge from the layer and touch list and plays the collect
     * sound, without showing a reward label.
     */
    private void bindCollectHandler(final Badge badge) {
        badge.setListener(new ActionListener() {
            @Override
            public void onClick() {
                Log.v("Map", "ClickableImage::onTouch()");
                badge.removeFromParentAndCleanup(true);
                CityMap.this.mapLayer.removeTouchable(badge);
                SoundPlayer.play(R.raw.item_collect);
            }

            @Override
            public void onShouldBeRemoved() {
                Log.v("Map", "ClickableImage::onShouldBeRemoved()");
                CityMap.this.mapLayer.removeTouchable(badge);
            }
        });
    }

    /**
     * A null handler gets the default collect handler; any other handler replaces it.
     */
    public void spawnCollectibleAt(String icon, org.cocos2d.l.e loc, ActionListener handler) {
        Badge badge = this.spawnCollectible(icon, 0.5F, loc);
        if (handler == null) {
            this.bindCollectHandler(badge);
        } else {
            badge.setListener(handler);
        }
    }

    @Override
    public void spawnDrop(final int count, final String type, final String subType, org.cocos2d.l.e loc) {
        if (count > 0) {
            final String icon = this.getDropIcon(type, subType);
            final Badge badge = this.spawnCollectible(icon, 0.5F, loc);
            badge.setListener(new ActionListener() {
                @Override
                public void onClick() {
                    // Non-money icons in the label get the extra 0.5 scale argument, matching the
                    // half scale of the badge.
                    MixedTextLabel label = !GraphicsUtils.isMoneyIcon(icon)
                            ? new MixedTextLabel(CityMap.this.formatDropCount(type, count), icon, false, false, 0.5F)
                            : new MixedTextLabel(CityMap.this.formatDropCount(type, count), icon, false, false);
                    CityMap.this.animateFloatingNode(badge.getPosition(), label);
                    badge.removeFromParentAndCleanup(true);
                    CityMap.this.getMapLayer().removeTouchable(badge);
                    SoundPlayer.play(R.raw.item_collect);
                }

                @Override
                public void onShouldBeRemoved() {
                    CityMap.this.getMapLayer().removeTouchable(badge);
                }
            });
        }
    }

    @Override
    public void spawnMoneyDrop(final long evaluate, org.cocos2d.l.e loc, final String icon) {
        if (evaluate > 0L) {
            final Badge badge = this.spawnCollectible(icon, 0.5F, loc);
            badge.setListener(new ActionListener() {
                @Override
                public void onClick() {
                    MixedTextLabel label = new MixedTextLabel(CityMap.this.formatDropCount(icon, (int) evaluate), icon, false, false, 0.5F);
                    CityMap.this.animateFloatingNode(badge.getPosition(), label);
                    badge.removeFromParentAndCleanup(true);
                    CityMap.this.getMapLayer().removeTouchable(badge);
                    SoundPlayer.play(R.raw.item_collect);
                }

                @Override
                public void onShouldBeRemoved() {
                    CityMap.this.getMapLayer().removeTouchable(badge);
                }
            });
        }
    }

    @Override
    public void spawnDrops(ArrayList<RewardItem> rewards, org.cocos2d.l.e loc) {
        for (RewardItem reward : rewards) {
            String type = reward.getType();
            String subType = reward.getValue();
            this.spawnDrop(reward.getCount(), type, subType, loc);
        }
    }

    /**
     * Any type containing "blueprint" always shows "1"; a count of 0 shows an empty string;
     * otherwise the number, so 25 shows "25".
     */
    private String formatDropCount(String type, int count) {
        return type.contains("blueprint") ? "1" : (count == 0 ? "" : String.valueOf(count));
    }

    /**
     * Resource-like types take their icon path from the session's resources, keyed by the minor
     * type; the money, blueprint, energy and exp types use fixed files, and any other type is
     * logged and given a fallback name.
     */
    private String getDropIcon(String majorType, String minorType) {
        String label;
        if (!majorType.equals("resource") && !majorType.equals("rand_scroll") && !majorType.equals("recipe") && !majorType.equals("cert")) {
            if (majorType.equals("money1")) {
                label = "dollarsSmall.png";
            } else if (majorType.equals("money2")) {
                label = "piastrSmall.png";
            } else if (majorType.contains("blueprint")) {
                label = "blueprint-drop.png";
            } else if (majorType.equals("energy")) {
                label = "action_energy_drop.png";
            } else if (majorType.equals("exp")) {
                label = "achiv_small_xp.png";
            } else {
                Log.e("drop icon", "missing icon for " + majorType);
                label = "epmty.png";
            }
        } else {
            label = "icons/" + ServiceLocator.getSessionInfo().getResources().getIconPath(minorType);
        }

        return label;
    }

    public void setBuildingsActive(boolean active) {
        for (Building building : this.buildings.getItems()) {
            building.setVisible(active);
        }
    }

    /**
     * Flips the flag and applies the new value to every building.
     */
    public void toggleVisibility() {
        this.visible = !this.visible;
        this.setBuildingsActive(this.visible);

        for (Building b : this.buildings.getItems()) {
            if (this.visible) {
                b.setVisible(true);
            } else {
                b.setVisible(false);
            }
        }
    }

    @Override
    public void refresh() {
        if (this.pendingHighlights != null) {
            for (StatusCell highlight : this.pendingHighlights) {
                this.releaseHighlight(highlight);
            }

            this.pendingHighlights = null;
        }
    }

    @Override
    public void computeHighlights(Building building) {
        this.refresh();
        boolean[][] availability = (boolean[][]) Array.newInstance(boolean.class, new int[]{this.gridWidth, this.gridHeight});

        for (int x = 0; x < this.gridWidth; ++x) {
            for (int y = 0; y < this.gridHeight; ++y) {
                availability[x][y] = false;
            }
        }

        int step = building.getSize();
        ArrayList<TilePoint> entries = building.getUpgradeEntries();
        // Unit size 4 tests every origin on the map; other sizes only try origins that put one of
        // the entries on a road tile.
        if (building.getUnitSize() == 4) {
            for (int x = 0; x < this.gridWidth; ++x) {
                for (int y = 0; y < this.gridHeight; ++y) {
                    if (this.canPlaceAt(x, y, step, building.getUnitSize())) {
                        for (int i = x; i < x + step; ++i) {
                            for (int j = y; j < y + step; ++j) {
                                availability[i][j] = true;
                            }
                        }
                    }
                }
            }
        } else {
            for (RoadTile road : this.roads.getRoads()) {
                if (entries != null) {
                    for (TilePoint entry : entries) {
                        TilePoint pos = road.getPosition();
                        // The origin is the road tile minus the entry offset: road (12,30) with
                        // entry (1,2) gives origin (11,28).
                        int x = pos.tileX - entry.tileX;
                        int y = pos.tileY - entry.tileY;
                        if (this.canPlaceAt(x, y, step, building.getUnitSize())) {
                            for (int i = x; i < x + step; ++i) {
                                for (int j = y; j < y + step; ++j) {
                                    availability[i][j] = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        this.pendingHighlights = new ArrayList<>(100);

        for (int x = 0; x < this.gridWidth; ++x) {
            for (int y = 0; y < this.gridHeight; ++y) {
                if (availability[x][y]) {
                    // Each free cell gets its own highlight of cell type 1 from the pool.
                    StatusCell highlight = this.obtainHighlight(x, y, 1);
                    this.pendingHighlights.add(highlight);
                }
            }
        }
    }

    private StatusCell createHighlight(int tag) {
        StatusCell highlight = new StatusCell(tag);
        highlight.setVisible(false);
        return highlight;
    }

    /**
     * Reuses the last pooled highlight when the pool is not empty, otherwise creates one; either
     * way it ends visible at (x,y) with the given type.
     */
    public StatusCell obtainHighlight(int x, int y, int tag) {
        StatusCell highlight;
        if (this.highlightPool.size() > 0) {
            highlight = this.highlightPool.remove(this.highlightPool.size() - 1);
            highlight.setCellType(tag);
        } else {
            highlight = this.createHighlight(tag);
        }

        highlight.setVisible(true);
        highlight.setPosition(x, y);
        return highlight;
    }

    public void releaseHighlight(StatusCell highlight) {
        highlight.setVisible(false);
        this.highlightPool.add(highlight);
    }

    /**
     * Grows the pool to the total footprint area of buildings and non-road static objects: three
     * size-2 buildings and one size-3 object need 21, so a pool of 15 gains 6. The pool never
     * shrinks here, and nothing happens while the map is hidden.
     */
    public void updateHighlightPool() {
        if (this.visible) {
            int desiredPoolSize = 0;

            for (Building building : this.buildings.getItems()) {
                int size = building.getSize();
                desiredPoolSize = size * size + desiredPoolSize;
            }

            for (MapBuilding object : this.staticObjects.getItems()) {
                if (!(object instanceof RoadTile)) {
                    int size = object.getSize();
                    desiredPoolSize += size * size;
                }
            }

            int missing = desiredPoolSize - this.highlightPool.size();
            if (missing > 0) {
                for (int i = 0; i < missing; ++i) {
                    this.highlightPool.add(this.createHighlight(1));
                }
            }
        }
    }

    /**
     * Repairs every broken building at once, with the exp and bonuses of a finished repair, and
     * returns how many there were.
     */
    public int repairAll() {
        int count = 0;

        // finishBuild runs before finishNow for each broken building.
        for (Building building : this.buildings.getItems()) {
            if (building.isBroken()) {
                this.buildingRegistry.finishBuild(building);
                building.finishNow();
                ++count;
            }
        }

        return count;
    }

    @Override
    public boolean isCellBuildable(int x, int y) {
        // Tests a single cell with mask 1, so only region type 1 cells count, and the strict bound
        // in canPlaceAt excludes the last column and row.
        return this.canPlaceAt(x, y, 1, 1);
    }

    /**
     * Order matters: occupied cells get removeFromMap before the grid is cleared, then lists,
     * roads, selection, staff and counts are emptied and the map is made visible again.
     */
    private void reset() {
        this.highlightPool.clear();

        for (int i = 0; i < this.gridWidth; ++i) {
            for (int j = 0; j < this.gridHeight; ++j) {
                if (this.grid[i][j] != null) {
                    this.grid[i][j].removeFromMap();
                }

                this.grid[i][j] = null;
            }
        }

        this.staticObjects.removeAll();
        this.buildings.removeAll();
        this.allBuildings.removeAll();
        this.roadConnectedBuildings.removeAll();
        this.roads.clearRoads();
        this.selection.clear();
        d_2.a().a("unload", this);
        this.staffManager.removeAllEntities();
        this.staffManager.removeAllStaff();
        this.staffManager.reset();
        this.visible = true;

        for (int i = 0; i < this.buildingCounts.length; ++i) {
            this.buildingCounts[i] = 0;
        }
    }

    /**
     * Buildings with state 0, or whose origin is held by the "world_wonder" building, are not
     * added.
     */
    private void loadBuilding(HashMap<String, Object> data) {
        Building building = this.createBuilding((String) data.get("name"));
        building.loadFromMap(data);
        if (this.canPlaceBuilding(building, false) && building.getState() != 0) {
            this.addBuilding(building);
        }
    }

    /**
     * The ignoreObjects argument is not read; the only refusal is an origin cell held by a
     * Building with id "world_wonder".
     */
    private boolean canPlaceBuilding(Building building, boolean ignoreObjects) {
        MapBuilding objectAt = this.getObjectAt(building.getPosition());
        return objectAt == null || !(objectAt instanceof Building) || !((Building) objectAt).getId().equals("world_wonder");
    }

    public void load(HashMap<String, Object> gameMap) {
        this.loadFromMap(gameMap, false);
    }

    /**
     * A null map leaves the current map untouched. Otherwise the map is reset first, so loading
     * twice does not duplicate objects.
     */
    public void loadFromMap(HashMap<String, Object> gameMap, boolean isFakeForTutorial) {
        if (gameMap != null) {
            this.reset();
            AchievementManager.getInstance().setCounter(0L, "count_can_pay_buildings");
            AchievementManager.getInstance().setCounter(0L, "count_broken_buildings");
            HashMap state;
            // The first city, or any city while visiting, loads the shared state from this map;
            // other cities read it from the first city's saved data.
            if (this.cityIndex == this.cityIds[0] || ServiceLocator.getGameController().isVisitingOther()) {
                state = (HashMap) gameMap.get("state");
            } else {
                state = (HashMap) ServiceLocator.getGameController().getMapData(this.cityIds[0]).get("state");
            }

            if (state != null) {
                this.stateSaver.loadState(state);
            }

            ArrayList road = (ArrayList) gameMap.get("road");
            if (road == null) {
                road = new ArrayList<>();
            }

            int size = road.size();

            // Roads are stored as a flat x,y list: [3,4,5,6] places roads at (3,4) and (5,6).
            for (int i = 0; i < size; i += 2) {
                int x = (Integer) road.get(i);
                int y = (Integer) road.get(i + 1);
                this.roads.placeRoad(new TilePoint(x, y));
            }

            // In the tutorial's fake map, buildings are skipped unless the player is visiting.
            if (!isFakeForTutorial || ServiceLocator.getGameController().isVisitingOther()) {
                for (HashMap buildingData : (ArrayList<HashMap>) gameMap.get("buildings")) {
                    this.loadBuilding(buildingData);
                }
            }

            ArrayList regions = (ArrayList) gameMap.get("regions");
            if (regions != null) {
                this.terrain.setUnlockedRegions(regions);
            }

            BuoyFenceLayer.refresh();
            if (ServiceLocator.getGameController().isVisitingOther()) {
                ArrayList<Building> candidates = new ArrayList<>();

                for (Building b : this.buildings.getItems()) {
                    if (b.canRepair()) {
                        candidates.add(b);
                    }
                }

                // mark a random set of buildings as needing help
                for (int helpCount = ServiceLocator.getGameController().getGuestVisitsLeft(); helpCount > 0 && candidates.size() > 0; --helpCount) {
                    int idx = (int) (Math.random() * candidates.size());
                    // Status 7 is what onTap checks on a visited city to run cleanup on the
                    // building.
                    candidates.get(idx).setStatus(7);
                    candidates.remove(idx);
                }
            } else {
                HashMap staffData;
                // Staff data, like the shared state, comes from the first city when this is
                // another city.
                if (this.cityIndex != this.cityIds[0]) {
                    staffData = (HashMap) ServiceLocator.getGameController().getMapData(this.cityIds[0]).get("touchStaff");
                } else {
                    staffData = (HashMap) gameMap.get("touchStaff");
                }

                this.staffManager.restoreState(staffData);
            }

            // Runs after buildings and staff data are in place; updateHighlightPool then sizes the
            // pool for the loaded objects.
            this.staffManager.syncStaffCount();
            this.updateHighlightPool();
        }
    }

    /**
     * Only cities other than the first reload the shared state from the first city's data; staff
     * data is also reloaded unless the player is visiting.
     */
    public void syncWithMainCity() {
        if (this.cityIndex != this.cityIds[0]) {
            HashMap state = (HashMap) ServiceLocator.getGameController().getMapData(this.cityIds[0]).get("state");
            if (state != null) {
                this.stateSaver.loadState(state);
                BuoyFenceLayer.refresh();
            }

            if (!ServiceLocator.getGameController().isVisitingOther()) {
                HashMap staffData = (HashMap) ServiceLocator.getGameController().getMapData(this.cityIds[0]).get("touchStaff");
                this.staffManager.restoreState(staffData);
            }
        }
    }

    /**
     * Buildings in state 6 are left out of the save. Roads are written as the flat x,y list that
     * loadFromMap reads.
     */
    public HashMap<String, Object> save() {
        ArrayList<Building> buildingList = this.buildings.getItems();
        ArrayList buildingsSave = new ArrayList<>(buildingList.size());

        for (Building b : buildingList) {
            if (b.getState() != 6) {
                buildingsSave.add(b.toSaveMap());
            }
        }

        ArrayList roadSave = new ArrayList<>(this.roads.getRoads().size() * 2);

        for (RoadTile road : this.roads.getRoads()) {
            TilePoint pos = road.getPosition();
            roadSave.add(Integer.valueOf(pos.tileX));
            roadSave.add(Integer.valueOf(pos.tileY));
        }

        HashMap result = new HashMap<>();
        result.put("buildings", buildingsSave);
        result.put("road", roadSave);
        result.put("regions", this.terrain.getUnlockedRegions());
        // A non-first city writes "state" and "touchStaff" into the first city's data instead of
        // its own result, and writes neither while visiting.
        if (this.cityIndex != this.cityIds[0]) {
            if (!ServiceLocator.getGameController().isVisitingOther()) {
                HashMap<String, Object> mainCity = ServiceLocator.getGameController().getMapData(this.cityIds[0]);
                mainCity.put("state", this.stateSaver.saveState());
                mainCity.put("touchStaff", this.staffManager.saveState());
            }
        } else {
            result.put("state", this.stateSaver.saveState());
            result.put("touchStaff", this.staffManager.saveState());
        }

        // A copy is stored, so later changes to buildingCounts do not alter the saved array.
        result.put("mBuildingsCount", this.buildingCounts.clone());
        return result;
    }

    @Override
    public Building findBuildingAt(org.cocos2d.l.e pos) {
        float bestDist = Float.MAX_VALUE;
        Building best = null;

        for (Building b : this.buildings.getItems()) {
            // While visiting only clickable buildings count; before the tutorial is completed only
            // tutorial targets count.
            if ((!ServiceLocator.getGameController().isVisitingOther() || b.isClickable()) && (Tutorial.getInstance().isCompleted() || b.isTutorialTarget())) {
                float dist = b.hitDistance(pos, true);
                if (dist < bestDist) {
                    best = b;
                    bestDist = dist;
                }
            }
        }

        return best;
    }

    @Override
    public MapBuilding findObjectAt(org.cocos2d.l.e pos) {
        MapBuilding result = this.findBuildingAt(pos);
        if (result == null) {
            for (MapBuilding object : this.staticObjects.getItems()) {
                if (object.isHit(pos)) {
                    return object;
                }
            }

            org.cocos2d.l.e gridPos = org.cocos2d.l.e.b();
            IsoTransform.fromIso(pos, gridPos);
            result = this.getObjectAt((int) gridPos.a, (int) gridPos.b);
            if (result == null || !(result instanceof RoadTile)) {
                result = null;
            }
        }

        return result;
    }

    @Override
    public int getSelectionCount() {
        return this.selection.size();
    }

    @Override
    public void toggleSelection(MapBuilding object) {
        int count = ServiceLocator.getGameController().getHintValue();
        if (this.selection.indexOf(object) == -1) {
            object.beginMove();
            this.selection.add(object);
            count += object.getDefaultZ();
        } else {
            object.endMove();
            this.selection.remove(object);
            count -= object.getDefaultZ();
        }

        ServiceLocator.getGameController().setHintValue(count);
    }

    @Override
    public void clearSelection() {
        for (MapBuilding object : this.selection) {
            object.endMove();
        }

        this.selection.clear();
    }

    /**
     * Sums the positive energy production of selected non-road, non-placeable objects and asks
     * whether that much energy can be taken: 5 and 3 give hasEnergy(-8).
     */
    private boolean canAffordDemolition() {
        int totalEnergy = 0;

        for (MapBuilding object : this.selection) {
            if (!(object instanceof RoadTile) && !object.isPlaceable()) {
                Building building = (Building) object;
                if (building != null) {
                    int energy = building.getEnergyProduction();
                    if (energy > 0) {
                        totalEnergy = energy + totalEnergy;
                    }
                }
            }
        }

        return ServiceLocator.getCounterSource().hasEnergy(-totalEnergy);
    }

    @Override
    public MoveTask findDefaultPath(int startX, int startY, int targetX, int targetY) {
        // Uses region mask 3, the bits for region types 1 and 2.
        return this.pathFinder.findPath(startX, startY, targetX, targetY, 3);
    }

    @Override
    public void demolishSelected() {
        boolean hasEnchants = false;

        for (MapBuilding object : this.selection) {
            if (object instanceof Building && ((Building) object).getEnchantNames().size() > 0) {
                hasEnchants = true;
                break;
            }
        }

        if (hasEnchants) {
            String caption = IslandGameManager.localizeId(R.string.warningTitleText);
            String msg = IslandGameManager.localizeId(R.string.mass_destroy_building_with_enchant_alert);
            String accept = IslandGameManager.localizeId(R.string.buttonYesText);
            String decline = IslandGameManager.localizeId(R.string.buttonNoText);
            AlertDialogHelper.show(caption, msg, accept, new AlertDialogHelper.Callback() {
                @Override
                public void onClick() {
                    CityMap.this.demolishSelectedNow();
                }
            }, decline, new AlertDialogHelper.Callback() {
                @Override
                public void onClick() {
                    CityMap.this.clearSelection();
                }
            });
        } else {
            this.demolishSelectedNow();
        }
    }

    private void demolishSelectedNow() {
        int cost = ServiceLocator.getGameController().getHintValue();
        // The cost must be non-negative and the counter must accept subtracting it; otherwise the
        // player is offered the bank and the selection is cleared.
        if (cost >= 0 && ServiceLocator.getCounterSource().canAdd((long) -cost)) {
            if (this.canAffordDemolition()) {
                // The cost is deducted once for the whole selection before anything is removed.
                ServiceLocator.getCounterSource().add((long) -cost);

                for (MapBuilding object : this.selection) {
                    // Each road tile is removed on its own through the road manager.
                    if (object instanceof RoadTile) {
                        ArrayList<RoadTile> roadSelected = new ArrayList<>();
                        roadSelected.add((RoadTile) object);
                        this.roads.removeRoads(roadSelected);
                        continue;
                    }

                    // Placeable objects in the selection are skipped; each building records its
                    // default z as the money paid before being pulled down.
                    if (!object.isPlaceable()) {
                        Building building = (Building) object;
                        building.setDestroyMoneyPayed((long) building.getDefaultZ());
                        ServiceLocator.getSceneHost().getBuildingRegistry().pullDown(building);
                        object.endMove();
                    }
                }

                this.selection.clear();
                return;
            }

            AlertDialogHelper.show(org.cocos2d.g.c.g().b().getString(R.string.warningTitleText),
                    org.cocos2d.g.c.g().b().getString(R.string.notEnoughEnergyAfterDemolition),
                    org.cocos2d.g.c.g().b().getString(R.string.buttonCloseText), null);
            this.clearSelection();
        } else {
            String msg = org.cocos2d.g.c.g().b().getString(R.string.actionDestroyHint);
            String msgNoMoney = org.cocos2d.g.c.g().b().getString(R.string.notEnoughMoney1Error);
            String btnClose = org.cocos2d.g.c.g().b().getString(R.string.buttonCloseText);
            AlertDialogHelper.show(msg, msgNoMoney, org.cocos2d.g.c.g().b().getString(R.string.depositMoneyText), new AlertDialogHelper.Callback() {
                @Override
                public void onClick() {
                    BankNavigator.open();
                }
            }, btnClose, null);
            this.clearSelection();
        }
    }

    /**
     * Picks uniformly from the road-connected buildings; null when there are none.
     */
    public Building getRandomBuilding() {
        ArrayList<Building> items = this.roadConnectedBuildings.getItems();
        Building result;
        if (items != null && items.size() > 0) {
            int size = items.size();
            result = items.get((int) (Math.random() * size));
        } else {
            result = null;
        }

        return result;
    }

    public TilePoint findFreeCell() {
        return this.findRandomFreeCell(false);
    }

    /**
     * Collects every empty cell whose cell type is 2 or 3; locked cells are allowed only when
     * forWorker is true. Returns null when no cell qualifies.
     */
    public TilePoint findRandomFreeCell(boolean forWorker) {
        ArrayList<TilePoint> candidates = new ArrayList<>(300);
        GridState gridState = ServiceLocator.getGridState();

        for (int x = 0; x < this.gridWidth; ++x) {
            for (int y = 0; y < this.gridHeight; ++y) {
                if (this.getObjectAt(x, y) == null) {
                    char cell = gridState.getCell(x, y);
                    if (forWorker || gridState.isUnlocked(cell)) {
                        int landType = gridState.getCellType(x, y);
                        if (landType == 2 || landType == 3) {
                            candidates.add(new TilePoint(x, y));
                        }
                    }
                }
            }
        }

        int count = candidates.size();
        return count > 0 ? candidates.get((int) (Math.random() * count)) : null;
    }

    /**
     * Tries every start-exit and finish-entry pair in list order, with entries made absolute, and
     * returns the first path found. Both buildings need entry lists.
     */
    public MoveTask findPathBetween(Building start, Building finish, int roadFlags) {
        ArrayList<TilePoint> startExits = start.getUpgradeEntries();
        TilePoint startCell = start.getPosition();
        ArrayList<TilePoint> goals = finish.getUpgradeEntries();
        TilePoint finishCell = finish.getPosition();

        for (TilePoint exit : startExits) {
            for (TilePoint goal : goals) {
                MoveTask result = this.pathFinder.findPath(exit.tileX + startCell.tileX, exit.tileY + startCell.tileY, goal.tileX + finishCell.tileX, goal.tileY + finishCell.tileY, roadFlags);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * The start coordinates are truncated to whole tiles before the search.
     */
    public MoveTask findPathFromPoint(org.cocos2d.l.e start, Building finish, int roadFlags) {
        ArrayList<TilePoint> goals = finish.getUpgradeEntries();
        TilePoint finishCell = finish.getPosition();

        for (TilePoint goal : goals) {
            MoveTask result = this.pathFinder.findPath((int) start.a, (int) start.b, goal.tileX + finishCell.tileX, goal.tileY + finishCell.tileY, roadFlags);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * The selected building is the target unless it is in state 2; otherwise a random
     * road-connected building. Mask 1 is tried before mask 2.
     */
    public MoveTask findSpawnPath() {
        Building target;
        if (this.selectedBuilding != null && this.selectedBuilding.getState() != 2) {
            target = this.selectedBuilding;
        } else {
            target = this.getRandomBuilding();
        }

        MoveTask result = null;
        if (target != null) {
            result = this.findPathFromPoint(this.unloadPosition, target, 1);
            if (result == null) {
                result = this.findPathFromPoint(this.unloadPosition, target, 2);
            }
        }

        return result;
    }

    public MoveTask findPath(int startX, int startY, int targetX, int targetY, int roadFlags) {
        return this.findPathWithFlag(startX, startY, targetX, targetY, roadFlags, false);
    }

    public MoveTask findPathWithFlag(int startX, int startY, int targetX, int targetY, int roadFlags, boolean findExactPathWithDeflection) {
        return this.pathFinder.findPath(startX, startY, targetX, targetY, roadFlags, findExactPathWithDeflection);
    }

    /**
     * Returns the first path to any entry that has more than one point, so a path that is only its
     * start cell is passed over for the next entry. No entry list gives null.
     */
    public MoveTask findPathToBuilding(int x, int y, Building building, int roadFlags) {
        ArrayList<TilePoint> entries = building.getUpgradeEntries();
        TilePoint pos = building.getPosition();

        if (entries != null) {
            int count = entries.size();

            for (int i = 0; i < count; ++i) {
                TilePoint entry = entries.get(i);
                MoveTask result = this.pathFinder.findPath(x, y, pos.tileX + entry.tileX, entry.tileY + pos.tileY, roadFlags);
                if (result != null && result.getPoints().size() > 1) {
                    return result;
                }
            }

            return null;
        }

        return null;
    }

    public MoveTask findAnyPath(int startX, int startY, int targetX, int targetY, int roadFlags) {
        MoveTask result = this.pathFinder.findPath(startX, startY, targetX, targetY, roadFlags);
        // Any path the finder returns, including null, is passed through unchanged.
        return result == null ? null : result;
    }

    public MoveTask findPathForBuilding(int startX, int startY, int roadFlags) {
        return this.findPathForBuildingTries(startX, startY, roadFlags, 3);
    }

    /**
     * Draws up to triesLimit random buildings and stops at the first path found; a limit of 3
     * means at most three searches, and 0 or less returns null without searching.
     */
    public MoveTask findPathForBuildingTries(int startX, int startY, int roadFlags, int triesLimit) {
        MoveTask result = null;
        if (triesLimit > 0) {
            do {
                Building building = this.getRandomBuilding();
                if (building != null) {
                    result = this.findPathToBuilding(startX, startY, building, roadFlags);
                }

                --triesLimit;
            } while (result == null && triesLimit > 0);
        }

        return result;
    }

    public int getWorkerCount() {
        return this.staffManager.getTouristCount();
    }

    public void unload(float dt) {
        // At the staff limit the map passes "unload" and itself to d_2, the same call reset makes;
        // below it, one tourist is created at unloadPosition per call.
        if (this.staffManager.getTouristCount() >= this.staffManager.getStaffLimit()) {
            d_2.a().a("unload", this);
        } else {
            ServiceLocator.getGameController().sendSocialPing();
            WanderMover mover = this.staffManager.createTourist(false, this.unloadPosition);
            MoveTask path = this.findSpawnPath();
            if (path == null) {
                // A tourist with no path is removed at once, so no idle tourist stays at the spawn
                // point.
                this.staffManager.removeEntity(mover);
            } else {
                mover.setPath(path);
            }
        }
    }

    public void scheduleUnload(org.cocos2d.l.e tile) {
        // The position must be set before the "unload" name is handed to d_2 with the 1.0
        // argument, since unload reads it.
        this.unloadPosition = tile;
        d_2.a().a("unload", this, 1.0F, false);
    }

    public void resetStaff() {
        this.staffManager.notifyEntities();
    }

    public void update(float dt) {
        ArrayList<Building> buildings = this.buildings.getItems();
        int buildingsCount = buildings.size();
        ArrayList<Building> toDelete = null;

        // Selected buildings are only collected during the pass and removed after it, since
        // removeObject shrinks the list the indexed loop with a cached count is walking.
        for (int i = 0; i < buildingsCount; ++i) {
            Building b = buildings.get(i);
            b.updateState();
            if (b.isSelected()) {
                if (toDelete == null) {
                    toDelete = new ArrayList<>(2);
                }

                toDelete.add(b);
            }
        }

        if (toDelete != null) {
            for (Building b : toDelete) {
                this.removeObject(b);
            }
        }

        // The size is read on every iteration, so tickers added during an update are also updated
        // in this pass.
        for (int i = 0; i < this.tickers.size(); ++i) {
            this.tickers.get(i).update();
        }

        if (ServiceLocator.getSessionInfo().getLevel() != lastCityLevel) {
            onlineTimeKey = "summ_online_time_level" + ServiceLocator.getSessionInfo().getLevel();
            lastCityLevel = ServiceLocator.getSessionInfo().getLevel();
        }

        // dt is in seconds and the counters take milliseconds: a 0.016 s frame adds 16.
        AchievementManager.getInstance().addToCounter((int) (dt * 1000.0F), onlineTimeKey);
        AchievementManager.getInstance().addToCounter((int) (dt * 1000.0F), "summ_online_time");
        AchievementManager.getInstance().addToCounter((int) (dt * 1000.0F), "summ_online_time_" + (this.cityIndex + 1));
        if (!ServiceLocator.getGameController().isVisitingOther()) {
            this.updateCityStatus();
            saveTimer += dt;
            // The timer keeps growing past 300 s while the placement layer is in a mode other than
            // 0, so the save happens on the first frame back in mode 0.
            if (saveTimer > 300.0F && BuildPlacementLayer.getInstance().getMode() == 0) {
                saveTimer = 0.0F;
                ServiceLocator.getGameController().saveGame();
                ServiceLocator.getGameController().uploadSaveIfNeeded();
                ServiceLocator.getGameController().checkUnlockRegions();
            }

            this.staffManager.updateIfEnabled();
            ServiceLocator.getSessionInfo().getBuffs().removeExpiredBuffs();
        }

        this.eventSecondsLeft = ServiceLocator.getGameController().getChests().getExpireTime() - System.currentTimeMillis() / 1000L;
        this.timedEventReady = System.currentTimeMillis() / 1000L >= ServiceLocator.getGameController().getChests().getAppearTime();
        // The event is added only when its appear time has passed, it has between 1 and 7200
        // seconds left, and no event named "waterChest2ndPart" exists yet, which keeps it from
        // being added again every frame.
        if (this.eventSecondsLeft > 0L && this.timedEventReady && this.eventSecondsLeft <= 7200L && ServiceLocator.getItemRegistry().findByName("waterChest2ndPart") == null) {
            ServiceLocator.getItemRegistry().addEvent(9999, "waterChest2ndPart", System.currentTimeMillis() / 1000L + this.eventSecondsLeft, 1000, true, "events/event_waterChest.png", null);
        }
    }

    public void updateCityStatus() {
        boolean deposit = false;
        int _countRepairs = (int) AchievementManager.getInstance().getCounter("count_broken_buildings");
        int _countPayment = (int) AchievementManager.getInstance().getCounter("count_can_pay_buildings");
        int buildingsCount = 0;

        for (Building building : ServiceLocator.getSceneHost().getBuildingList().getItems()) {
            // Counts buildings with a profit that are not in state 1.
            if (building.getProfit() > 0 && building.getState() != 1) {
                ++buildingsCount;
            }
        }

        // The get-all menu needs at least 10 such buildings and more than half of them payable: 7
        // of 12 gives 0.58 and shows it, 6 of 12 gives 0.5 and does not.
        if (buildingsCount >= 10 && (float) _countPayment / buildingsCount > 0.5F) {
            deposit = true;
        }

        if (deposit) {
            IslandScene.getInstance().getShop().showGetAllMenu();
        } else {
            IslandScene.getInstance().getShop().hideGetAllMenu();
        }

        // The repair-all menu appears only with more than 3 broken buildings and only while the
        // get-all menu is hidden.
        if (_countRepairs > 3) {
            if (deposit) {
                IslandScene.getInstance().getShop().hideRepairAllMenu();
            } else {
                IslandScene.getInstance().getShop().showRepairAllMenu();
            }
        } else {
            IslandScene.getInstance().getShop().hideRepairAllMenu();
        }
    }

    public void tick(float dt) {
        // The size is read once, so tickers added during onTick wait until the next tick.
        int size = this.tickers.size();

        for (int i = 0; i < size; ++i) {
            this.tickers.get(i).onTick(dt);
        }

        this.staffManager.tick(dt);
    }

    public void startStaffTasks() {
        this.staffManager.resetAllGroups();
    }

    /**
     * Returns the absolute cell of a random entry of the target building: entry (2,0) on a
     * building at (10,20) gives (12,20). Null when there is no target or it has no entries.
     */
    public TilePoint randomCellNearBuilding() {
        Building building;
        if (this.selectedBuilding != null && this.selectedBuilding.getState() != 2) {
            building = this.selectedBuilding;
        } else {
            building = this.getRandomBuilding();
        }

        if (building == null) {
            return null;
        } else {
            TilePoint pos = building.getPosition();
            ArrayList<TilePoint> entries = building.getUpgradeEntries();
            if (entries == null || entries.isEmpty()) {
                return null;
            }
            int count = entries.size();
            TilePoint point = entries.get((int) (Math.random() * count));
            return new TilePoint(pos.tileX + point.tileX, point.tileY + pos.tileY);
        }
    }

    public void onDetailChanged() {
        // Every building reloads first; staff is then resynced when the resource cache is ready,
        // or removed entirely when it is not.
        for (Building b : this.buildings.getItems()) {
            b.reload();
        }

        if (ServiceLocator.getResourceCache().isReady()) {
            this.staffManager.syncStaffCount();
        } else {
            this.staffManager.removeAllStaff();
            this.staffManager.removeAllEntities();
        }
    }

    /**
     * Places count random buildings of state 3 on free cell-type-1 origins outside tutorial cells,
     * drawing random cells until one fits; the map needs at least one such cell for each building,
     * and the footprint beyond the origin is not checked.
     */
    public void scatterBuildings(int count) {
        ArrayList ids = new ArrayList<>(ServiceLocator.getStorageRegistry().getBuildingNames());
        int idCount = ids.size();
        GridState gridState = ServiceLocator.getGridState();

        while (count > 0) {
            boolean placed;
            do {
                placed = false;
                int x = (int) (Math.random() * this.gridWidth);
                int y = (int) (Math.random() * this.gridHeight);
                if (gridState.getCellType(x, y) == 1 && !Tutorial.getInstance().isTutorialCell(x, y) && this.getObjectAt(x, y) == null) {
                    this.createBuildingAt((String) ids.get((int) (Math.random() * idCount)), x, y).setState(3);
                    placed = true;
                }
            } while (!placed);

            --count;
        }
    }

    @Override
    public GridLayer getMapLayer() {
        return this.mapLayer;
    }

    @Override
    public boolean containsPoint(org.cocos2d.l.e pos) {
        this.touchedBuilding = null;
        Building best = this.findBuildingAt(pos);
        if (best != null) {
            this.touchedBuilding = best;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onTap() {
        BuildingController buildingController = ServiceLocator.getSceneHost().getBuildingRegistry();
        int state = BuildPlacementLayer.getInstance().getMode();
        boolean placingBuilding = state == 3 || state == 5;
        if (this.touchedBuilding != null) {
            if (ServiceLocator.getGameController().isVisitingOther()) {
                // In a visited city a building marked with status 7 by loadFromMap is cleaned up
                // and reset to status 0; any other building gets onUpdate.
                if (this.touchedBuilding.getStatus() == 7) {
                    ServiceLocator.getSceneHost().getBuildingRegistry().cleanup(this.touchedBuilding);
                    this.touchedBuilding.setStatus(0);
                } else {
                    this.touchedBuilding.onUpdate();
                }
            } else if (buildingController.isCollectable(this.touchedBuilding)) {
                buildingController.collect(this.touchedBuilding);
                if (!Tutorial.getInstance().isCompleted()) {
                    int step = Tutorial.getInstance().getTutorialStep();
                    if (step == 6) {
                        Tutorial.getInstance().nextTutorialStep();
                    } else if (step == 7) {
                        this.hideArrow();
                        Tutorial.getInstance().nextTutorialStep();
                    }
                }
            } else if (!Tutorial.getInstance().isCompleted() && Tutorial.getInstance().getTutorialStep() == 1) {
                // At tutorial step 1 the pier is only shown: the tap moves the tutorial on.
                Tutorial.getInstance().nextTutorialStep();
            } else if (this.touchedBuilding.isBroken() && !(this.touchedBuilding instanceof ActivatableBuilding)) {
                // A broken building is repaired for its repair cost (activatable ones by their quests).
                buildingController.buildInstantly(this.touchedBuilding);
            } else if (this.touchedBuilding.isClickable()) {
                if (!placingBuilding && state != 4) {
                    // Plants, upgrading buildings and decorations open the actions menu instead of
                    // the dialog. The dialog opens for every other building; its upgrade offer goes
                    // only to one that can be upgraded: one at its last level, like the small house, gets none.
                    if (!this.touchedBuilding.isPlant() && !this.touchedBuilding.isBusy() && !this.touchedBuilding.isMonument()) {
                        BuildingDialog.show(this.touchedBuilding, null);
                    } else {
                        SoundPlayer.play(R.raw.mouse_click);
                        BuildingActionsDialog.show(this.touchedBuilding);
                    }
                }
            } else {
                this.touchedBuilding.onUpdate();
            }
        }
    }

    @Override
    public PersonController getStaffManager() {
        return this.staffManager;
    }
}
