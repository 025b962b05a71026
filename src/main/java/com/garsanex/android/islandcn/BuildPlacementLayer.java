/*
 * Runs the interactive modes for laying roads, placing new buildings, moving existing ones,
 * marking objects for demolition and picking a building; the mode field selects which one is
 * active. Listeners registered in the constructor start each mode, and most starters first call
 * resetMode to abandon a placement or relocation in progress. Touch callbacks turn screen
 * positions into map tiles and feed placeAt or placeRoadSegment, which re-check the footprint,
 * tint the sprite and post NotifyPlaceBuilding or NotifyPlaceRoad. confirmAction and cancelAction
 * finish the current mode and both return it to 0. The most recently constructed layer is kept in
 * a static field for getInstance.
 */
package com.garsanex.android.islandcn;

import android.view.MotionEvent;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationGate;
import com.garsanex.android.common.NotificationListener;
import com.garsanex.android.islandcn.r.GameController;
import com.garsanex.android.islandcn.r.SceneHost;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.buildings.WorldWonderBuilding;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.e.b;
import org.cocos2d.g.c;
import org.cocos2d.l.e;
import org.cocos2d.l.g;
import org.cocos2d.l.j;

public class BuildPlacementLayer extends b implements org.cocos2d.a.f_2 {
    /**
     * Overwritten by each constructor call, so getInstance returns the newest layer, or null
     * before any is built.
     */
    private static BuildPlacementLayer instance = null;
    /**
     * Set only by selectBuilding; while it is null, any building can be picked in mode 6. It is
     * cleared when mode 6 is confirmed or cancelled.
     */
    private BuildingFilter buildFilter;
    /**
     * Options map from the last ActionPlaceBuilding. confirmPlacing reads its "buildOptions" value
     * for "building_by_cert" and "instant_world_wonder".
     */
    private HashMap<String, Object> buildOptions;
    /**
     * The building being placed, relocated or selected, or null when there is none; confirm and
     * cancel paths set it back to null.
     */
    Building building;
    /**
     * City index of the building's grid when a relocation starts. restoreBuilding compares it with
     * the current index to decide where the building goes back.
     */
    int buildingLayer;
    private NotificationListener[] actions;
    /**
     * Screen density, used to scale the 50-unit touch offset and edge-scroll border; at density 2
     * both become 100.
     */
    private float density;
    // 0 idle, 1/2 road, 3 placing, 4 destroying, 5 relocating, 6 selecting
    int mode;
    /**
     * Ground object from the road manager while laying roads; cleared when road mode is confirmed
     * or cancelled.
     */
    MapBuilding roadTool;
    /**
     * Only ever reset to 0 in this class, by ActionNewGame.
     */
    int placeCount;
    /**
     * Gift id that started the current placement; ActionPlaceOk removes it from the gift store and
     * ActionPlaceCancel drops it.
     */
    String pendingId;
    public boolean needsRefresh = false;
    /**
     * True after a confirmed building was left flipped with the tutorial completed; the next
     * beginPlacing repeats that flip.
     */
    boolean firstPartPlaced;

    /**
     * Set in a(MotionEvent) when a touch is taken, and cleared by b(MotionEvent), by
     * tryPlaceAtCenter and when a touch is refused. d(MotionEvent) does nothing while it is false.
     */
    boolean touchHandled = false;
    /**
     * While true, a(float) scrolls the parent each frame in scrollDirection; updateEdgeScroll sets
     * it and b(MotionEvent) clears it.
     */
    boolean edgeScrolling;
    e scrollDirection;
    /**
     * roadStart anchors the path being dragged, roadEnd is the last end a path reached, and
     * roadLast is the last tile visited, whether or not a road could go there.
     */
    TilePoint roadStart = new TilePoint();
    TilePoint roadEnd = new TilePoint();
    /**
     * Touch position recorded in a(MotionEvent), taken with the same 50 × density shift that
     * d(MotionEvent) uses.
     */
    e lastTouch = new e();
    /**
     * Building position at touch start, converted by IsoTransform.toIso; d(MotionEvent) combines
     * it with the drag to get the new tile.
     */
    e cameraOffset = new e();
    TilePoint roadLast = new TilePoint();
    /**
     * isFlipped value when a relocation began; restoreBuilding flips again if the current value
     * differs.
     */
    boolean wasPlacedBefore;
    /**
     * Tile the relocated building started from, used to put it back on cancel and passed to
     * onRelocated on confirm.
     */
    TilePoint savedPosition = new TilePoint();

    /**
     * Test for which buildings may be picked in mode 6.
     */
    public interface BuildingFilter {
        boolean matches(Building building);
    }

    public static BuildPlacementLayer getInstance() {
        return instance;
    }

    /**
     * Reads density, sets mode 0 and registers one listener per action and notification name. Each
     * listener is kept in actions for onExit.
     */
    public BuildPlacementLayer() {
        this.density = c.g().b().getResources().getDisplayMetrics().density;
        instance = this;
        this.mode = 0;
        e(true);
        scheduleUpdate();
        NotificationCenter center = NotificationCenter.getInstance();
        this.actions = new NotificationListener[]{
                new NotificationListener("ActionPlaceRoad") {
                    @Override
                    public void onNotification(Object obj, Object which) {
                        // The placement starters set the gate flag and disallow notifications;
                        // only ActionPlaceOk and ActionPlaceCancel allow them again.
                        NotificationGate.setFlag(true);
                        NotificationGate.disallowNotifications();
                        BuildPlacementLayer.this.startRoadHint();
                    }
                },
                new NotificationListener("ActionPlaceBuilding") {
                    @Override
                    public void onNotification(Object options, Object name) {
                        NotificationGate.setFlag(true);
                        NotificationGate.disallowNotifications();
                        // Options are kept only from a HashMap that has a "buildOptions" key.
                        // Otherwise any earlier buildOptions are cleared.
                        if (!(options == null || !(options instanceof HashMap) || !((HashMap) options).containsKey("buildOptions"))) {
                            BuildPlacementLayer.this.buildOptions = (HashMap) options;
                        } else {
                            BuildPlacementLayer.this.buildOptions = null;
                        }
                        // Runs before pendingId is saved because beginPlacing is what sets
                        // building, which the next check reads.
                        BuildPlacementLayer.this.dispatchPlace(name);
                        // Only a String name is remembered, so placements started from a Building
                        // never use up a stored gift.
                        if (BuildPlacementLayer.this.building.isPresent() && name != null && (name instanceof String)) {
                            BuildPlacementLayer.this.pendingId = (String) name;
                        }
                    }
                },
                new NotificationListener("ActionRelocateBuilding") {
                    @Override
                    public void onNotification(Object param1, Object param2) {
                        NotificationGate.setFlag(true);
                        NotificationGate.disallowNotifications();
                        // relocate does nothing when the second argument is null.
                        BuildPlacementLayer.this.relocate((Building) param2);
                    }
                },
                new NotificationListener("ActionPlaceOk") {
                    @Override
                    public void onNotification(Object param1, Object param2) {
                        // confirmAction runs first, so the gift is removed even if confirmPlacing
                        // cancelled a first-part-only building.
                        BuildPlacementLayer.this.confirmAction();
                        // The placed gift leaves the gift store only after a confirmed placement,
                        // and the id is cleared at once, so it is used up at most once.
                        if (BuildPlacementLayer.this.pendingId != null && !BuildPlacementLayer.this.pendingId.equals("")) {
                            ServiceLocator.getSocialService().getGiftStore().removeReceivedGift(BuildPlacementLayer.this.pendingId);
                            BuildPlacementLayer.this.pendingId = null;
                        }
                        NotificationGate.setFlag(false);
                        NotificationGate.allowNotifications();
                    }
                },
                new NotificationListener("ActionPlaceCancel") {
                    @Override
                    public void onNotification(Object param1, Object param2) {
                        // Cleared before cancelling so an abandoned placement uses up no gift.
                        BuildPlacementLayer.this.pendingId = null;
                        BuildPlacementLayer.this.cancelAction();
                        NotificationGate.setFlag(false);
                        NotificationGate.allowNotifications();
                    }
                },
                new NotificationListener("ActionPlaceRotate") {
                    @Override
                    public void onNotification(Object param1, Object param2) {
                        BuildPlacementLayer.this.rotateBuilding();
                    }
                },
                new NotificationListener("ActionRemoveStuff") {
                    @Override
                    public void onNotification(Object param1, Object param2) {
                        BuildPlacementLayer.this.startDestroy();
                    }
                },
                new NotificationListener("ActionNewGame") {
                    @Override
                    public void onNotification(Object param1, Object param2) {
                        BuildPlacementLayer.this.placeCount = 0;
                    }
                },
                new NotificationListener("ActionSelectBuilding") {
                    @Override
                    public void onNotification(Object param1, Object param2) {
                        // The second argument becomes the pick filter only if it is a
                        // BuildingFilter.
                        BuildPlacementLayer.this.selectBuilding(param2);
                    }
                },
                new NotificationListener("NotifyMapSwitched") {
                    @Override
                    public void onNotification(Object param1, Object param2) {
                        BuildPlacementLayer.this.onMapSwitched(param2);
                    }
                }
        };
        // The same listener objects are removed again in onExit; without that the center would
        // keep calling this layer after it leaves the scene.
        for (NotificationListener listener : this.actions) {
            center.addListener(listener);
        }
    }

    public void onExit() {
        NotificationCenter center = NotificationCenter.getInstance();
        for (NotificationListener listener : this.actions) {
            center.removeListener(listener);
        }
        super.onExit();
    }

    protected void h_() {
        d.b().a(this, 45, true);
    }

    /**
     * Moves the current building to the new map, except while the game is loading, when no map is
     * given or when nothing is being placed.
     */
    private void onMapSwitched(Object mapData) {
        if (!(mapData == null || ServiceLocator.getGameController().isLoading() || this.building == null)) {
            this.building.setCityMap((CityMap) mapData);
        }
    }

    /**
     * Moves the building to tile (x, y) and rates it with checkPlacement. For a building that can
     * rotate, state 2 means it fits flipped, so it is flipped and counted as 1. In mode 3, state 3
     * also becomes 1 when connectToBuilding reports collectible roads. State 1 tints green and
     * anything else red; the grid is occupied for states 1 and 2. For example, a rotatable
     * building rated 2 is flipped, becomes state 1 and turns green.
     */
    private void placeAt(int x, int y) {
        this.building.setPosition(x, y);
        boolean gridFree = this.building.isNoRotate();
        SceneHost host = ServiceLocator.getSceneHost();
        int state = host.checkPlacement(this.building, !gridFree);
        if (!gridFree) {
            if (state == 2) {
                this.building.flip();
                if (this.mode != 3) {
                    host.toggleSelection(this.building);
                }
                state = 1;
            }
        }
        // Pending roads are committed before connectToBuilding may lay a new path.
        host.getRoads().commitPending();
        if (this.mode == 3 && state == 3) {
            if (connectToBuilding(this.building)) {
                state = 1;
            }
        }
        j tint = state != 1 ? j.a(255, 127, 127) : j.a(127, 255, 127);
        this.building.sprite.a(tint);
        this.building.releaseCells();
        this.building.occupyGrid(state == 1 || state == 2 ? 1 : 0);
        HashMap<String, Object> footprint = new HashMap(3);
        // Listeners get 1 for states 1 and 2 and 0 otherwise, not the raw state.
        footprint.put("state", Integer.valueOf(state == 1 || state == 2 ? 1 : 0));
        footprint.put("norotate", Boolean.valueOf(gridFree));
        footprint.put("building", this.building);
        NotificationCenter.getInstance().postNotification("NotifyPlaceBuilding", null, footprint);
        // Auto-pan switches maps and places again at the screen centre through tryPlaceAtCenter,
        // which calls placeAt again. needsRefresh makes confirming or cancelling a relocation call
        // onMapChange once.
        if (shouldAutoPan(x, y)) {
            tryPlaceAtCenter();
            this.needsRefresh = true;
        }
    }

    /**
     * Example: on level 0, x=100 and y=20 give 80 > 72. On level 1 the difference must be below
     * -76. Both checks need isSoundEnabled and isMapAvailable, and level 0 also excludes
     * first-part-only buildings.
     */
    public boolean shouldAutoPan(int anX, int anY) {
        boolean result = false;
        GameController controller = ServiceLocator.getGameController();
        if (controller.isSoundEnabled()) {
            // Only city indexes 0 and 1 are checked; a building on any other layer never pans.
            int layer = this.building.getGrid().getCityIndex();
            if (layer == 0 && anX - anY > 72 && controller.isMapAvailable(1, this.building.getUnitSize()) && !this.building.isFirstPartOnly()) {
                result = true;
            }
            if (layer == 1 && anX - anY < -76 && controller.isMapAvailable(0, this.building.getUnitSize())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Does nothing unless switchMap returns true. Otherwise it centres the building on the screen
     * and ends the current drag by clearing touchHandled and edgeScrolling.
     */
    private void tryPlaceAtCenter() {
        if (ServiceLocator.getGameController().switchMap()) {
            g screenSize = c.g().h();
            e screenCenter = convertToNodeSpace(screenSize.a / 2.0f, screenSize.b / 2.0f);
            e center = new e();
            center.a(screenCenter);
            IsoTransform.fromIso(center, screenCenter);
            // Integer halving shifts the footprint so it is centred: size 4 at centre tile (30,40)
            // gives (28,38), and size 3 gives (29,39).
            int halfSize = this.building.getSize() / 2;
            placeAt(((int) screenCenter.a) - halfSize, ((int) screenCenter.b) - halfSize);
            this.touchHandled = false;
            this.edgeScrolling = false;
            this.building.setGhost(true);
        }
    }

    private void placeAtPosition(TilePoint pos) {
        placeAt(pos.tileX, pos.tileY);
    }

    /**
     * Records the layer, flip state and start tile, takes the building off the scene, and places
     * it at its current tile so its state and tint are shown at once.
     */
    private void beginRelocate(Building newBuilding) {
        this.building = newBuilding;
        this.buildingLayer = newBuilding.getGrid().getCityIndex();
        this.building.setGhost(true);
        this.building.setVisible(true);
        this.building.beginMove();
        // Shows the getPlace variant while moving; both end paths switch back to getBaseName.
        this.building.setVariant(this.building.getPlace());
        this.wasPlacedBefore = this.building.isFlipped();
        TilePoint pos = this.building.getPosition();
        this.savedPosition.set(pos);
        SceneHost host = ServiceLocator.getSceneHost();
        host.removeObject((MapBuilding) this.building);
        host.toggleSelection(this.building);
        placeAtPosition(pos);
    }

    /**
     * Puts a relocated building back on cancel. If its layer is unchanged, it returns to the scene
     * at savedPosition. Otherwise auto-pan has moved it to the other map, so it is taken off and
     * its save map is appended to the original layer's "buildings" list.
     */
    private void restoreBuilding() {
        if (this.building != null) {
            this.building.setPosition(this.savedPosition);
            if (this.wasPlacedBefore != this.building.isFlipped()) {
                this.building.flip();
            }
            SceneHost host = ServiceLocator.getSceneHost();
            int layer = this.building.getGrid().getCityIndex();
            // The position and flip are restored before this check, so either branch keeps the
            // original tile and orientation.
            if (this.buildingLayer == layer) {
                host.addBuilding(this.building);
                host.toggleSelection(this.building);
                if (host.isVisible()) {
                    this.building.releaseCells();
                } else {
                    this.building.occupyCells();
                }
                this.building.setGhost(false);
                this.building.setVariant(this.building.getBaseName());
                this.building.setVisible(host.isVisible());
                this.building.endMove();
            } else {
                this.building.releaseCells();
                this.building.removeFromMap();
                HashMap<String, Object> saveData = this.building.toSaveMap();
                ((ArrayList) ServiceLocator.getGameController().getMapData(this.buildingLayer).get("buildings")).add(saveData);
            }
            this.building = null;
            host.refresh();
            HashMap<String, Object> footprint = new HashMap(3);
            footprint.put("state", Integer.valueOf(2));
            footprint.put("placed", Boolean.valueOf(false));
            footprint.put("building", this.building);
            NotificationCenter.getInstance().postNotification("NotifyPlaceBuilding", null, footprint);
        }
    }

    /**
     * Completes a relocation at the current tile and reports the old tile to the building
     * registry.
     */
    private void confirmRelocate() {
        SceneHost host = ServiceLocator.getSceneHost();
        // beginRelocate took the building off the map; it goes back at its new place.
        host.addBuilding(this.building);
        host.toggleSelection(this.building);
        // In both branches the cells are released; when the host is hidden they are occupied
        // again.
        if (host.isVisible()) {
            this.building.releaseCells();
        } else {
            this.building.releaseCells();
            this.building.occupyCells();
        }
        this.building.setGhost(false);
        this.building.setVariant(this.building.getBaseName());
        this.building.setVisible(host.isVisible());
        ServiceLocator.getSceneHost().getBuildingRegistry().onRelocated(this.building, this.savedPosition);
        this.building = null;
        host.refresh();
    }

    /**
     * Flip rule: with Tutorial disabled, flip only in phase 3. With it enabled, repeat the
     * previous confirmed flip unless the building cannot rotate.
     */
    private void beginPlacing(Building newBuilding) {
        this.building = newBuilding;
        this.building.setGhost(true);
        if (!Tutorial.getInstance().isCompleted()) {
            if (Tutorial.getInstance().getTutorialStep() == 3) {
                this.building.flip();
            }
        } else if (this.firstPartPlaced && !this.building.isNoRotate()) {
            this.building.flip();
        }
        // Same centring as tryPlaceAtCenter, so a new building starts under the screen centre.
        g screenSize = c.g().h();
        e screenCenter = convertToNodeSpace(screenSize.a / 2.0f, screenSize.b / 2.0f);
        e center = new e();
        center.a(screenCenter);
        IsoTransform.fromIso(center, screenCenter);
        int halfSize = this.building.getSize() / 2;
        placeAt(((int) screenCenter.a) - halfSize, ((int) screenCenter.b) - halfSize);
    }

    /**
     * Does nothing when no building is held. Otherwise it posts NotifyCancelBuilding and then
     * NotifyPlaceBuilding, both with state 2 and placed false.
     */
    private void cancelPlacing() {
        if (this.building != null) {
            this.building.releaseCells();
            this.building.removeFromMap();
            HashMap<String, Object> footprint = new HashMap(3);
            footprint.put("state", Integer.valueOf(2));
            footprint.put("placed", Boolean.valueOf(false));
            footprint.put("building", this.building);
            NotificationCenter.getInstance().postNotification("NotifyCancelBuilding", null, footprint);
            NotificationCenter.getInstance().postNotification("NotifyPlaceBuilding", null, footprint);
            this.building = null;
            ServiceLocator.getSceneHost().refresh();
        }
    }

    /**
     * First-part-only buildings are accepted only when map index 0 is current. In any other case
     * an alert is shown and the placement is cancelled, together with its pending roads.
     */
    private void confirmPlacing() {
        if (!this.building.isFirstPartOnly() || ServiceLocator.getGameController().getCurrentMapIndex() == 0) {
            SceneHost host = ServiceLocator.getSceneHost();
            host.addBuilding(this.building);
            ServiceLocator.getSceneHost().getStaffManager().syncStaffCount();
            this.building.setGhost(false);
            // The "building_by_cert" option buys with true and is consumed, so a later placement
            // buys normally.
            if (this.buildOptions == null || this.buildOptions.get("buildOptions") == null || !this.buildOptions.get("buildOptions").equals("building_by_cert")) {
                ServiceLocator.getSceneHost().getBuildingRegistry().buyBuilding(this.building, false);
            } else {
                ServiceLocator.getSceneHost().getBuildingRegistry().buyBuilding(this.building, true);
                this.buildOptions = null;
            }
            this.building.updateState();
            // Stays true only when the building was left flipped and the tutorial is completed.
            this.firstPartPlaced = this.building.isFlipped() && Tutorial.getInstance().isCompleted();
            HashMap<String, Object> footprint = new HashMap(3);
            footprint.put("state", Integer.valueOf(2));
            footprint.put("placed", Boolean.valueOf(true));
            footprint.put("building", this.building);
            NotificationCenter.getInstance().postNotification("NotifyPlaceBuilding", null, footprint);
            if (host.isVisible()) {
                this.building.releaseCells();
            } else {
                this.building.releaseCells();
                this.building.occupyCells();
                this.building.setVisible(false);
            }
            boolean bouncePlay = false;
            // The bounce flag is set for buildings, monuments and plants whose unit size has bit 4
            // clear: size 2 gives 2 & 4 = 0, so true, while 4 or 6 give false.
            if (this.building.hasBuilding() || this.building.isMonument() || this.building.isPlant()) {
                if ((this.building.getUnitSize() & 4) == 0) {
                    bouncePlay = true;
                }
            }
            this.building.playBounce(0.0f, bouncePlay);
            // Completes the wonder only for id "world_wonder" with the "instant_world_wonder"
            // option.
            if (!(!this.building.getId().equals("world_wonder") || this.buildOptions == null || this.buildOptions.get("buildOptions") == null || !this.buildOptions.get("buildOptions").equals("instant_world_wonder"))) {
                ((WorldWonderBuilding) this.building).completeWonder();
            }
            this.building = null;
            host.refresh();
            return;
        }
        AlertDialogHelper.show(IslandGameManager.localize("isFirstPartBuildingOnlyTitle"), IslandGameManager.localize("isFirstPartBuildingOnlyText"), IslandGameManager.localize("buttonOkText"), null);
        cancelPlacing();
        ServiceLocator.getSceneHost().getRoads().reset();
    }

    private void cancelRoad() {
        SceneHost host = ServiceLocator.getSceneHost();
        host.getRoads().reset();
        host.getRoads().releaseGround();
        this.roadTool = null;
    }

    /**
     * Restores a white tint before dropping the picked building.
     */
    private void clearSelection() {
        if (this.building != null) {
            this.building.sprite.a(j.a(255, 255, 255));
            this.building = null;
        }
    }

    /**
     * Finishes the mode on OK. Roads are collected and their ground released; placing also
     * collects roads laid by connectToBuilding. Demolition removes the selection, and relocation
     * completes. A pick posts NotifySelectBuilding with the picked building before the pick is
     * cleared. Every branch ends with hint value 0 and mode 0.
     */
    public void confirmAction() {
        SceneHost host = ServiceLocator.getSceneHost();
        HashMap<String, Object> notification;
        switch (this.mode) {
            case 1:
            case 2:
                host.getRoads().collectAll();
                host.getRoads().releaseGround();
                this.roadTool = null;
                break;
            case 3:
                confirmPlacing();
                host.getRoads().collectAll();
                break;
            case 4:
                host.demolishSelected();
                break;
            case 5:
                confirmRelocate();
                // needsRefresh is set only by placeAt's auto-pan; it is used once and then
                // cleared.
                if (this.needsRefresh) {
                    ServiceLocator.getGameController().onMapChange();
                    this.needsRefresh = false;
                    break;
                }
                break;
            case 6:
                notification = new HashMap();
                notification.put("placed", Boolean.valueOf(true));
                notification.put("building", this.building);
                NotificationCenter.getInstance().postNotification("NotifySelectBuilding", null, notification);
                clearSelection();
                this.buildFilter = null;
                break;
        }
        ServiceLocator.getGameController().setHintValue(0);
        this.mode = 0;
    }

    /**
     * Undoes the mode: roads are dropped, a new building is removed, demolition marks are cleared,
     * a relocated building is restored, and a pick is cleared. It ends with hint value 0 and mode
     * 0, as confirmAction does.
     */
    public void cancelAction() {
        SceneHost host = ServiceLocator.getSceneHost();
        HashMap<String, Object> notification;
        switch (this.mode) {
            case 1:
            case 2:
                cancelRoad();
                break;
            case 3:
                cancelPlacing();
                host.getRoads().reset();
                break;
            case 4:
                host.clearSelection();
                break;
            case 5:
                restoreBuilding();
                if (this.needsRefresh) {
                    ServiceLocator.getGameController().onMapChange();
                    this.needsRefresh = false;
                    break;
                }
                break;
            case 6:
                clearSelection();
                notification = new HashMap();
                notification.put("placed", Boolean.valueOf(true));
                notification.put("building", this.building);
                NotificationCenter.getInstance().postNotification("NotifySelectBuilding", null, notification);
                this.buildFilter = null;
                break;
        }
        ServiceLocator.getGameController().setHintValue(0);
        this.mode = 0;
    }

    /**
     * Only placing and relocating can rotate. The building is flipped and placed again at its tile
     * so its state and tint are recomputed.
     */
    public void rotateBuilding() {
        SceneHost host = ServiceLocator.getSceneHost();
        switch (this.mode) {
            case 3:
            case 5:
                if (this.building != null) {
                    this.building.flip();
                    placeAtPosition(this.building.getPosition());
                    if (this.mode != 3) {
                        host.toggleSelection(this.building);
                    }
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A start call places a single road tile if the cell is buildable and resets all three road
     * points to it. A later call routes a path from roadStart: if one is found roadEnd becomes the
     * target, otherwise it falls back to roadStart. For example, starting at (5,5) and dragging to
     * (8,5) along a found path sets roadEnd to (8,5). roadLast always becomes the target, and
     * canCollect decides the 1 or 0 that is posted.
     */
    private void placeRoadSegment(int x, int y, boolean start) {
        SceneHost host = ServiceLocator.getSceneHost();
        this.roadTool.setPosition(x, y);
        boolean buildable = host.isCellBuildable(x, y);
        host.getRoads().commitPending();
        if (start) {
            if (buildable) {
                host.getRoads().tryPlaceRoad(new TilePoint(x, y));
            }
            this.roadStart.set(x, y);
            this.roadEnd.set(x, y);
            this.roadLast.set(x, y);
        } else {
            MoveTask mt = null;
            if (buildable) {
                mt = host.findDefaultPath(this.roadStart.tileX, this.roadStart.tileY, x, y);
            }
            if (mt != null) {
                host.getRoads().tryPlaceRoads(mt);
                this.roadEnd.set(x, y);
            } else {
                this.roadEnd.set(this.roadStart);
            }
            this.roadLast.set(x, y);
        }
        boolean good = host.getRoads().canCollect();
        NotificationCenter.getInstance().postNotification("NotifyPlaceRoad", null, Integer.valueOf(good ? 1 : 0));
        host.getRoads().advanceCollectors(good ? 1 : 0);
    }

    /**
     * Refuses the touch in mode 0 or while a touch is already held. Otherwise it holds the touch
     * and routes it by mode, and it releases the hold again when nothing is hit.
     */
    public boolean a(MotionEvent event) {
        if (this.mode == 0) {
            return false;
        }
        if (this.touchHandled) {
            return false;
        }
        this.touchHandled = true;
        e touchPos = new e();
        c.g().a(event.getX(), event.getY(), touchPos);
        e pos = convertToNodeSpace(touchPos);
        // The second position is shifted by 50 × density before conversion; d(MotionEvent) applies
        // the same shift, so both sides of the drag are measured alike.
        touchPos.b += 50.0f * this.density;
        e sidePos = convertToNodeSpace(touchPos);
        this.lastTouch.a(sidePos);
        switch (this.mode) {
            case 1:
            case 2:
                // In road modes the touch is only held; tiles are laid as it moves.
                NotificationCenter.getInstance().postNotification("NotifyPlaceRoad", null, Integer.valueOf(0));
                return true;
            case 4:
                SceneHost host = ServiceLocator.getSceneHost();
                MapBuilding th = host.findObjectAt(pos);
                Building demBuild = host.findBuildingAt(pos);
                // Only solid objects toggle their selection. A non-solid object or a building
                // still takes the touch without changing anything.
                if (th != null && th.isSolid()) {
                    SoundPlayer.play(R.raw.mouse_click);
                    host.toggleSelection(th);
                    NotificationCenter.getInstance().postNotification("NotifyPlaceRoad", null, Integer.valueOf(host.getSelectionCount() > 0 ? 1 : 0));
                    return true;
                } else if (demBuild != null || th != null) {
                    return true;
                }
                break;
            case 3:
            case 5:
                if (this.building != null) {
                    TilePoint pos2 = this.building.getPosition();
                    IsoTransform.toIso(e.c(pos2.tileX, pos2.tileY), this.cameraOffset);
                    return true;
                }
                break;
            case 6:
                Building selBuild = ServiceLocator.getSceneHost().findBuildingAt(pos);
                // A building is picked only when it passes the filter, or when no filter is set,
                // and the earlier pick loses its tint first.
                if (selBuild != null && (this.buildFilter == null || this.buildFilter.matches(selBuild))) {
                    j color = j.a(250, 225, 0);
                    clearSelection();
                    this.building = selBuild;
                    this.building.sprite.a(color);
                    NotificationCenter.getInstance().postNotification("NotifySelectBuilding", null, null);
                    return true;
                }
        }
        // A touch that hit nothing is released, so d(MotionEvent) ignores the following drag.
        this.touchHandled = false;
        return false;
    }

    /**
     * Ends a touch. In mode 1, if the last tile was buildable, the mode moves to 2 so later drags
     * route paths. In mode 2, roadStart moves to roadEnd so the next drag continues from the
     * reached end.
     */
    public boolean b(MotionEvent event) {
        this.edgeScrolling = false;
        SceneHost host = ServiceLocator.getSceneHost();
        switch (this.mode) {
            case 1:
                if (host.isCellBuildable(this.roadLast.tileX, this.roadLast.tileY)) {
                    this.mode = 2;
                    host.getRoads().clearPending();
                    break;
                }
                break;
            case 2:
                host.getRoads().clearPending();
                this.roadStart.set(this.roadEnd);
                break;
        }
        this.touchHandled = false;
        return true;
    }

    public boolean c(MotionEvent event) {
        return b(event);
    }

    /**
     * The border is 50 × density; at density 1.5 a touch within 75 of the left edge sets direction
     * a to 1, and within 75 of the right edge to -1. Each axis is checked on its own, so a corner
     * sets both; no border hit stops scrolling.
     */
    private void updateEdgeScroll(e touch) {
        int border = (int) (50.0f * this.density);
        g screenSize = c.g().h();
        e newDirection = e.b();
        if (touch.a < ((float) border)) {
            newDirection.a = 1.0f;
        } else if (touch.a > screenSize.a - ((float) border)) {
            newDirection.a = -1.0f;
        }
        if (touch.b < ((float) border)) {
            newDirection.b = 1.0f;
        } else if (touch.b > screenSize.b - ((float) border)) {
            newDirection.b = -1.0f;
        }
        if (newDirection.a == 0.0f && newDirection.b == 0.0f) {
            this.edgeScrolling = false;
            return;
        }
        this.edgeScrolling = true;
        this.scrollDirection = e.e(newDirection);
    }

    /**
     * Does nothing until the tutorial is completed, and ignores moves of a touch that
     * a(MotionEvent) did not take. Road modes act only when the tile under the shifted touch
     * differs from roadLast.
     */
    public boolean d(MotionEvent event) {
        if (!Tutorial.getInstance().isCompleted()) {
            return false;
        }
        if (!this.touchHandled) {
            return true;
        }
        e touch = e.b();
        c.g().a(event.getX(), event.getY(), touch);
        updateEdgeScroll(touch);
        e endPos = new e();
        c.g().a(event.getX(), event.getY(), endPos);
        endPos.b += 50.0f * this.density;
        convertToNodeSpace(endPos.a, endPos.b, endPos);
        e curPos = new e();
        IsoTransform.fromIso(endPos, curPos);
        int x = (int) curPos.a;
        int y = (int) curPos.b;
        switch (this.mode) {
            case 1:
                if (this.roadLast.tileX == x && this.roadLast.tileY == y) {
                    return true;
                }
                placeRoadSegment(x, y, true);
                return true;
            case 2:
                if (this.roadLast.tileX == x && this.roadLast.tileY == y) {
                    return true;
                }
                placeRoadSegment(x, y, false);
                return true;
            case 3:
            case 5:
                // The tile comes from endPos, lastTouch and cameraOffset, not from the touch
                // alone; placeAt is skipped while that tile equals the building's current one.
                e toPos = e.c(endPos, this.lastTouch);
                IsoTransform.fromIso(e.b(this.cameraOffset, toPos), toPos);
                x = (int) toPos.a;
                y = (int) toPos.b;
                TilePoint pos = this.building.getPosition();
                if (x == pos.tileX && y == pos.tileY) {
                    return true;
                }
                placeAt(x, y);
                return true;
            default:
                return true;
        }
    }

    /**
     * Abandons a placement or relocation left open before another mode starts, and posts
     * ActionPlaceCancel, which this layer's own listener also handles. Other modes are left as
     * they are.
     */
    private void resetMode() {
        switch (this.mode) {
            case 3:
                cancelPlacing();
                NotificationCenter.getInstance().postNotification("ActionPlaceCancel", null, null);
                return;
            case 5:
                restoreBuilding();
                NotificationCenter.getInstance().postNotification("ActionPlaceCancel", null, null);
                return;
            default:
                return;
        }
    }

    public void startRoad() {
        resetMode();
        this.mode = 1;
        NotificationCenter.getInstance().postNotification("NotifyPlaceRoad", null, Integer.valueOf(0));
    }

    /**
     * Lays the first road tile at the screen centre and takes the ground object before switching
     * to mode 1.
     */
    public void beginRoadPlacement() {
        g screenSize = c.g().h();
        e screenPos = e.b();
        convertToNodeSpace(screenSize.a / 2.0f, screenSize.b / 2.0f, screenPos);
        IsoTransform.fromIso(screenPos, screenPos);
        this.roadTool = ServiceLocator.getSceneHost().getRoads().getGround();
        placeRoadSegment((int) screenPos.a, (int) screenPos.b, true);
        startRoad();
    }

    private void startPlacing() {
        resetMode();
        this.mode = 3;
    }

    /**
     * Puts the given building through the same mode-3 flow as a new one; relocate is the mode-5
     * path.
     */
    public void startRelocate(Building newBuilding) {
        startPlacing();
        beginPlacing(newBuilding);
    }

    public void startPlacingByName(String name) {
        Building newBuilding = ServiceLocator.getSceneHost().createBuilding(name);
        startPlacing();
        beginPlacing(newBuilding);
    }

    /**
     * While edge scrolling, moves by 250 × delta scaled by the parent's scale; delta 0.02 at scale
     * 2 gives 10. The parent must be a CraftActions.
     */
    public void a(float delta) {
        if (this.edgeScrolling) {
            delta = this.parent_.getScale() * (250.0f * delta);
            CraftActions layer = (CraftActions) this.parent_;
            layer.centerOnItem(e.a(this.scrollDirection, delta));
        }
    }

    /**
     * The 1 or 0 posted tells whether objects are already selected for demolition.
     */
    private void startDestroy() {
        resetMode();
        this.mode = 4;
        int hasSelection = ServiceLocator.getSceneHost().getSelectionCount() > 0 ? 1 : 0;
        IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("destroyHint"));
        NotificationCenter.getInstance().postNotification("NotifyPlaceRoad", null, Integer.valueOf(hasSelection));
    }

    /**
     * An argument that is not a BuildingFilter keeps whatever filter is stored.
     */
    private void selectBuilding(Object filter) {
        resetMode();
        if (filter != null && (filter instanceof BuildingFilter)) {
            this.buildFilter = (BuildingFilter) filter;
        }
        this.mode = 6;
    }

    private void startRoadHint() {
        IslandScene.getInstance().getManager().showHint(IslandGameManager.localize("placeRoadHint"));
        beginRoadPlacement();
    }

    private void relocate(Building toRelocate) {
        if (toRelocate != null) {
            resetMode();
            this.mode = 5;
            beginRelocate(toRelocate);
        }
    }

    /**
     * Other argument types start nothing.
     */
    private void dispatchPlace(Object param) {
        if (param instanceof String) {
            startPlacingByName((String) param);
        } else if (param instanceof Building) {
            startRelocate((Building) param);
        }
    }

    public int getMode() {
        return this.mode;
    }

    public Building getBuilding() {
        return this.building;
    }

    /**
     * Builds the list of entry tiles by adding each upgrade entry offset to this.building's
     * position, then asks for a path from outside the given building's footprint to one of them
     * and lays it as roads. The index of the entry the path ends at decides a flip: for example,
     * ending at the third entry gives 2, which is above 1, so the building flips. When no entry
     * matches, the index ends at the last entry. The result is canCollect, whether or not a path
     * was found.
     */
    public boolean connectToBuilding(Building building) {
        SceneHost host = ServiceLocator.getSceneHost();
        GridPathFinder pf = host.getPathFinder();
        ArrayList<TilePoint> list = new ArrayList();
        for (TilePoint entry : this.building.getUpgradeEntries()) {
            list.add(new TilePoint(this.building.getPosition().tileX + entry.tileX, this.building.getPosition().tileY + entry.tileY));
        }
        MoveTask path = pf.findPathOutside(list, building.getPosition().tileX, building.getPosition().tileY, building.getSize());
        if (path != null) {
            TilePoint end = (TilePoint) path.getPoints().get(path.getPoints().size() - 1);
            int i = -1;
            for (TilePoint point : list) {
                i++;
                if (point.tileX == end.tileX && point.tileY == end.tileY) {
                    break;
                }
            }
            if (i > 1) {
                this.building.flip();
            }
            host.getRoads().tryPlaceRoads(path);
        }
        boolean good = host.getRoads().canCollect();
        host.getRoads().advanceCollectors(good ? 1 : 0);
        return good;
    }
}
