/*
 * Plays the island's economy through the same taps and windows a player uses: the water chest, the
 * idol, warehouse scrolls and charms, shop packs, the town hall, the trader, tourists, blueprints,
 * the workshop, the wonder girl, the world wonder and the chest event. Each test starts from a
 * finished tutorial through start. Many set up a later island by reloading a building from its own
 * save map with a few keys changed. They then drive the game by dragging the map, tapping sprites
 * and badges, and clicking views in the dialog that GameHost lists last, which is taken as the one
 * on top. Every test ends in stop, whatever its outcome.
 */
package com.garsanex.android.islandcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.islandcn.building.Badge;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.building.WonderGirlNpc;
import com.garsanex.android.islandcn.buildings.CraftBuilding;
import com.garsanex.android.islandcn.buildings.Idol;
import com.garsanex.android.islandcn.buildings.Trader;
import com.garsanex.android.islandcn.buildings.WorldWonderBuilding;
import com.garsanex.android.islandcn.r.FriendList;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A 480 by 320 landscape screen at mdpi; the drag in tap is built around its middle, (240, 160).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The game's own clock (TimeManager reads System.currentTimeMillis) follows Robolectric's clock.
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = {"com.garsanex"})
public class EconomyJobsTest {
    /**
     * Starts a new island and takes it past the tutorial, step by step as the player's actions do
     * (until then only the tutorial's buildings take taps), and closes the tutorial's last window.
     */
    private static GameHost start() throws Exception {
        GameHost host = GameHost.start();
        host.run(3);
        // Steps are advanced directly until isCompleted turns true, so a tutorial that never
        // completes would keep this loop running.
        while (!Tutorial.getInstance().isCompleted())
            Tutorial.getInstance().nextTutorialStep();
        host.run(1);
        // Only dialogs that have a btn_ok are clicked; any others stay open.
        for (Dialog dialog : host.dialogs())
            if (dialog.findViewById(R.id.btn_ok) != null)
                click(dialog, R.id.btn_ok);
        host.run(1);
        return host;
    }

    /** Closes what is open (the windows keep static "open" flags) and stops the game. */
    private static void stop(GameHost host) {
        for (Dialog dialog : host.dialogs())
            dialog.dismiss();
        host.run(1);
        host.stop();
    }

    private static Building building(String id) {
        return ServiceLocator.getSceneHost().getBuildingList().findById(id);
    }

    /** Brings the building back from its saved state with some keys changed, as a later saved island would. */
    private static void reload(GameHost host, Building building, Object... keysAndValues) {
        // Round-trips the building through its own save map so that only the given keys differ;
        // the varargs must come as string key and value pairs, and an odd count fails at
        // keysAndValues[i + 1].
        HashMap<String, Object> saved = building.toSaveMap();
        for (int i = 0; i < keysAndValues.length; i += 2)
            saved.put((String) keysAndValues[i], keysAndValues[i + 1]);
        building.loadFromMap(saved);
        host.run(1);
    }

    /** The badge over the building (the boat is a badge too). */
    private static Badge badge(GameHost host, Building building) {
        // Centres come from GameHost.center for both the building's main sprite and each Badge, so
        // the distances are in the same coordinates.
        float[] at = GameHost.center(building.getMainSprite());
        Badge found = null;
        double best = Double.MAX_VALUE;
        for (Badge badge : host.find(Badge.class)) {
            float[] b = GameHost.center(badge);
            double d = Math.hypot(b[0] - at[0], b[1] - at[1]);
            // Only exact Badge instances count, not subclasses; the nearest one wins, and it must
            // lie within 100 units, or the assertion fails with host.describe() as its message.
            if (badge.getClass() == Badge.class && d < best) {
                found = badge;
                best = d;
            }
        }
        assertTrue(host.describe(), found != null && best < 100);
        return found;
    }

    /** Drags the map so that the node is in the middle of the screen, as a finger would, then taps it. */
    private static void tap(GameHost host, org.cocos2d.g.g node) {
        // The finger goes down at (240, 160) in node terms and each MOVE adds a fifth of the
        // node's offset from that point. For a node at (100, 200) the x steps are 268, 296, 324,
        // 352 and 380, which pulls the node to the middle.
        float[] at = GameHost.center(node);
        // h is read once before the drag, and every vertical touch position is written as h minus
        // a value.
        float h = org.cocos2d.g.c.g().h().b;
        View view = org.cocos2d.g.c.g().d();
        // All events share the down time of the one gesture; before each MOVE, a tenth of a second
        // of game time passes.
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 240, h - 160, 0));
        for (int i = 1; i <= 5; i++) {
            host.run(0.1);
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, 240 + (240 - at[0]) * i / 5, h - (160 + (160 - at[1]) * i / 5), 0));
        }
        // The UP point equals the last MOVE point: 480 - at[0] is 240 + (240 - at[0]), and 320 -
        // at[1] is the same for y, so a node at (100, 200) ends at x 380 and y h - 120.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, 480 - at[0], h - (320 - at[1]), 0));
        host.run(1);
        // The centre is read again after the drag, because the map has moved, and the tap lands
        // there.
        at = GameHost.center(node);
        host.tap(at[0], at[1]);
        host.run(1);
    }

    /**
     * Waits for a tourist's badge and taps him; one that walks off while the map is dragged to him
     * is passed over for the next.
     */
    private static void tapTourist(GameHost host) {
        // At most five tries, ending as soon as any dialog is open; each waits with runUntil's
        // limit of 600 for a tourist sprite, then drags to the sprite's parent and taps it.
        for (int tries = 0; tries < 5 && host.dialogs().isEmpty(); tries++) {
            assertTrue(host.describe(), host.runUntil(() -> !host.sprites("tourist").isEmpty(), 600));
            tap(host, host.sprites("tourist").get(0).getParent());
        }
    }

    /** The dialog on top. */
    private static Dialog dialog(GameHost host) {
        // The last dialog in GameHost's list is taken; if none is open, the assertion fails with
        // the scene description.
        List<Dialog> dialogs = host.dialogs();
        assertFalse(host.describe(), dialogs.isEmpty());
        return dialogs.get(dialogs.size() - 1);
    }

    /** Presses the first button of the game's alert on top. */
    private static void confirm(GameHost host) {
        // but_first is pressed, and one run step lets its action take effect.
        click(dialog(host), R.id.but_first);
        host.run(1);
    }

    private static void click(Dialog dialog, int id) {
        // findViewById gives null for an id the dialog lacks, so a wrong id fails here with a
        // NullPointerException.
        dialog.findViewById(id).performClick();
    }

    /** The chests floating on the water: sprites at the chest's place on the first part's map. */
    private static List<org.cocos2d.g.j> chests(GameHost host) {
        List<org.cocos2d.g.j> out = new java.util.ArrayList<org.cocos2d.g.j>();
        // Only sprites under a GridLayer at exactly (550, 740) are counted; a sprite anywhere else
        // is left out.
        for (org.cocos2d.g.j sprite : host.find(org.cocos2d.g.j.class))
            if (sprite.getParent() instanceof GridLayer && sprite.getPosition().a == 550 && sprite.getPosition().b == 740)
                out.add(sprite);
        return out;
    }

    @Test
    public void tappingAFloatingWaterChestGivesItsBonus() throws Exception {
        GameHost host = start();
        try {
            // 305 seconds of game time go by before exactly one chest is expected on the water.
            host.run(305);
            List<org.cocos2d.g.j> chests = chests(host);
            assertEquals(1, chests.size());
            long money = ServiceLocator.getCounterSource().getAmount();
            long piastres = ServiceLocator.getSessionInfo().getMoney2();
            // The expected coin bonus is a fifth of getAmount(2), truncated by the int cast: an
            // amount of 1234 gives 246.
            int bonus = (int) (ServiceLocator.getCounterSource().getAmount(2) * 0.2);

            tap(host, chests.get(0));
            List<String> texts = GameHost.texts(dialog(host));
            assertTrue(texts.toString(), texts.contains("Chest bonus"));
            // The chest gives either coins or a piastre. If piastres are unchanged the coin branch
            // applies, and the dialog must show the number; otherwise exactly one piastre was
            // added.
            if (ServiceLocator.getSessionInfo().getMoney2() == piastres) {
                assertEquals(money + bonus, ServiceLocator.getCounterSource().getAmount());
                assertTrue(texts.toString(), texts.contains(String.valueOf(bonus)));
            } else {
                assertEquals(piastres + 1, ServiceLocator.getSessionInfo().getMoney2());
            }
            // Two more seconds, and the taken chest is gone from the water.
            host.run(2);
            assertTrue(chests(host).isEmpty());
        } finally {
            stop(host);
        }
    }

    @Test
    public void idolBadgeOpensTheDonationAndADonationSpendsCoins() throws Exception {
        GameHost host = start();
        try {
            // A later island: the trader came (the idol works) and the idol's quest unlocked it.
            Idol idol = (Idol) building("idol");
            reload(host, idol, "isActivated", true, "mIsUnlocked", true);
            // Fewer than 10000 coins: the idol only says so.
            tap(host, badge(host, idol));
            assertTrue(GameHost.texts(dialog(host)).contains(host.activity.getString(R.string.idolDisabledDesc)));
            dialog(host).dismiss();

            // 12000 more coins lift the player past the 10000 minimum.
            ServiceLocator.getSessionInfo().addMoney1(12000);
            long money = ServiceLocator.getSessionInfo().getMoney1();
            tap(host, badge(host, idol));
            Dialog donate = dialog(host);
            // The donation starts at 10000; inc_1 raises it to 11000 and dec_1 takes it back, so
            // 10000 is given.
            assertTrue(GameHost.texts(donate).contains("10000"));
            click(donate, R.id.inc_1);
            assertTrue(GameHost.texts(donate).contains("11000"));
            click(donate, R.id.dec_1);
            click(donate, R.id.btn_ok);
            host.run(3);
            // The idol's reward (bonus_idol): 100 to 300 coins or a piastre.
            long left = ServiceLocator.getSessionInfo().getMoney1();
            // Coins fall by exactly 10000 before the reward. The range allows up to 300 back, and
            // a piastre reward leaves them at exactly money - 10000.
            assertTrue(String.valueOf(left), left >= money - 10000 && left <= money - 10000 + 300);
            assertEquals(1, idol.getUseCount());
            // The first donation brings Albert with his quest.
            assertTrue(ServiceLocator.getFriendList().isQuestActive("quest_albert"));

            // The badge went with the first donation: a tap on the idol itself takes the next,
            // once its animation (2.6 s by the wall clock) is over.
            ServiceLocator.getSessionInfo().addMoney1(20000);
            // 2700 ms of real sleep leaves 100 ms over the animation's 2.6 s.
            Thread.sleep(2700);
            host.run(1);
            // Every dialog the first donation left open is closed first, so the next dialog found
            // is the donation window.
            for (Dialog dialog : host.dialogs())
                dialog.dismiss();
            tap(host, idol.getMainSprite());
            click(dialog(host), R.id.btn_ok);
            host.run(3);
            // The second donation, started from the idol itself, brings the use count to 2.
            assertEquals(2, idol.getUseCount());
        } finally {
            stop(host);
        }
    }

    /** Opens the warehouse on a tab (a radio button) and taps the item whose cell shows the text. */
    private static void useWarehouseItem(GameHost host, int tab, String text) throws Exception {
        // A fixed screen tap opens the warehouse, and the tab id is clicked like a radio button.
        host.tapButton(218, 19);
        Dialog store = dialog(host);
        click(store, tab);
        android.widget.GridView grid = (android.widget.GridView) store.findViewById(R.id.gridview);
        // Each cell is built afresh through the adapter with no recycled view, and its texts are
        // searched; the first cell that holds the text is clicked, with its index given as both
        // position and id.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (texts(cell).contains(text)) {
                grid.performItemClick(cell, i, i);
                host.run(1);
                return;
            }
        }
        throw new AssertionError(text + " not in the warehouse");
    }

    private static List<String> texts(View view) {
        List<String> out = new java.util.ArrayList<String>();
        // Depth first: a view's own text comes before its children's texts, so a cell's first
        // entry is its first text view.
        if (view instanceof android.widget.TextView)
            out.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Opens the shop's packs tab and buys the packs whose cells show the texts, then closes the shop. */
    private static void buyInShop(GameHost host, String... names) throws Exception {
        host.tapButton(19, 19);
        Dialog shop = dialog(host);
        click(shop, R.id.RB08);
        android.widget.GridView grid = (android.widget.GridView) shop.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Only a cell's first text is matched, so names that hold a line break, such as
            // Demolition\nscroll, must be given with it; each matching cell is clicked once.
            if (java.util.Arrays.asList(names).contains(texts(grid.getAdapter().getView(i, null, grid)).get(0))) {
                grid.performItemClick(null, i, i);
                host.run(1);
            }
        }
        // Every dialog the purchases opened, whether a confirmation or a refusal, is closed, and
        // the shop is then closed by its own button.
        for (Dialog dialog : host.dialogs())
            if (dialog != shop)
                dialog.dismiss();
        click(shop, R.id.but_close);
        host.run(1);
    }

    /** Uses the scroll from the warehouse, picks the building and confirms the choice. */
    private static void useScrollOn(GameHost host, String scroll, Building building) throws Exception {
        // Takes the scroll from tab RB03 and confirms its first alert, then taps the building and
        // the fixed point (360, 40); the time scroll test shows that this last tap applies the
        // choice.
        useWarehouseItem(host, R.id.RB03, scroll);
        confirm(host);
        tap(host, building.getMainSprite());
        host.tap(360, 40);
        host.run(1);
    }

    @Test
    public void aTimeScrollFromTheWarehouseFinishesTheChosenBuildingsConstruction() throws Exception {
        GameHost host = start();
        try {
            // A house whose construction (120 s) has just begun.
            Building house = ((CityMap) ServiceLocator.getSceneHost()).createBuildingAt("house_big", 36, 58);
            house.setState(1);
            host.run(1);
            ResourceManager resources = ServiceLocator.getSessionInfo().getResources();
            // A new island's warehouse already holds one Time scroll.
            assertEquals(1, resources.getCount("roll_time_1"));

            useWarehouseItem(host, R.id.RB03, "Time scroll");
            assertTrue(GameHost.texts(dialog(host)).contains(host.activity.getString(R.string.res_roll_time_1_desc)));
            confirm(host);
            tap(host, house.getMainSprite());
            // Tapping the house only picks it: the state stays 1 until the tap at (360, 40).
            assertEquals(1, house.getState());
            host.tap(360, 40);
            host.run(1);
            // The construction is finished at once (state 3), and the scroll is used up.
            assertEquals(3, house.getState());
            assertEquals(0, resources.getCount("roll_time_1"));
        } finally {
            stop(host);
        }
    }

    @Test
    public void anEnergyScrollIsRefusedAtFullEnergyAndRefillsSpentEnergy() throws Exception {
        GameHost host = start();
        try {
            SessionInfo player = ServiceLocator.getSessionInfo();
            ResourceManager resources = player.getResources();
            useWarehouseItem(host, R.id.RB03, "Energy scroll");
            // At full energy the scroll is refused with cant_restore_energy_text and stays in the
            // warehouse.
            confirm(host);
            assertTrue(GameHost.texts(dialog(host)).contains(host.activity.getString(R.string.cant_restore_energy_text)));
            assertEquals(1, resources.getCount("roll_energy_20"));
            for (Dialog dialog : host.dialogs())
                dialog.dismiss();

            // Five spends of 1 (a negative amount spends) make room, and the refill then brings
            // energy back to the maximum and uses up the scroll.
            for (int i = 0; i < 5; i++)
                assertTrue(player.tryUseActionEnergy(-1));
            useWarehouseItem(host, R.id.RB03, "Energy scroll");
            confirm(host);
            assertEquals(player.getMaxActionEnergy(), player.getActionEnergy());
            assertEquals(0, resources.getCount("roll_energy_20"));
        } finally {
            stop(host);
        }
    }

    @Test
    public void aProfitScrollRaisesTheChosenBuildingsIncomeByHalf() throws Exception {
        GameHost host = start();
        try {
            Building cafe = ((CityMap) ServiceLocator.getSceneHost()).createBuildingAt("cafe", 36, 58);
            cafe.setState(3);
            host.run(1);
            int profit = cafe.getProfit();

            useScrollOn(host, "Profit scroll", cafe);
            assertEquals(0, ServiceLocator.getSessionInfo().getResources().getCount("roll_profit_1"));
            // Integer arithmetic: a profit of 25 becomes 37.
            assertEquals(profit * 3 / 2, cafe.getProfit());
        } finally {
            stop(host);
        }
    }

    @Test
    public void scrollsBoughtInTheShopRepairDemolishSellAndUpgradeTheChosenBuildings() throws Exception {
        GameHost host = start();
        try {
            SessionInfo player = ServiceLocator.getSessionInfo();
            ResourceManager resources = player.getResources();
            CityMap map = (CityMap) ServiceLocator.getSceneHost();
            Building broken = map.createBuildingAt("hotdog", 36, 58);
            // The first stand is reloaded with state 2, the broken one; the other three are set to
            // state 3 as working buildings.
            reload(host, broken, "state", 2);
            Building house = map.createBuildingAt("house_small", 39, 58);
            Building hotdog = map.createBuildingAt("hotdog", 36, 65);
            Building cafe = map.createBuildingAt("cafe", 39, 65);
            house.setState(3);
            hotdog.setState(3);
            cafe.setState(3);
            // Four scrolls at 3 piastres each; a fifth is not sold on 12 piastres.
            player.addMoney2(12 - player.getMoney2());
            buyInShop(host, "Repair scroll", "Demolition\nscroll", "Sale scroll", "Upgrade scroll", "Collection\nscroll");
            assertEquals(0, player.getMoney2());
            // The Collection scroll, listed last, could not be paid for, so none is held.
            assertEquals(0, resources.getCount("roll_collect_1"));

            useScrollOn(host, "Repair scroll", broken);
            // Repair leaves the stand in state 7.
            assertEquals(7, broken.getState());
            useScrollOn(host, "Demolition scroll", house);
            // Ten seconds pass before the house is looked for, so the demolition has time to
            // finish.
            host.run(10);
            assertFalse(map.getBuildingList().getItems().contains(house));
            long money = player.getMoney1();
            useScrollOn(host, "Sale scroll", hotdog);
            assertFalse(map.getBuildingList().getItems().contains(hotdog));
            // The sale pays 25 coins and takes the stand off the map.
            assertEquals(money + 25, player.getMoney1());
            useScrollOn(host, "Upgrade scroll", cafe);
            // The upgrade moves the cafe from state 3 to 4.
            assertEquals(4, cafe.getState());
            // Each of the four scrolls that were bought is used up.
            for (String roll : new String[] {"roll_repair_1", "roll_destroy_1", "roll_sell_1", "roll_upgrade_1"})
                assertEquals(roll, 0, resources.getCount(roll));
        } finally {
            stop(host);
        }
    }

    @Test
    public void collectionWarehouseAndEconomyScrollsActAtOnce() throws Exception {
        GameHost host = start();
        try {
            SessionInfo player = ServiceLocator.getSessionInfo();
            ResourceManager resources = player.getResources();
            player.addMoney2(6);
            buyInShop(host, "Collection\nscroll", "Warehouse\nscroll");

            // With no income waiting the collection scroll is kept; a working cafe's is collected.
            useWarehouseItem(host, R.id.RB03, "Collection scroll");
            confirm(host);
            // With no income waiting, the Collection scroll is kept.
            assertEquals(1, resources.getCount("roll_collect_1"));
            Building cafe = ((CityMap) ServiceLocator.getSceneHost()).createBuildingAt("cafe", 36, 58);
            cafe.setState(3);
            // 150 seconds of work let the cafe's income build up.
            host.run(150);
            long money = player.getMoney1();
            int income = cafe.getAccumulatedProfit();
            useWarehouseItem(host, R.id.RB03, "Collection scroll");
            confirm(host);
            assertTrue(income > 0);
            // All of the accumulated income goes to the coins, and the scroll is spent.
            assertEquals(money + income, player.getMoney1());
            assertEquals(0, resources.getCount("roll_collect_1"));

            int cells = ServiceLocator.getStatsStore().getCount();
            useWarehouseItem(host, R.id.RB03, "Warehouse scroll");
            confirm(host);
            // The Warehouse scroll adds exactly one to the stats store's count.
            assertEquals(cells + 1, ServiceLocator.getStatsStore().getCount());

            useWarehouseItem(host, R.id.RB03, "Economy scroll");
            confirm(host);
            // The Economy scroll shows its 10% message and is used up.
            assertTrue(GameHost.texts(dialog(host)).contains("Costs are lower by 10%."));
            assertEquals(0, resources.getCount("roll_economy_1"));
        } finally {
            stop(host);
        }
    }

    @Test
    public void theTownHallHiresABuilderWhoseBuffRunsForItsTimeAndEnds() throws Exception {
        GameHost host = start();
        try {
            BuffManager buffs = ServiceLocator.getSessionInfo().getBuffs();
            // The town hall's window has a row for each kind of specialist; the builders' opens their choice.
            tap(host, building("admin").getMainSprite());
            android.view.ViewGroup hall = (android.view.ViewGroup) dialog(host).findViewById(R.id.infoLayout);
            // Every row whose item_value reads Builder is clicked; rows without that view are
            // skipped.
            for (int i = 0; i < hall.getChildCount(); i++) {
                View value = hall.getChildAt(i).findViewById(R.id.item_value);
                if (value != null && ((android.widget.TextView) value).getText().toString().equals("Builder"))
                    hall.getChildAt(i).performClick();
            }
            host.run(1);
            Dialog window = dialog(host);
            assertTrue(GameHost.texts(window).contains("Master builder"));
            android.view.ViewGroup rows = (android.view.ViewGroup) window.findViewById(R.id.itemsLayout);
            long money = ServiceLocator.getSessionInfo().getMoney1();
            // The first row's button picks the first offer, which costs 50 coins.
            rows.getChildAt(0).findViewById(R.id.buttonLayout).performClick();
            host.run(1);
            assertTrue(GameHost.texts(dialog(host)).contains("Hire for $50"));
            confirm(host);
            assertEquals(money - 50, ServiceLocator.getSessionInfo().getMoney1());
            assertTrue(buffs.getActiveBuffs().containsKey("builder_1"));
            // The window that is still open now counts the hour down.
            assertTrue(GameHost.texts(window).contains("Left: 1:00:00"));

            // 3605 seconds: the hour with five to spare, after which no buff is active.
            host.run(3605);
            assertTrue(buffs.getActiveBuffs().isEmpty());
        } finally {
            stop(host);
        }
    }

    @Test
    public void theTradersShopSellsGlassForWoodAndTheMissingWoodForPiastres() throws Exception {
        GameHost host = start();
        try {
            // A later island: the trader's quests repaired him, and their last action brought him in.
            Trader trader = (Trader) building("trader");
            // State 3 and activate() give the repaired, working trader.
            reload(host, trader, "state", 3);
            trader.activate();
            ResourceManager resources = ServiceLocator.getSessionInfo().getResources();
            // Three logs are exactly what the glass costs, so all three are spent.
            resources.addResource("wood", 3);

            tap(host, trader.getMainSprite());
            Dialog window = dialog(host);
            android.widget.GridView shop = (android.widget.GridView) window.findViewById(R.id.shop_dealer_gridView);
            // The grid's first two children are read as laid out: Glass first, then Stone.
            assertTrue(texts(shop.getChildAt(0)).contains("Glass"));
            shop.getChildAt(0).findViewById(R.id.button1).performClick();
            host.run(1);
            assertEquals(1, resources.getCount("glass"));
            assertEquals(0, resources.getCount("wood"));
            assertTrue(GameHost.texts(dialog(host)).contains(host.activity.getString(R.string.scrollBoughtText)));
            dialog(host).dismiss();
            host.run(1);

            // No wood left for the stone: the trader sells the two missing logs for their piastres.
            ServiceLocator.getSessionInfo().addMoney2(5);
            long piastres = ServiceLocator.getSessionInfo().getMoney2();
            assertTrue(texts(shop.getChildAt(1)).contains("Stone"));
            shop.getChildAt(1).findViewById(R.id.button1).performClick();
            host.run(1);
            Dialog offer = dialog(host);
            assertTrue(GameHost.texts(offer).contains("[" + host.activity.getString(R.string.traderPayAndGet) + "]"));
            click(offer, R.id.button_buy);
            host.run(1);
            assertEquals(1, resources.getCount("stone"));
            // Piastres fall by twice GameData's wood price, for the two missing logs, and the
            // stone is added.
            assertEquals(piastres - 2 * GameData.getPrice("wood"), ServiceLocator.getSessionInfo().getMoney2());
        } finally {
            stop(host);
        }
    }

    @Test
    public void aTouristsDealPaysCoinsAndExperienceForShowingHimTheIsland() throws Exception {
        GameHost host = start();
        try {
            // Tourists come every couple of minutes; the badge over one's head is tapped.
            SessionInfo player = ServiceLocator.getSessionInfo();
            long money = player.getMoney1();
            long exp = player.getExp();
            tapTourist(host);
            Dialog deal = dialog(host);
            assertTrue(GameHost.texts(deal).contains("Tourist"));
            // Coins and experience are read as plain numbers from the deal window; both must be
            // positive, and once the deal is accepted both are added in full and no window stays
            // open.
            int coins = Integer.parseInt(((android.widget.TextView) deal.findViewById(R.id.text_money1)).getText().toString());
            int xp = Integer.parseInt(((android.widget.TextView) deal.findViewById(R.id.text_xp)).getText().toString());
            assertTrue(coins > 0 && xp > 0);

            click(deal, R.id.but_first);
            host.run(1);
            assertEquals(money + coins, player.getMoney1());
            assertEquals(exp + xp, player.getExp());
            assertTrue(host.dialogs().isEmpty());
        } finally {
            stop(host);
        }
    }

    @Test
    public void afterADeclineAndADealTheNextTouristsComeToo() throws Exception {
        GameHost host = start();
        try {
            // The first is turned away, the second and the third take their deals.
            for (int n = 0; n < 3; n++) {
                long money = ServiceLocator.getSessionInfo().getMoney1();
                tapTourist(host);
                // but_second declines the first tourist, and but_first accepts the next two.
                click(dialog(host), n == 0 ? R.id.but_second : R.id.but_first);
                host.run(1);
                // Money stays the same only on the decline.
                assertEquals(n == 0, ServiceLocator.getSessionInfo().getMoney1() == money);
            }
        } finally {
            stop(host);
        }
    }

    @Test
    public void aBlueprintPartInTheWarehouseOpensItsBlueprintWhoseMissingPartsCanBeBought() throws Exception {
        GameHost host = start();
        try {
            // A part the trader sold.
            BlueprintManager blueprints = ServiceLocator.getSessionInfo().getBlueprintParts();
            blueprints.addItem("base", 3, 1);
            useWarehouseItem(host, R.id.RB04, "base");
            Dialog window = dialog(host);
            List<String> texts = GameHost.texts(window);
            // After addItem the window shows the part held as x1 and offers all the rest for 3
            // piastres.
            assertTrue(texts.toString(), texts.contains("Blueprint: Base blueprint") && texts.contains("x1"));
            assertTrue(texts.toString(), texts.contains(host.activity.getString(R.string.buyAllBy) + " 3"));

            ServiceLocator.getSessionInfo().addMoney2(5);
            long piastres = ServiceLocator.getSessionInfo().getMoney2();
            // Button01 asks to buy the missing parts; confirming takes the 3 piastres and leaves
            // four unique parts.
            click(window, R.id.Button01);
            host.run(1);
            confirm(host);
            assertEquals(piastres - 3, ServiceLocator.getSessionInfo().getMoney2());
            assertEquals(4, blueprints.getUniqueCount("base"));
            // With every part held, the blueprint's button shows the building it makes.
            click(dialog(host), R.id.Button02);
            host.run(1);
            assertTrue(GameHost.texts(dialog(host)).contains(host.activity.getString(R.string.house_big)));
        } finally {
            stop(host);
        }
    }

    @Test
    public void theWorkshopCraftsAProfitCharmFromWoodAndCoinsThatIsTakenWhenReady() throws Exception {
        GameHost host = start();
        try {
            // A later island with the workshop built and running (Albert's quests).
            CraftBuilding workshop = (CraftBuilding) ((CityMap) ServiceLocator.getSceneHost()).createBuildingAt("craft_building", 36, 65);
            reload(host, workshop, "state", 3, "isActivated", true);
            ResourceManager resources = ServiceLocator.getSessionInfo().getResources();
            resources.addResource("wood", 2);
            long money = ServiceLocator.getSessionInfo().getMoney1();

            // The workshop's badge opens its window, and btn_ok leads on to the recipes.
            tap(host, badge(host, workshop));
            Dialog window = dialog(host);
            click(window, R.id.btn_ok);
            host.run(1);
            Dialog recipes = dialog(host);
            List<String> texts = GameHost.texts(recipes);
            // The recipe shows the Profit charm, the wood held as 2/2 and the 100-coin price;
            // starting it takes both logs and the coins and puts one charm in progress.
            assertTrue(texts.toString(), texts.contains("Profit charm") && texts.contains("2/2") && texts.contains("100"));
            click(recipes, R.id.btn_ok);
            host.run(1);
            assertEquals(0, resources.getCount("wood"));
            assertEquals(money - 100, ServiceLocator.getSessionInfo().getMoney1());
            assertEquals(1, workshop.getEnchantList().size());
            // Both windows are closed by their own buttons, the recipes first.
            click(recipes, R.id.button_close);
            click(window, R.id.button_close);
            host.run(1);

            // The charm takes a minute; then the workshop's badge says it is done.
            host.run(61);
            // After 61 seconds nothing is in progress; the badge then offers the take action, and
            // the relativeLayout2 click moves the charm into the resources.
            assertTrue(workshop.getEnchantList().isEmpty());
            tap(host, badge(host, workshop));
            window = dialog(host);
            assertTrue(GameHost.texts(window).contains(host.activity.getString(R.string.soc_action_take)));
            click(window, R.id.relativeLayout2);
            host.run(1);
            assertEquals(1, resources.getCount("enchant_profit_1"));
            assertTrue(GameHost.texts(dialog(host)).contains(host.activity.getString(R.string.craft_completed_title)));

            // The badge went with the charm: a tap on the workshop itself starts the next craft.
            for (Dialog dialog : host.dialogs())
                dialog.dismiss();
            // Two fresh logs for a second craft, started from the main sprite through the same two
            // btn_ok presses.
            resources.addResource("wood", 2);
            tap(host, workshop.getMainSprite());
            click(dialog(host), R.id.btn_ok);
            host.run(1);
            click(dialog(host), R.id.btn_ok);
            host.run(1);
            assertEquals(1, workshop.getEnchantList().size());
        } finally {
            stop(host);
        }
    }

    @Test
    public void albertsQuestsLeadFromTheFirstDonationToAWorkingWorkshop() throws Exception {
        GameHost host = start();
        try {
            FriendList quests = ServiceLocator.getFriendList();
            Idol idol = (Idol) building("idol");
            reload(host, idol, "isActivated", true, "mIsUnlocked", true);
            // 20000 coins cover the 10000 donation and leave enough for Albert's 5000.
            ServiceLocator.getSessionInfo().addMoney1(20000);
            tap(host, badge(host, idol));
            click(dialog(host), R.id.btn_ok);
            host.run(4);
            // Albert came, and 5000 coins finish his quest at once; he then asks for a workshop.
            assertTrue(quests.isQuestFinished("quest_albert"));
            assertTrue(quests.isQuestActive("quest_craft_building"));

            // A workshop is built (construction 300 s); it works once its quest is done.
            CraftBuilding workshop = (CraftBuilding) ((CityMap) ServiceLocator.getSceneHost()).createBuildingAt("craft_building", 36, 65);
            workshop.setState(1);
            // 310 seconds pass the 300 s construction with 10 to spare.
            host.run(310);
            assertTrue(quests.isQuestFinished("quest_craft_building"));
            assertTrue(workshop.isBuilt());
        } finally {
            stop(host);
        }
    }

    @Test
    public void aProfitCharmFromTheWarehouseEnchantsTheChosenBuildingFromLevelFive() throws Exception {
        GameHost host = start();
        try {
            Building hotdog = ((CityMap) ServiceLocator.getSceneHost()).createBuildingAt("hotdog", 36, 58);
            hotdog.setState(3);
            ResourceManager resources = ServiceLocator.getSessionInfo().getResources();
            resources.addResource("enchant_profit_1", 1);
            int profit = hotdog.getProfit();

            // Below level 5 the charm is refused and kept.
            useWarehouseItem(host, R.id.RB03, "Profit charm");
            assertTrue(GameHost.texts(dialog(host)).contains("Profit charm"));
            click(dialog(host), R.id.but_first);
            host.run(1);
            // Below level 5 the charm is refused with the level restriction alert and stays held.
            assertTrue(GameHost.texts(dialog(host)).contains(host.activity.getString(R.string.enchant_level_restriction_short_alert)));
            assertEquals(1, resources.getCount("enchant_profit_1"));
            for (Dialog dialog : host.dialogs())
                dialog.dismiss();

            SessionInfo player = ServiceLocator.getSessionInfo();
            // Adds just enough experience to reach level 5's total; the level-up windows are then
            // closed.
            player.addExp(player.getExpForLevel(5) - player.getExp());
            host.run(1);
            for (Dialog dialog : host.dialogs())
                dialog.dismiss();
            host.run(1);
            useWarehouseItem(host, R.id.RB03, "Profit charm");
            click(dialog(host), R.id.but_first);
            host.run(1);
            tap(host, hotdog.getMainSprite());
            // The fixed tap after the stand is picked applies the charm.
            host.tap(360, 40);
            host.run(1);
            assertEquals(0, resources.getCount("enchant_profit_1"));
            assertEquals("enchant_profit_1", hotdog.getSlots().getName(0));
            // The charm sits in slot 0 and raises profit by a tenth, truncated: 25 becomes 27.
            assertEquals(profit * 11 / 10, hotdog.getProfit());
        } finally {
            stop(host);
        }
    }

    @Test
    public void aFreeEnchantSlotInTheBuildingsWindowTakesTheCharmChosenForIt() throws Exception {
        GameHost host = start();
        try {
            Building hotdog = ((CityMap) ServiceLocator.getSceneHost()).createBuildingAt("hotdog", 36, 58);
            hotdog.setState(3);
            ResourceManager resources = ServiceLocator.getSessionInfo().getResources();
            resources.addResource("enchant_profit_1", 1);
            int profit = hotdog.getProfit();

            // The stand's window shows its free slot; the slot offers the player's charms.
            tap(host, hotdog.getMainSprite());
            Dialog window = dialog(host);
            ((android.view.ViewGroup) window.findViewById(R.id.enchantCellLayout)).getChildAt(0).performClick();
            host.run(1);
            ((android.widget.GridView) dialog(host).findViewById(R.id.gridview)).performItemClick(null, 0, 0);
            host.run(1);
            assertTrue(GameHost.texts(dialog(host)).contains("Profit charm"));
            confirm(host);
            assertEquals("enchant_profit_1", hotdog.getSlots().getName(0));
            assertEquals(0, resources.getCount("enchant_profit_1"));
            assertEquals(profit * 11 / 10, hotdog.getProfit());
            // The stand's window, still open, now shows the charm's name in brackets.
            assertTrue(GameHost.texts(window).contains("[Profit charm]"));
        } finally {
            stop(host);
        }
    }

    @Test
    public void afterTheTutorialTheWonderGirlComesWithHerQuestsTowardsTheWorldWonder() throws Exception {
        // The tutorial is played on the first run; she is there when the game is next opened.
        start().stop();
        GameHost host = GameHost.start();
        try {
            host.run(3);
            // She must be on the island on this second opening; tapping her shows her first
            // quest's title.
            WonderGirlNpc girl = ServiceLocator.getSceneHost().getWonderGirl();
            assertTrue(girl != null);
            tap(host, girl.getMainSprite());
            List<String> texts = GameHost.texts(dialog(host));
            assertTrue(texts.toString(), texts.contains("A new home"));
            dialog(host).dismiss();

            // Her first task is a small house; built, it brings her next one.
            FriendList quests = ServiceLocator.getFriendList();
            Building house = ((CityMap) ServiceLocator.getSceneHost()).createBuildingAt("house_small", 36, 58);
            house.setState(1);
            // 25 seconds let the small house finish, which completes her first quest and starts
            // the second.
            host.run(25);
            assertTrue(quests.isQuestFinished("quest_between_tutor_and_7lvl_1"));
            assertTrue(quests.isQuestActive("quest_between_tutor_and_7lvl_2"));
        } finally {
            stop(host);
        }
    }

    @Test
    public void tappingTheWonderStartsAChestWhichOpensWhenReadyAndListsItsPrize() throws Exception {
        GameHost host = start();
        try {
            // A later island: the wonder is complete and no chest is crafting.
            WorldWonderBuilding wonder = (WorldWonderBuilding) ((CityMap) ServiceLocator.getSceneHost()).createBuildingAt("world_wonder", 36, 65);
            // State 3, stage 4 and activation give a completed, working wonder.
            reload(host, wonder, "state", 3, "mStage", 4, "isActivated", true);
            tap(host, wonder.getMainSprite());
            assertTrue(GameHost.texts(dialog(host)).contains("Small wonder chest"));
            // but_first starts crafting the chest.
            click(dialog(host), R.id.but_first);
            // While the chest is crafting a tap opens the wonder's card.
            host.run(1);
            tap(host, wonder.getMainSprite());
            assertTrue(GameHost.texts(dialog(host)).toString(), GameHost.texts(dialog(host)).contains("World wonder"));
            // the card lists no resources: a touch on its strip is taken all the same
            dialog(host).findViewById(R.id.horizontalScrollView1).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            for (Dialog dialog : host.dialogs())
                dialog.dismiss();
            // An hour of game time passes so the chest is ready.
            host.run(3600);
            long money = ServiceLocator.getSessionInfo().getMoney1();
            long piastres = ServiceLocator.getSessionInfo().getMoney2();

            tap(host, wonder.getMainSprite());
            assertTrue(GameHost.texts(dialog(host)).contains("Small wonder chest"));
            click(dialog(host), R.id.but_first);
            host.run(1);
            // The table's 500 coins, and a piastre on the first wonder chest.
            List<String> prizes = GameHost.texts(dialog(host));
            assertTrue(prizes.toString(), prizes.contains(host.activity.getString(R.string.prizes_you_own_text)));
            // The prize list shows 500 and 1. Coins and piastres rise by the same amounts, and
            // once the chest is taken the wonder has no ready craft.
            assertTrue(prizes.toString(), prizes.contains("500") && prizes.contains("1"));
            assertEquals(money + 500, ServiceLocator.getSessionInfo().getMoney1());
            assertEquals(piastres + 1, ServiceLocator.getSessionInfo().getMoney2());
            assertFalse(wonder.isCraftReady());
        } finally {
            stop(host);
        }
    }

    @Test
    public void theSecondPartsChestEventOpensItsCountdownWindow() throws Exception {
        GameHost host = start();
        try {
            // The special chest is planned as the repair of the second part plans it; once it is
            // due, its event shows in the event column.
            ServiceLocator.getGameController().getChests().respawn();
            // 302 seconds let the planned chest come due.
            host.run(302);
            List<org.cocos2d.f.b> icons = new java.util.ArrayList<org.cocos2d.f.b>();
            // A node of this type is collected for each EventBarLayer among its ancestors, and
            // exactly one such icon is expected.
            for (org.cocos2d.f.b button : host.find(org.cocos2d.f.b.class))
                for (org.cocos2d.g.g n = button; n != null; n = n.getParent())
                    if (n instanceof EventBarLayer)
                        icons.add(button);
            assertEquals(1, icons.size());
            // its icon is the water chest's, fetched from the server's images
            android.graphics.Bitmap art = android.graphics.BitmapFactory.decodeStream(host.activity.getAssets().open("events/event_waterChest.png"));
            // sameAs compares the bitmaps' size and pixels, so the event's icon must match the
            // asset exactly.
            assertTrue(art.sameAs(ServiceLocator.getItemRegistry().getEvent(9999).getIcon()));
            tap(host, icons.get(0));

            Dialog window = dialog(host);
            List<String> texts = GameHost.texts(window);
            assertTrue(texts.toString(), texts.contains(host.activity.getString(R.string.waterChest2ndPart_title)));
            assertTrue(texts.toString(), texts.contains("[" + host.activity.getString(R.string.waterChest2ndPart_button) + "]"));
            // BACK closes it as its buttons do: a tap opens it again
            window.onBackPressed();
            host.run(1);
            assertTrue(host.dialogs().isEmpty());
            tap(host, icons.get(0));
            window = dialog(host);
            // second_but closes the window too.
            click(window, R.id.second_but);
            host.run(1);
            assertTrue(host.dialogs().isEmpty());
        } finally {
            stop(host);
        }
    }

    @Test
    public void missingWoodForACharmIsOfferedForPiastresAndTheCraftStartsWithIt() throws Exception {
        GameHost host = start();
        try {
            CraftBuilding workshop = (CraftBuilding) ((CityMap) ServiceLocator.getSceneHost()).createBuildingAt("craft_building", 36, 65);
            reload(host, workshop, "state", 3, "isActivated", true);
            ResourceManager resources = ServiceLocator.getSessionInfo().getResources();
            tap(host, badge(host, workshop));
            click(dialog(host), R.id.btn_ok);
            host.run(1);
            Dialog recipes = dialog(host);
            // No wood is held, shown as 0/2.
            assertTrue(GameHost.texts(recipes).contains("0/2"));

            // Without the wood the workshop starts nothing; it offers the ingredients instead.
            click(recipes, R.id.btn_ok);
            host.run(1);
            assertTrue(workshop.getEnchantList().isEmpty());
            Dialog offer = dialog(host);
            // A new dialog opened over the recipes, and no craft was started.
            assertTrue(offer != recipes);
            offer.dismiss();
            host.run(1);

            // The "+" by the ingredient offers the two missing logs, at a piastre each.
            ServiceLocator.getSessionInfo().addMoney2(5);
            long piastres = ServiceLocator.getSessionInfo().getMoney2();
            // info_image opens the offer for the two missing logs at 2 piastres; buy_res and the
            // confirmation add them.
            click(recipes, R.id.info_image);
            host.run(1);
            Dialog slider = dialog(host);
            List<String> texts = GameHost.texts(slider);
            assertTrue(texts.toString(), texts.contains("2 pcs") && texts.contains("Buy for 2"));
            click(slider, R.id.buy_res);
            host.run(1);
            confirm(host);
            assertEquals(2, resources.getCount("wood"));
            assertEquals(piastres - 2, ServiceLocator.getSessionInfo().getMoney2());

            // With both logs held, the same btn_ok now starts the craft.
            click(recipes, R.id.btn_ok);
            host.run(1);
            assertEquals(1, workshop.getEnchantList().size());
        } finally {
            stop(host);
        }
    }
}
