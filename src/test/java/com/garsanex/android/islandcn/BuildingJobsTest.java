/*
 * Robolectric tests that play the island game through its real UI. Each test starts a fresh game
 * past the tutorial, taps menu buttons at fixed window points, clicks through the shop, warehouse
 * and building dialogs, and drags placement ghosts onto free cells, then checks money, piastres,
 * building states and map contents. All helpers share the one GameHost in host, which the @After
 * method stops. Every UI step is followed by host.run so the game can react before the next
 * assertion. Placement converts between window points and map cells with cellAt and pointOf, and
 * searches outwards from the screen centre for free ground.
 */
package com.garsanex.android.islandcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.android.vending.billing.InAppBillingService;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.buildings.AdminBuilding;
import com.garsanex.android.islandcn.buildings.MultiStageBuilding;
import com.garsanex.android.islandcn.r.GridState;
import com.garsanex.android.islandcn.r.SceneHost;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Building on the island: shop, roads, demolition, income, upgrades, repairs, warehouse, energy, regions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The game's own clock (TimeManager reads System.currentTimeMillis) follows Robolectric's clock.
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = {"com.garsanex"})
public class BuildingJobsTest {
    // Bottom menu, placement panel and HUD, in window coordinates (GL: y up).
    private static final float[] BUILD = {19, 19}, ROAD = {84, 19}, DESTROY = {129, 19}, STORE = {218, 19};
    // GET_ALL is tapped for both the get-all and the repair-all button, which appear at the same
    // spot.
    private static final float[] OK = {360, 40}, CANCEL = {440, 40}, ENERGY_BAR = {290, 276}, GET_ALL = {407, 73};

    // Set by startPastTutorial in each test; it stays null if a test fails before that point,
    // which the null check in stop allows for.
    private GameHost host;

    @After
    public void stop() {
        if (host != null)
            host.stop();
    }

    /**
     * Starts the game and takes the new island through its tutorial, step by step as the game
     * does. The products named were paid in the store before: the game delivers them at its start.
     */
    private void startPastTutorial(String... paid) throws Exception {
        for (String sku : paid)
            InAppBillingService.markPaid(sku);
        host = GameHost.start();
        host.run(3);
        // Steps the tutorial by direct calls, one step per call and with no game time between
        // steps, until it reports completion.
        while (!Tutorial.getInstance().isCompleted())
            Tutorial.getInstance().nextTutorialStep();
        // One second after the last step lets the game open its follow-up windows, which
        // closeDialogs then dismisses.
        host.run(1);
        closeDialogs();
    }

    // Each tap is followed by one second of game time, so the tap's effect (a dialog, a mode
    // change, a label) exists before the caller asserts on it.
    private void tap(float[] at) {
        host.tap(at[0], at[1]);
        host.run(1);
    }

    // Aims at the centre of the building's sprite, so the tap follows the building wherever it was
    // placed.
    private void tapOn(Building building) {
        float[] at = GameHost.center(building.sprite);
        host.tap(at[0], at[1]);
        host.run(1);
    }

    /** A finger drag on the game's view between two window points. */
    private void drag(float x1, float y1, float x2, float y2) {
        View view = org.cocos2d.g.c.g().d();
        float h = org.cocos2d.g.c.g().h().b;
        long down = SystemClock.uptimeMillis();
        // Points here have y pointing up, as in the constants, while MotionEvent counts y
        // downward, so each y is subtracted from h.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, h - y1, 0));
        host.run(0.1);
        // Five moves, each a fifth of the way, with 0.1 between them; from (100, 100) to (200,
        // 150), the moves land on (120, 110), (140, 120), and so on up to (200, 150).
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, h - (y1 + (y2 - y1) * i / 5), 0));
            host.run(0.1);
        }
        // The final 0.5 of game time lets the game finish handling the release before the caller's
        // next step.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, h - y2, 0));
        host.run(0.5);
    }

    /** A tap on a button of the bottom menu, once it takes taps again after the last action. */
    private void tapMenu(float[] at) throws Exception {
        host.tapButton(at[0], at[1]);
        host.run(1);
    }

    /** Build button, then the shop's tab and cell: the building's card (or what the cell opens). */
    private Dialog offer(int tab, int cell) throws Exception {
        // Open windows are closed first so that an award window cannot catch the Build tap.
        closeDialogs();
        tapMenu(BUILD);
        Dialog shop = dialogWith(R.id.gridview);
        // The tab argument indexes this array, so tab 0 is RB01 and tab 5 is RB06.
        int[] tabs = { R.id.RB01, R.id.RB02, R.id.RB03, R.id.RB04, R.id.RB05, R.id.RB06, R.id.RB07, R.id.RB08 };
        shop.findViewById(tabs[tab]).performClick();
        ((GridView) shop.findViewById(R.id.gridview)).performItemClick(null, cell, cell);
        // The cell index is passed as both position and id, with no item view; the run lets the
        // cell's window open.
        host.run(1);
        // The newest dialog is taken as the one that the cell opened.
        return host.dialogs().get(host.dialogs().size() - 1);
    }

    /** Buys the shop's building: its card's Build, then the ghost placed on free ground. */
    private Building buy(int tab, int cell) throws Exception {
        // The ghost read here is the same object the tests then follow as the placed building.
        offer(tab, cell).findViewById(R.id.build_but).performClick();
        host.run(1);
        Building building = BuildPlacementLayer.getInstance().getBuilding();
        place();
        return building;
    }

    /**
     * Drags the ghost to free ground near the screen's centre, trying spot after spot: OK takes
     * it only where it may stand.
     */
    private void place() {
        // Searches square rings of growing radius r around the centre cell, up to 12, and visits
        // only the cells exactly r away along x or y; r = 1 visits the 8 cells around the centre.
        Building ghost = BuildPlacementLayer.getInstance().getBuilding();
        int size = ghost.getSize();
        TilePoint centre = cellAt(240, 160);
        for (int r = 0; r <= 12; r++)
            for (int y = centre.tileY - r; y <= centre.tileY + r; y++)
                for (int x = centre.tileX - r; x <= centre.tileX + r; x++) {
                    // A spot must be free with a margin of one cell: for a ghost of size 2 at (x,
                    // y), it checks the 4x4 square starting at (x-1, y-1).
                    if (Math.max(Math.abs(x - centre.tileX), Math.abs(y - centre.tileY)) != r || !free(x - 1, y - 1, size + 2))
                        continue;
                    // The ghost moves with the finger by as many cells as the finger moved; one
                    // whose cell is off the screen is taken by its picture.
                    TilePoint at = ghost.getPosition();
                    float[] from = pointOf(at);
                    if (from == null)
                        from = GameHost.center(ghost.sprite);
                    TilePoint under = cellAt(from[0], from[1]);
                    // The finger must end where the cell under it has moved by (x - at.tileX, y -
                    // at.tileY); with the ghost at (10, 10), the finger's cell at (12, 11) and a
                    // target of (14, 14), the finger goes to the point over cell (16, 15).
                    float[] to = pointOf(new TilePoint(under.tileX + x - at.tileX, under.tileY + y - at.tileY));
                    // Targets that map to no window point within the scanned area are skipped.
                    if (to == null)
                        continue;
                    // Award windows that popped up meanwhile take the touches until closed.
                    closeDialogs();
                    drag(from[0], from[1], to[0], to[1]);
                    tap(OK);
                    // Mode 0 is what the tests see once placement has ended; otherwise the ghost
                    // stays where it was dragged, and the next spot is tried from its new
                    // position.
                    if (BuildPlacementLayer.getInstance().getMode() == 0)
                        return;
                }
        // Reached only after every cell of the 25x25 square of radius 12 has been tried.
        throw new AssertionError("no free spot: " + host.describe());
    }

    /** Whether the square of cells at (x, y) is free ground. */
    private static boolean free(int x, int y, int size) {
        // Every cell of the size-by-size square from (x, y) must be buildable; a size of 0 or less
        // checks nothing and gives true.
        for (int i = 0; i < size; i++)
            for (int j = 0; j < size; j++)
                if (!ServiceLocator.getSceneHost().isCellBuildable(x + i, y + j))
                    return false;
        return true;
    }

    /** The map cell a finger at the window point works on (the game shifts it 50 dp up, off the finger). */
    private static TilePoint cellAt(float x, float y) {
        org.cocos2d.l.e iso = BuildPlacementLayer.getInstance().convertToNodeSpace(x, y + 50);
        org.cocos2d.l.e cell = org.cocos2d.l.e.b();
        IsoTransform.fromIso(iso, cell);
        // The int casts truncate toward zero, so a coordinate of -0.5 becomes cell 0, not -1.
        return new TilePoint((int) cell.a, (int) cell.b);
    }

    /** A window point, away from the scrolling edges, whose finger cell is the given cell; null if none. */
    private static float[] pointOf(TilePoint cell) {
        // Scans a 2-pixel grid from (60, 60) to (420, 260), row by row from the lowest y, and
        // returns the first hit; a cell that falls between grid points is not found.
        for (int y = 60; y <= 260; y += 2)
            for (int x = 60; x <= 420; x += 2) {
                TilePoint at = cellAt(x, y);
                if (at.tileX == cell.tileX && at.tileY == cell.tileY)
                    return new float[] { x, y };
            }
        return null;
    }

    /** The open dialog that holds the view with the given id. */
    private Dialog dialogWith(int id) {
        // Returns the first dialog, in host.dialogs() order, that contains the view.
        for (Dialog dialog : host.dialogs())
            if (dialog.findViewById(id) != null)
                return dialog;
        throw new AssertionError("no dialog with " + id + ": " + host.describe());
    }

    /** The open dialog that shows the text, or null. */
    private Dialog dialogWith(String text) {
        // Texts match exactly, either as shown or in square brackets, which is how texts reports
        // labels such as [Build].
        for (Dialog dialog : host.dialogs())
            if (GameHost.texts(dialog).contains(text) || GameHost.texts(dialog).contains("[" + text + "]"))
                return dialog;
        return null;
    }

    /** Clicks the dialog's button that shows the text (an alert's buttons carry their label beside them). */
    private void press(Dialog dialog, String text) {
        // Finds the view that shows exactly this text anywhere in the window's view tree.
        View label = labelled(dialog.getWindow().getDecorView(), text);
        assertNotNull(text + " in " + GameHost.texts(dialog), label);
        // A label that is itself a Button is clicked directly; otherwise the label textView6 maps
        // to but_first, and any other label maps to but_second.
        View button = label instanceof Button ? label
                : dialog.findViewById(label.getId() == R.id.textView6 ? R.id.but_first : R.id.but_second);
        button.performClick();
        host.run(1);
    }

    private static View labelled(View view, String text) {
        // A depth-first search in child order that returns the first TextView whose whole text
        // equals the given one (Buttons count, since Button extends TextView), or null when none
        // matches.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelled(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Closes the windows the game opened on its own (awards, bonuses, level-ups). */
    private void closeDialogs() {
        // Skips the one-second run when nothing is open.
        if (host.dialogs().isEmpty())
            return;
        for (Dialog dialog : host.dialogs()) {
            // Prefers a but_close button, then btn_ok; a window with neither is cancelled.
            View close = dialog.findViewById(R.id.but_close) != null ? dialog.findViewById(R.id.but_close)
                    : dialog.findViewById(R.id.btn_ok);
            if (close != null)
                close.performClick();
            else
                dialog.cancel();
        }
        // A single run after all the windows are handled lets their close actions take effect.
        host.run(1);
    }

    private static long money() {
        return ServiceLocator.getCounterSource().getAmount();
    }

    // Piastres are the second currency, read through getMoney2.
    private static long piastres() {
        return ServiceLocator.getSessionInfo().getMoney2();
    }

    /** The piastres (or bucks) the levels reached since the given one paid. */
    private static long levelUpBonus(int from, boolean piastres) {
        // Sums the bonus of every level above from, up to the current one; from 1 with the player
        // now at level 3, it adds the bonuses of levels 2 and 3, and it gives 0 when no level was
        // gained.
        SessionInfo player = ServiceLocator.getSessionInfo();
        long sum = 0;
        for (int level = from + 1; level <= player.getLevel(); level++)
            sum += piastres ? player.getPiastresBonus(level) : player.getBucksBonus(level);
        return sum;
    }

    private List<String> labels() {
        return host.labels();
    }

    /** A hot dog stand bought, built, and its award windows closed. */
    private Building builtHotdog() throws Exception {
        // Tab 1, cell 0 is the hot dog stand; six units of game time let it finish, and state 3 is
        // the finished state that all the tests check for.
        Building hotdog = buy(1, 0);
        host.run(6);
        closeDialogs();
        assertEquals(3, hotdog.getState());
        return hotdog;
    }

    @Test
    public void buildShopCardPlacesTheBuildingOnTheMapAndChargesItsPrice() throws Exception {
        startPastTutorial();
        long before = money();
        int level = ServiceLocator.getSessionInfo().getLevel();
        Dialog card = offer(0, 0);
        assertTrue(GameHost.texts(card).toString(), GameHost.texts(card).containsAll(List.of("Small house", "150", "[Build]")));

        card.findViewById(R.id.build_but).performClick();
        host.run(1);
        assertTrue(host.dialogs().isEmpty());
        assertEquals(3, BuildPlacementLayer.getInstance().getMode());
        assertTrue(labels().contains("Choose a place."));
        // Entering placement does not charge the price yet; confirming the spot in place() does.
        assertEquals(before, money());

        place();
        Building house = (Building) ServiceLocator.getSceneHost().getBuildingList().findById("house_small");
        assertNotNull(house);
        // State 1 is what a building has right after placement, before game time lets construction
        // finish.
        assertEquals(1, house.getState());
        // Building can raise the level, and its bucks bonus lands in the same money; 1000 before
        // with no level gained leaves 850.
        long left = before - 150 + levelUpBonus(level, false);
        assertEquals(left, money());
        assertTrue(labels().contains(CommonUtils.formatNumberSpaced(left)));
        assertEquals(0, BuildPlacementLayer.getInstance().getMode());
    }

    @Test
    public void aGhostOnAnOccupiedSpotCannotBeConfirmedAndCancelLeavesTheMoney() throws Exception {
        startPastTutorial();
        Building first = builtHotdog();
        long before = money();
        offer(1, 0).findViewById(R.id.build_but).performClick();
        host.run(1);
        // The new stand's ghost dragged onto the first one.
        float[] from = pointOf(BuildPlacementLayer.getInstance().getBuilding().getPosition()), to = pointOf(first.getPosition());
        drag(from[0], from[1], to[0], to[1]);
        tap(OK);
        // Mode 3 stays set, which shows that OK refused the occupied spot.
        assertEquals(3, BuildPlacementLayer.getInstance().getMode());
        tap(CANCEL);
        assertEquals(0, BuildPlacementLayer.getInstance().getMode());
        assertEquals(1, count("hotdog"));
        // Cancel charges nothing, because the price is only taken when a placement is confirmed.
        assertEquals(before, money());
    }

    @Test
    public void lockedAndTooDearOffersAreRefusedByTheCardsBuild() throws Exception {
        startPastTutorial();
        // Cell 1 of the first tab is the big house, locked below level 3.
        Dialog card = offer(0, 1);
        assertTrue(GameHost.texts(card).toString(), GameHost.texts(card).contains("Big house"));
        card.findViewById(R.id.build_but).performClick();
        host.run(1);
        assertNotNull(host.describe(), dialogWith("Reach level 3 first."));
        assertEquals(0, BuildPlacementLayer.getInstance().getMode());
        closeDialogs();

        // Two small houses take the player to level 2, where the villa (10 piastres) unlocks.
        buy(0, 0);
        buy(0, 0);
        closeDialogs();
        assertEquals(2, ServiceLocator.getSessionInfo().getLevel());
        long money = money(), piastres = piastres();
        // The villa costs 10 piastres, so with fewer the Build is refused and neither currency
        // changes.
        assertTrue(piastres < 10);
        offer(5, 0).findViewById(R.id.build_but).performClick();
        host.run(1);
        assertNotNull(host.describe(), dialogWith("Not enough money."));
        assertEquals(0, BuildPlacementLayer.getInstance().getMode());
        assertEquals(money, money());
        assertEquals(piastres, piastres());
        // the alert's button says what it does: it opens the bank
        press(dialogWith("Not enough money."), "Add money");
        // Gives the bank up to 10 of host.run's time units to open its window, which shows the
        // $0.99 price.
        assertTrue(host.describe(), host.runUntil(() -> dialogWith("$0.99") != null, 10));
    }

    /** A window point over free ground; next to a road when nextToRoad, else away from all roads. */
    private static float[] groundPoint(boolean nextToRoad) {
        SceneHost map = ServiceLocator.getSceneHost();
        // Scans a 10-pixel grid; a point qualifies when its cell and the three cells on each side
        // along x are buildable, and its road adjacency matches nextToRoad.
        for (int y = 100; y <= 240; y += 10)
            for (int x = 100; x <= 380; x += 10) {
                TilePoint cell = cellAt(x, y);
                boolean free = true;
                for (int dx = -3; dx <= 3; dx++)
                    free &= map.isCellBuildable(cell.tileX + dx, cell.tileY);
                // When nextToRoad is false, the cell three to the right must also touch no road,
                // which covers the far end of a four-cell run along x.
                if (free && map.getRoads().hasAdjacentRoad(cell) == nextToRoad
                        && (nextToRoad || !map.getRoads().hasAdjacentRoad(new TilePoint(cell.tileX + 3, cell.tileY))))
                    return new float[] { x, y };
            }
        throw new AssertionError("no such ground");
    }

    @Test
    public void roadButtonLaysARoadFromTheNetworkAlongTheFingerButNotOneStandingApart() throws Exception {
        startPastTutorial();
        RoadManager roads = ServiceLocator.getSceneHost().getRoads();
        int before = roads.getRoads().size();
        long money = money();
        tap(ROAD);
        assertEquals(1, BuildPlacementLayer.getInstance().getMode());
        assertTrue(labels().contains("Place the road."));
        // A finger down next to the island's roads, then along free ground.
        float[] start = groundPoint(true);
        // Each drag starts at the screen centre; the first brings the road's start next to the
        // network, and the second stretches it three cells further along x.
        drag(240, 160, start[0], start[1]);
        TilePoint from = cellAt(start[0], start[1]);
        float[] end = pointOf(new TilePoint(from.tileX + 3, from.tileY));
        assertNotNull(end);
        drag(240, 160, end[0], end[1]);
        tap(OK);
        assertEquals(0, BuildPlacementLayer.getInstance().getMode());
        // from.tileX to from.tileX + 3 inclusive is four cells, hence before + 4.
        assertEquals(before + 4, roads.getRoads().size());
        for (int x = from.tileX; x <= from.tileX + 3; x++)
            assertTrue(roads.isRoadAt(x, from.tileY));
        // Laying roads costs no money.
        assertEquals(money, money());

        // A road that touches no road is not taken.
        int laid = roads.getRoads().size();
        tapMenu(ROAD);
        float[] apart = groundPoint(false);
        drag(240, 160, apart[0], apart[1]);
        tap(OK);
        // OK moves the mode to 2 instead of ending placement at 0, so the detached road was not
        // taken; Cancel then ends placement.
        assertEquals(2, BuildPlacementLayer.getInstance().getMode());
        tap(CANCEL);
        assertEquals(0, BuildPlacementLayer.getInstance().getMode());
        assertEquals(laid, roads.getRoads().size());
    }

    @Test
    public void destroyButtonDemolishesTheTappedBuildingForItsCostOnce() throws Exception {
        startPastTutorial();
        Building hotdog = builtHotdog();
        long before = money();
        tapMenu(DESTROY);
        assertTrue(labels().contains("Tap a building to demolish it."));
        tapOn(hotdog);
        // The demolition cost is the value getDefaultZ returns, and the label must show that same
        // number.
        int cost = hotdog.getDefaultZ();
        assertTrue(labels().toString(), labels().contains("Demolition cost: " + cost));
        tap(OK);
        // State 5 follows the confirmed demolition; after 30 more units the stand is gone, nothing
        // more is charged, and no staff stays in use.
        assertEquals(5, hotdog.getState());
        assertEquals(before - cost, money());
        host.run(30);
        assertEquals(0, count("hotdog"));
        assertEquals(before - cost, money());
        assertEquals(0, ServiceLocator.getCounterSource().getUsedStaff());
    }

    @Test
    public void tappingAReadyBuildingCollectsItsIncomeAndATapTooEarlyOpensItsDialog() throws Exception {
        startPastTutorial();
        Building hotdog = builtHotdog();
        // Running 31 units lets the stand's income become ready before the tap.
        host.run(31);
        closeDialogs();
        long before = money();
        long exp = ServiceLocator.getSessionInfo().getExp();
        tapOn(hotdog);
        // The income (20) flies up from the stand; a random collection bonus may come on top.
        assertTrue(labels().toString(), labels().contains("20"));
        assertTrue(money() - before >= 20);
        // Each collection also gives exactly one experience point.
        assertEquals(exp + 1, ServiceLocator.getSessionInfo().getExp());
        closeDialogs();

        long after = money();
        // A second tap straight after collecting finds nothing ready, so money stays the same and
        // the stand's dialog opens instead.
        tapOn(hotdog);
        assertEquals(after, money());
        assertNotNull(host.describe(), dialogWith("Hot dog stand"));
    }

    @Test
    public void getAllAndRepairAllButtonsServeEveryBuildingForPiastres() throws Exception {
        // piastres_small is paid beforehand so that there are piastres for get-all and repair-all.
        startPastTutorial("piastres_small");
        List<Building> stands = new java.util.ArrayList<Building>();
        for (int i = 0; i < 10; i++)
            stands.add(buy(1, 0));
        host.run(31);
        closeDialogs();

        // Ten earning buildings, all of them with income waiting: the get-all button shows.
        assertFalse(host.describe(), host.sprites("get_all_button.png").isEmpty());
        long money = money(), piastres = piastres();
        int level = ServiceLocator.getSessionInfo().getLevel();
        tap(GET_ALL);
        press(dialogWith("Collect from all buildings?"), "OK");
        // At least 20 per stand for ten stands; collection bonuses can add more.
        assertTrue(money() >= money + 10 * 20);
        // Get-all costs 1 piastre, offset by any level-up piastres the collection earned; 5
        // piastres with no level gained leaves 4.
        assertEquals(piastres - 1 + levelUpBonus(level, true), piastres());
        closeDialogs();
        assertTrue(host.sprites("get_all_button.png").isEmpty());

        // Collected one by one, the stands break now and then (each by its 23rd collection). With
        // half of them broken, at most half have income waiting, so the get-all is not due and the
        // repair-all shows in its place.
        for (int round = 0; round < 30 && broken(stands) < 5; round++) {
            host.run(31);
            closeDialogs();
            // The loop ends at five broken stands or after 30 rounds; broken stands are skipped,
            // because a tap on a broken building starts its repair.
            for (Building stand : stands)
                if (!stand.isBroken())
                    tapOn(stand);
            closeDialogs();
        }
        assertTrue(broken(stands) >= 5);
        assertTrue(host.sprites("get_all_button.png").isEmpty());
        assertFalse(host.describe(), host.sprites("repair_all_button.png").isEmpty());
        piastres = piastres();
        level = ServiceLocator.getSessionInfo().getLevel();
        tap(GET_ALL);
        press(dialogWith("Repair all buildings?"), "OK");
        assertEquals(0, broken(stands));
        // Repair-all costs 3 piastres here, again offset by any level-up piastres.
        assertEquals(piastres - 3 + levelUpBonus(level, true), piastres());
    }

    private static int broken(List<Building> buildings) {
        int n = 0;
        for (Building building : buildings)
            if (building.isBroken())
                n++;
        return n;
    }

    @Test
    public void upgradeInTheBuildingDialogChargesItsPriceAndRaisesTheIncomeAndAHouseOffersNone() throws Exception {
        startPastTutorial();
        Building hotdog = builtHotdog();
        long before = money();
        int level = ServiceLocator.getSessionInfo().getLevel();
        tapOn(hotdog);
        Dialog dialog = dialogWith(R.id.build_but);
        // The card shows the upgrade's price of 40 and its time of 0:10, which the run of 11 below
        // outlasts.
        assertTrue(GameHost.texts(dialog).toString(), GameHost.texts(dialog).containsAll(List.of("Hot dog stand", "40", "0:10")));
        dialog.findViewById(R.id.build_but).performClick();
        host.run(1);
        // State 4 is the upgrading state.
        assertEquals(4, hotdog.getState());
        // 500 before with no level gained leaves 460.
        assertEquals(before - 40 + levelUpBonus(level, false), money());
        host.run(11);
        assertEquals(3, hotdog.getState());
        assertEquals(1, hotdog.getUpgradeLevel());
        // Upgrade level 1 raises the stand's profit from 20 to 24.
        assertEquals(24, hotdog.getProfit());

        // A small house has no level to reach (getMaxUpgradeLevel is 0): its dialog opens without
        // the upgrade offer.
        Building house = buy(0, 0);
        host.run(21);
        closeDialogs();
        assertEquals(3, house.getState());
        tapOn(house);
        dialog = dialogWith(R.id.build_but);
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonLayout).getVisibility());
        assertFalse(GameHost.texts(dialog).toString(), GameHost.texts(dialog).toString().contains("Can upgrade"));
    }

    @Test
    public void hireOpensTheTownHallWhoseUpgradeAddsItsLevelsStaffForTheWaitingBuilding() throws Exception {
        startPastTutorial();
        // 1500 extra keeps the purchases below from stopping for lack of money.
        ServiceLocator.getSessionInfo().addMoney1(1500);
        // Three power plants take nine of the ten staff; a fourth needs three.
        for (int i = 0; i < 3; i++)
            buy(3, 0);
        closeDialogs();
        offer(3, 0).findViewById(R.id.build_but).performClick();
        host.run(1);
        // With too little free staff, the Build opens a Hire window, and its Hire opens the town
        // hall's window.
        press(dialogWith("Hire"), "Hire");
        AdminBuilding hall = (AdminBuilding) ServiceLocator.getSceneHost().getBuildingList().findById("admin");
        int staff = ServiceLocator.getCounterSource().getTotalStaff();
        dialogWith("Town hall").findViewById(R.id.build_but).performClick();
        // Runs the hall's whole upgrade time plus one unit.
        host.run(hall.getUpgradeTime() + 1);
        assertEquals(1, hall.getUpgradeLevel());
        // The total staff rises by exactly the hall's staff count for level 1.
        assertEquals(staff + hall.getStaffCount(1), ServiceLocator.getCounterSource().getTotalStaff());

        closeDialogs();
        // With the new staff, the fourth plant can be placed.
        buy(3, 0);
        assertEquals(4, count("power_plant"));
    }

    @Test
    public void anUpgradingBuildingIsFinishedAtOnceForPiastresOrSpedUpForMoney() throws Exception {
        startPastTutorial("piastres_small");
        Building hotdog = builtHotdog();
        tapOn(hotdog);
        dialogWith(R.id.build_but).findViewById(R.id.build_but).performClick();
        host.run(1);
        long money = money();
        int level = ServiceLocator.getSessionInfo().getLevel();
        // The remaining upgrade time is taken before the speed-up so it can be compared
        // afterwards.
        double left = hotdog.getRemainingTime();
        tapOn(hotdog);
        Dialog actions = dialogWith(R.id.actions_layout);
        assertTrue(GameHost.texts(actions).toString(), GameHost.texts(actions).containsAll(List.of("Speed up upgrade", "Finish now")));
        int price = hotdog.getAlternateCost();
        // The view with id 2 in the actions list is the speed-up for money; the one with id 1,
        // used below, finishes the upgrade for piastres.
        actions.findViewById(R.id.actions_layout).findViewById(2).findViewById(R.id.actionImage).performClick();
        host.run(1);
        assertEquals(4, hotdog.getState());
        // The speed-up costs getAlternateCost, offset by any level-up bucks.
        assertEquals(money - price + levelUpBonus(level, false), money());
        // The remaining time must drop by more than one unit, which is more than the one-unit run
        // alone takes off.
        assertTrue(hotdog.getRemainingTime() < left - 1);

        long piastres = piastres();
        level = ServiceLocator.getSessionInfo().getLevel();
        int tier = hotdog.getTimeTier();
        tapOn(hotdog);
        dialogWith(R.id.actions_layout).findViewById(R.id.actions_layout).findViewById(1).findViewById(R.id.actionImage).performClick();
        host.run(1);
        assertEquals(3, hotdog.getState());
        assertEquals(1, hotdog.getUpgradeLevel());
        // Finishing costs as many piastres as getTimeTier returned.
        assertEquals(piastres - tier + levelUpBonus(level, true), piastres());
    }

    @Test
    public void aBuildingThatBrokeWhileEarningIsRepairedByATapForItsRepairCost() throws Exception {
        startPastTutorial();
        Building hotdog = builtHotdog();
        // Each collection may break the building; by the 24th it has broken.
        for (int i = 0; i < 30 && !hotdog.isBroken(); i++) {
            host.run(31);
            closeDialogs();
            tapOn(hotdog);
        }
        assertTrue(hotdog.isBroken());
        closeDialogs();
        long before = money();
        int cost = hotdog.getRepairCost();
        assertTrue(cost > 0);
        tapOn(hotdog);
        // State 7 is the repair; its cost is charged when the tap starts it.
        assertEquals(7, hotdog.getState());
        assertEquals(before - cost, money());
        // Running out the repair time brings the stand back to state 3, no longer broken.
        host.run(hotdog.getRemainingTime() + 1);
        assertEquals(3, hotdog.getState());
        assertFalse(hotdog.isBroken());
    }

    @Test
    public void aHotelMoveUsedFromTheWarehouseMovesTheHotelWhereOkPlacesItAndCancelKeepsIt() throws Exception {
        startPastTutorial();
        ResourceManager resources = ServiceLocator.getSessionInfo().getResources();
        // One hotel move item is granted so that the warehouse lists it.
        resources.addResource("relocate_hotel_atlass", 1);
        Building hotel = ServiceLocator.getSceneHost().getBuildingList().findById("hotel_atlass");
        int x = hotel.getPosition().tileX, y = hotel.getPosition().tileY;
        // The relocate counter must rise by exactly one, and only for the move that is placed.
        long moves = AchievementManager.getInstance().getCounter("count_relocate");
        useHotelMove();
        // Mode 5 is the move placement, with the hotel object itself as the ghost.
        assertEquals(5, BuildPlacementLayer.getInstance().getMode());
        assertTrue(hotel == BuildPlacementLayer.getInstance().getBuilding());
        // Cancelled, the hotel stays where it stood and the item is kept.
        tap(CANCEL);
        // An identity check: the very same object is still at its old cell.
        assertTrue(hotel == ServiceLocator.getSceneHost().getObjectAt(x, y));
        assertEquals(1, resources.getCount("relocate_hotel_atlass"));

        useHotelMove();
        place();
        TilePoint at = hotel.getPosition();
        assertTrue(at.tileX != x || at.tileY != y);
        assertTrue(hotel == ServiceLocator.getSceneHost().getObjectAt(at.tileX, at.tileY));
        // The old origin cell is left empty after the move.
        assertEquals(null, ServiceLocator.getSceneHost().getObjectAt(x, y));
        assertEquals(moves + 1, AchievementManager.getInstance().getCounter("count_relocate"));
        assertEquals(0, resources.getCount("relocate_hotel_atlass"));
    }

    /** Store button, the items tab, the hotel move's cell and its Use. */
    private void useHotelMove() throws Exception {
        tapMenu(STORE);
        Dialog warehouse = dialogWith(R.id.gridview);
        warehouse.findViewById(R.id.RB03).performClick();
        GridView cells = (GridView) warehouse.findViewById(R.id.gridview);
        // Every cell whose view reads Hotel move is clicked; each view is built from the adapter
        // without a recycled view.
        for (int i = 0; i < cells.getAdapter().getCount(); i++)
            if (labelled(cells.getAdapter().getView(i, null, cells), "Hotel move") != null)
                cells.performItemClick(null, i, i);
        host.run(1);
        press(dialogWith("Moves the Atlas hotel to a new place."), "Use");
    }

    @Test
    public void storeButtonOpensTheWarehouseWithItsCellsAndACellBeyondTheMoneyIsRefused() throws Exception {
        startPastTutorial();
        tap(STORE);
        Dialog warehouse = dialogWith(R.id.gridview);
        // The stats store's count is the number of owned cells, and each of them shows as Empty.
        int cells = ServiceLocator.getStatsStore().getCount();
        List<String> texts = GameHost.texts(warehouse);
        assertEquals(texts.toString(), cells, texts.stream().filter("Empty"::equals).count());
        assertTrue(texts.toString(), texts.contains("Buy"));

        long before = money();
        // The next cell, at position cells right after the owned ones, costs more than the current
        // money; the click at that position opens its purchase question.
        int price = Warehouse.getCellCost(cells);
        assertTrue(price > before);
        ((GridView) warehouse.findViewById(R.id.gridview)).performItemClick(null, cells, cells);
        host.run(1);
        press(dialogWith("Buy a warehouse cell for $" + price + "?"), "Buy");
        assertNotNull(host.describe(), dialogWith("Not enough money."));
        assertEquals(cells, ServiceLocator.getStatsStore().getCount());
        assertEquals(before, money());
    }

    @Test
    public void energyBarRefillsSpentEnergyForPiastresOnlyWhileTheyLast() throws Exception {
        startPastTutorial("piastres_small");
        SessionInfo player = ServiceLocator.getSessionInfo();
        long max = player.getMaxActionEnergy();
        tap(ENERGY_BAR);
        // A full bar below level 5 only explains itself.
        assertNotNull(host.describe(), dialogWith("Restore energy"));
        closeDialogs();

        // The price comes from the value provider's energyRestorePrice.
        int price = CommonUtils.toInt(ServiceLocator.getValueProvider().getValue("energyRestorePrice"));
        // Refills until the piastres fall below one price, spending three units each round; with
        // 25 piastres and a price of 10 there are two refills, leaving 5.
        while (piastres() >= price) {
            long piastres = piastres();
            assertTrue(player.tryUseActionEnergy(-3));
            tap(ENERGY_BAR);
            press(dialogWith("Refill energy for " + price + "?"), "Refill");
            assertEquals(max, player.getActionEnergy());
            assertEquals(piastres - price, piastres());
            assertTrue(labels().contains(max + "/" + max));
        }
        long piastres = piastres();
        assertTrue(player.tryUseActionEnergy(-3));
        tap(ENERGY_BAR);
        // The final Refill is refused: energy stays three below the maximum, and the piastres are
        // unchanged.
        press(dialogWith("Refill"), "Refill");
        assertNotNull(host.describe(), dialogWith("Not enough money."));
        assertEquals(max - 3, player.getActionEnergy());
        assertEquals(piastres, piastres());
    }

    @Test
    public void aRegionBoughtInTheShopOpensItsLandAndOneBeyondThePiastresStaysShut() throws Exception {
        startPastTutorial("piastres_small");
        GridState regions = ServiceLocator.getGridState();
        // Each region is a map with region_id and money2 keys, where money2 is its price in
        // piastres.
        java.util.HashMap<?, ?> first = (java.util.HashMap<?, ?>) regions.getRegions().get(0);
        int id = (Integer) first.get("region_id");
        int price = (Integer) first.get("money2");
        // A free cell of the region, used to check buildability before and after the purchase.
        TilePoint land = cellOf(id);
        assertFalse(regions.isUnlocked(id));
        assertFalse(ServiceLocator.getSceneHost().isCellBuildable(land.tileX, land.tileY));

        // The region's offer for money waits for a higher level; the one for piastres is taken.
        long money = money(), piastres = piastres();
        int level = ServiceLocator.getSessionInfo().getLevel();
        GridView offers = regionOffers();
        // Offers come two per region: position 0 is for money and 1 is for piastres, so position 3
        // below is the second region's piastre offer.
        offers.performItemClick(null, 0, 0);
        host.run(1);
        assertFalse(regions.isUnlocked(id));
        offers.performItemClick(null, 1, 1);
        host.run(1);
        assertNotNull(host.describe(), dialogWith("New land is open."));
        assertTrue(regions.isUnlocked(id));
        assertTrue(ServiceLocator.getSceneHost().isCellBuildable(land.tileX, land.tileY));
        // (The explorer's award that follows may lift the level, which pays piastres too.)
        piastres += levelUpBonus(level, true) - price;
        assertEquals(piastres, piastres());
        // Money can only rise here, from the award.
        assertTrue(money() >= money);

        // The next region costs more piastres than are left.
        java.util.HashMap<?, ?> second = (java.util.HashMap<?, ?>) regions.getRegions().get(1);
        assertTrue(piastres() < (Integer) second.get("money2"));
        regionOffers().performItemClick(null, 3, 3);
        host.run(1);
        assertFalse(regions.isUnlocked((Integer) second.get("region_id")));
        assertEquals(piastres, piastres());
    }

    @Test
    public void theShopsChristmasHouseIsPlacedFromItsStageWindowAndFinishedOnlyWithItsAngels() throws Exception {
        startPastTutorial();
        ServiceLocator.getSessionInfo().addMoney1(1000);
        // Tab 6, cell 3 opens the Christmas house's stage window.
        Dialog window = offer(6, 3);
        assertTrue(GameHost.texts(window).toString(), GameHost.texts(window).containsAll(
                List.of("Christmas house", "Build the house, then bring the paper angels to finish it.", "[Build]")));
        window.findViewById(R.id.build_but).performClick();
        host.run(1);
        place();
        MultiStageBuilding house = (MultiStageBuilding) ServiceLocator.getSceneHost().getBuildingList().findById("christmas_building");

        // The stage's angels are missing: the window lists them and refuses to finish.
        window = offer(6, 3);
        assertTrue(GameHost.texts(window).toString(), GameHost.texts(window).containsAll(List.of("Paper angel", "0/50")));
        window.findViewById(R.id.build_but).performClick();
        host.run(1);
        assertNotNull(host.describe(), dialogWith("Not enough resources."));
        // The stage stays at 0 while angels are missing.
        assertEquals(0, house.getCurrentStage());

        ResourceManager resources = ServiceLocator.getSessionInfo().getResources();
        // Exactly the 50 the stage asks for; all of them are used up.
        resources.addResource("xmas_paper_angel", 50);
        window = offer(6, 3);
        assertTrue(GameHost.texts(window).toString(), GameHost.texts(window).contains("Collected"));
        window.findViewById(R.id.build_but).performClick();
        host.run(1);
        // Bringing the angels finishes the house, taking the current stage to getStageCount.
        assertEquals(house.getStageCount(), house.getCurrentStage());
        assertEquals(0, resources.getCount("xmas_paper_angel"));
    }

    /** Build button, the regions tab: its grid of offers (two per region, for money and for piastres). */
    private GridView regionOffers() throws Exception {
        closeDialogs();
        tapMenu(BUILD);
        Dialog shop = dialogWith(R.id.gridview);
        // RB05 is the regions tab, index 4 in the array that offer uses.
        shop.findViewById(R.id.RB05).performClick();
        return (GridView) shop.findViewById(R.id.gridview);
    }

    /** A cell of the region. */
    private static TilePoint cellOf(int region) {
        GridState regions = ServiceLocator.getGridState();
        // Scans the grid column by column for the first cell of the region with no object on it.
        for (int x = 0; x < regions.getWidth(); x++)
            for (int y = 0; y < regions.getHeight(); y++)
                if (regions.getCell(x, y) == region && ServiceLocator.getSceneHost().getObjectAt(x, y) == null)
                    return new TilePoint(x, y);
        throw new AssertionError("no cell of region " + region);
    }

    private static int count(String id) {
        // Counts every map building with this id, so several stands of the same kind all count.
        int n = 0;
        for (MapBuilding building : ServiceLocator.getSceneHost().getBuildingList().getItems())
            if (building.getId().equals(id))
                n++;
        return n;
    }
}
