/*
 * Robolectric tests of the island map's rules, each driving a newly started game through GameHost
 * and the ServiceLocator services. They cover buying locked regions against the money counter,
 * upgrade levels, the piastre building's achievement, road tile shapes, path search around taken
 * cells, the tile-to-screen projection round trip and warehouse capacity. Buildings and roads are
 * placed directly through CityMap and RoadManager, not through the shop, on blocks found by
 * freeBlock. closeWindows empties the dialog stack before a test ends, and showsRoad compares a
 * road sprite's frame with a shape code.
 */
package com.garsanex.android.islandcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.garsanex.android.islandcn.actions.impl.WarehouseCellAction;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.r.CounterSource;
import com.garsanex.android.islandcn.r.GridState;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.StatsStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules of the island map: regions, roads, paths, the iso projection and the warehouse. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = {"com.garsanex"})
public class MapRulesTest {

    /** The first free, buildable w x h block of the island (its lowest x, then lowest y corner). */
    static TilePoint freeBlock(CityMap map, int w, int h) {
        // Scans with x outer and y inner, so the first hit has the lowest x and, within it, the
        // lowest y. canPlaceAt is asked for a square of side max(w, h), so a 2 x 4 request checks
        // a 4 x 4 area. The loops stop w or h short of the edge: on a grid 200 wide with w = 4, x
        // runs up to 195.
        for (int x = 0; x < map.getGridWidth() - w; x++)
            for (int y = 0; y < map.getGridHeight() - h; y++)
                if (map.canPlaceAt(x, y, Math.max(w, h), 1))
                    return new TilePoint(x, y);
        // Fails the test outright rather than handing back a corner the block would not fit at.
        throw new AssertionError("no free block of " + w + " x " + h);
    }

    /** Closes the open windows as the player would, so no award waits in the queue of the next game. */
    static void closeWindows(GameHost host) {
        // Up to five rounds: dismissing one window can let a queued one appear during the
        // half-second run, so the loop repeats until none is open or the limit is reached.
        for (int i = 0; i < 5 && !host.dialogs().isEmpty(); i++) {
            for (Dialog dialog : host.dialogs())
                dialog.dismiss();
            host.run(0.5);
        }
    }

    static boolean showsRoad(RoadTile road, int shape) {
        // The frame is compared by identity with the one looked up under road%02d.png for the
        // shape code, so shape 7 must show road07.png and shape 15 road15.png.
        return road.getMainSprite().displayFrame() == org.cocos2d.g.l.a().a(String.format("road%02d.png", shape));
    }

    @Test
    public void aLockedRegionIsBoughtOnlyWithEnoughMoney_thenItsCellsAreBuildableAndTheAchievementPaysOnce() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            CityMap map = (CityMap) ServiceLocator.getSceneHost();
            GridState regions = ServiceLocator.getGridState();
            CounterSource money = ServiceLocator.getCounterSource();
            // The first region offer; its region_id and money1 price drive the whole test.
            HashMap<String, Object> offer = (HashMap<String, Object>) regions.getRegions().get(0);
            int region = (Integer) offer.get("region_id");
            int price = (Integer) offer.get("money1");
            int x = 0, y = 0;
            // Walks y fastest, then x, until it finds a cell of that region with no object on it
            // and with a neighbour inside the grid to the right and below.
            while (regions.getCell(x, y) != region || map.getObjectAt(x, y) != null || x + 1 >= map.getGridWidth() || y + 1 >= map.getGridHeight()) {
                if (++y == map.getGridHeight()) {
                    y = 0;
                    x++;
                }
            }
            assertFalse(regions.isUnlocked(region));
            assertFalse(map.isCellBuildable(x, y));

            long held = money.getAmount();
            // A newly started game holds less money than the price, so the first attempt goes down
            // the refusal path.
            assertTrue(held < price);
            // The first argument is the offer index, matching getRegions().get(0) here and get(1)
            // with buyRegion(1, 0) below.
            regions.buyRegion(0, 0);
            host.run(1);
            assertFalse(regions.isUnlocked(region));
            // A refused purchase takes no money, unlocks nothing and opens no window.
            assertEquals(held, money.getAmount());
            assertTrue(host.dialogs().isEmpty());

            // Tops the counter up to exactly twice the price: held + (2 * price - held) = 2 *
            // price. After paying, price is left, so with a price of 500 the expected balance is
            // 500 plus the achievement's primaryReward.
            money.add(2 * price - held);
            long exp = ServiceLocator.getSessionInfo().getExp();
            // The award and the experience are read before the purchase so the after-values can be
            // compared with the state before unlocking.
            AchievementManager.AchievementData award = AchievementManager.getInstance().getAchievement("regions1");
            assertFalse(AchievementManager.getInstance().isUnlocked("regions1"));
            regions.buyRegion(0, 0);
            host.run(1);
            assertTrue(regions.isUnlocked(region));
            assertTrue(map.isCellBuildable(x, y));
            assertTrue(AchievementManager.getInstance().isUnlocked("regions1"));
            assertEquals(price + award.primaryReward, money.getAmount());
            assertEquals(exp + award.experience, ServiceLocator.getSessionInfo().getExp());
            // CoreRulesTest.shows looks for the region-unlocked text on screen; host.describe() is
            // the failure message so a miss shows what was open.
            assertTrue(host.describe(), CoreRulesTest.shows(host, host.activity.getString(R.string.gratsRegionGroundUnlocked)));

            // The next region counts again, but the achievement is not paid twice.
            HashMap<String, Object> next = (HashMap<String, Object>) regions.getRegions().get(1);
            // Exactly the second region's price is added, so the only change expected afterwards
            // is that price leaving the counter; a second regions1 reward would show up as extra
            // money.
            money.add((Integer) next.get("money1"));
            long before = money.getAmount();
            regions.buyRegion(1, 0);
            host.run(1);
            assertTrue(regions.isUnlocked((Integer) next.get("region_id")));
            assertEquals(before - (Integer) next.get("money1"), money.getAmount());
            // Windows are closed before the host stops, so no award is left queued for the game of
            // the next test.
            closeWindows(host);
        } finally {
            host.stop();
        }
    }

    @Test
    public void aBuildingThatTheDataGivesUpgradePricesHasLevelsToUpgradeTo() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            CityMap map = (CityMap) ServiceLocator.getSceneHost();
            // Only buildings whose data has an upgrade_cost entry are checked. freeBlock is called
            // again for each one because every created building keeps its tiles, and each must
            // report a maximum upgrade level above 0.
            for (String name : ServiceLocator.getStorageRegistry().getBuildingNames())
                if (ServiceLocator.getStorageRegistry().getBuilding(name).containsKey("upgrade_cost")) {
                    TilePoint at = freeBlock(map, 4, 4);
                    assertTrue(name, map.createBuildingAt(name, at.tileX, at.tileY).getMaxUpgradeLevel() > 0);
                }
        } finally {
            host.stop();
        }
    }

    @Test
    public void finishingTheOnlyPiastreBuildingUnlocksTheGoldAchievementAndPaysIt() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            CityMap map = (CityMap) ServiceLocator.getSceneHost();
            // The string form of the list pins the villa as the only building bought with piastres
            // (money2).
            assertEquals("[villa]", ServiceLocator.getStorageRegistry().getMoney2Buildable().toString());
            // Exactly the villa's piastre price is given so that buyBuilding can pay for it.
            ServiceLocator.getSessionInfo().addMoney2(ServiceLocator.getStorageRegistry().getMoney2Price("villa"));
            TilePoint at = freeBlock(map, 3, 3);
            Building villa = map.createBuildingAt("villa", at.tileX, at.tileY);
            map.getBuildingRegistry().buyBuilding(villa, false);
            host.run(1);
            long money = ServiceLocator.getCounterSource().getAmount();
            assertFalse(AchievementManager.getInstance().isUnlocked("all_buildings_gold"));

            // Three hours on the clock let the villa's construction finish; the next run then sees
            // the time as passed and unlocks the achievement.
            ShadowSystemClock.advanceBy(Duration.ofHours(3));
            host.run(1);
            assertTrue(AchievementManager.getInstance().isUnlocked("all_buildings_gold"));
            int reward = AchievementManager.getInstance().getAchievement("all_buildings_gold").primaryReward;
            // Only a lower bound is checked, so anything else credited during the three hours does
            // not break the test.
            assertTrue(ServiceLocator.getCounterSource().getAmount() >= money + reward);
            closeWindows(host);
        } finally {
            host.stop();
        }
    }

    @Test
    public void aRoadTileShowsWhichNeighboursAreRoads() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            CityMap map = (CityMap) ServiceLocator.getSceneHost();
            RoadManager roads = map.getRoads();
            TilePoint at = freeBlock(map, 3, 3);
            // Bit 1 up (y - 1), 2 right, 4 down (y + 1), 8 left: set where there is no road.
            RoadTile centre = roads.placeRoad(new TilePoint(at.tileX + 1, at.tileY + 1));
            // A lone road has no road neighbours, so all four bits are set: 1 + 2 + 4 + 8 = 15.
            assertTrue(showsRoad(centre, 15));
            RoadTile right = roads.placeRoad(new TilePoint(at.tileX + 2, at.tileY + 1));
            RoadTile below = roads.placeRoad(new TilePoint(at.tileX + 1, at.tileY + 2));
            // The centre now has roads to its right and below, clearing bits 2 and 4 (15 - 2 - 4 =
            // 9). The right tile sees the centre on its left, clearing 8 (7), and the lower tile
            // sees it above, clearing 1 (14).
            assertTrue(showsRoad(centre, 15 - 2 - 4));
            assertTrue(showsRoad(right, 15 - 8));
            assertTrue(showsRoad(below, 15 - 1));
            // placeRoad refuses an occupied tile with null rather than replacing the road there.
            assertNull("the tile is taken", roads.placeRoad(new TilePoint(at.tileX + 1, at.tileY + 1)));

            ArrayList<RoadTile> removed = new ArrayList<RoadTile>();
            removed.add(right);
            // Removal updates the neighbours: the centre regains bit 2 and shows 15 - 4 = 11, and
            // the removed tile's cell becomes empty.
            roads.removeRoads(removed);
            assertTrue(showsRoad(centre, 15 - 4));
            assertNull(map.getObjectAt(at.tileX + 2, at.tileY + 1));
        } finally {
            host.stop();
        }
    }

    @Test
    public void pathsGoAroundTakenCells_roadsAreOpenWhenTheSearchAllowsThem() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            CityMap map = (CityMap) ServiceLocator.getSceneHost();
            GridPathFinder finder = map.getPathFinder();
            TilePoint at = freeBlock(map, 5, 5);
            int y = at.tileY + 2;
            int x0 = at.tileX;
            int x4 = at.tileX + 4;

            // A straight row from x4 to x0 gives 5 points, so the path's list holds both end
            // tiles.
            assertEquals(5, finder.findPath(x4, y, x0, y, 0).getPoints().size());
            // With the last argument 0 a road counts as taken, so the road in the middle forces a
            // detour one row off and back: 5 + 2 = 7 points.
            map.getRoads().placeRoad(new TilePoint(x0 + 2, y));
            ArrayList<TilePoint> around = finder.findPath(x4, y, x0, y, 0).getPoints();
            assertEquals(7, around.size());
            // The detour still starts at x4 and ends at x0, and none of its tiles may hold a map
            // object.
            assertEquals(x4, around.get(0).tileX);
            assertEquals(x0, around.get(around.size() - 1).tileX);
            for (TilePoint p : around)
                assertNull(map.getObjectAt(p));
            // With the last argument 2 the road is passable, so the straight 5-point path comes
            // back.
            assertEquals(5, finder.findPath(x4, y, x0, y, 2).getPoints().size());
            // A search whose first point is the road tile finds nothing under mode 0 and returns
            // null.
            assertNull("the destination is taken", finder.findPath(x0 + 2, y, x0, y, 0));
            // The search leaves its table clean for the next one.
            assertEquals(5, finder.findPath(x4, y, x0, y, 2).getPoints().size());
        } finally {
            host.stop();
        }
    }

    @Test
    public void screenPointsOfTilesLeadBackToTheSameTiles() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            // A corner tile, interior tiles and one far along x; each is projected to screen space
            // and back and must land within 0.001 of where it began.
            int[][] tiles = { { 0, 0 }, { 34, 56 }, { 106, 3 }, { 50, 50 } };
            for (int[] tile : tiles) {
                org.cocos2d.l.e screen = org.cocos2d.l.e.a(0, 0);
                org.cocos2d.l.e back = org.cocos2d.l.e.a(0, 0);
                IsoTransform.toIso(org.cocos2d.l.e.a(tile[0], tile[1]), screen);
                IsoTransform.fromIso(screen, back);
                assertEquals(tile[0], back.a, 0.001);
                assertEquals(tile[1], back.b, 0.001);
            }
        } finally {
            host.stop();
        }
    }

    @Test
    public void theWarehouseTakesBuildingsUpToItsCapacity_andANewCellCostsMoney() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            CityMap map = (CityMap) ServiceLocator.getSceneHost();
            StatsStore warehouse = ServiceLocator.getStatsStore();
            // getCount is the number of warehouse cells. The loop stores from the number already
            // held up to capacity inclusive, one more than fits: with 2 held and capacity 5, i
            // runs 2 to 5, four stores, and the fourth is refused.
            int capacity = warehouse.getCount();
            Building last = null;
            for (int i = warehouse.getObjects().size(); i <= capacity; i++) {
                TilePoint at = freeBlock(map, 2, 2);
                last = map.createBuildingAt("cafe", at.tileX, at.tileY);
                // The cafe must be on its tile before it is stored, so that the later check on the
                // refused one staying on the map means something.
                assertSame(last, map.getObjectAt(at));
                warehouse.storeBuilding(last);
            }
            host.run(1);
            assertEquals(capacity, warehouse.getObjects().size());
            // The building over capacity keeps its place on the map, and the capacity error text
            // is shown.
            assertSame("the one that did not fit stays", last, map.getObjectAt(last.getPosition()));
            assertTrue(host.describe(), CoreRulesTest.shows(host, host.activity.getString(R.string.warehouseCapacityError)));

            CounterSource money = ServiceLocator.getCounterSource();
            // The next cell's price comes from Warehouse.getCellCost for the current capacity.
            int cost = Warehouse.getCellCost(capacity);
            WarehouseCellAction buy = new WarehouseCellAction();
            assertTrue(money.getAmount() < cost);
            // With too little money the buy leaves the cell count unchanged; after adding exactly
            // the cost it goes through and the counter drops by that cost.
            warehouse.buyCell(buy);
            assertEquals(capacity, warehouse.getCount());
            money.add(cost);
            long held = money.getAmount();
            warehouse.buyCell(buy);
            assertEquals(capacity + 1, warehouse.getCount());
            assertEquals(held - cost, money.getAmount());
        } finally {
            host.stop();
        }
    }
}
