/*
 * Robolectric tests that play the game's progression as a player would, through taps and dialog
 * clicks. They cover the tutorial, islander quests, achievements, level-ups with their server
 * reports and offer-wall prompts, the daily marathon bonus, the second island part, treasure maps,
 * and the bridge, lighthouse, trader and idol quests. Input goes through GameHost taps at fixed
 * HUD points or sprite centres, and through clicks on dialog views found by id or by their text.
 * Most tests begin with pastTutorial, which restarts the game as a returning player. Rewards are
 * checked through money() and the ServiceLocator services, and every test stops its host in
 * finally.
 */
package com.garsanex.android.islandcn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.islandcn.building.Badge;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.building.CityMap;
import com.garsanex.android.islandcn.building.WonderGirlNpc;
import com.garsanex.android.islandcn.buildings.BridgeBuilding;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;
import com.garsanex.android.islandcn.units.InvaderWalker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Quests, achievements, level up, daily bonus, tutorial, treasure maps, second island part, bridge, pharos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = {"com.garsanex"})
public class ProgressionJobsTest {
    // HUD points in pixels of the 480 x 320 screen: the shop button, the achievements button, the
    // OK that confirms a placement, the map switch and the treasure-map button.
    private static final float[] BUILD = {19, 19}, ACHIEVEMENTS = {262, 18}, PLACE_OK = {360, 40},
            SWITCH = {460, 254}, TREASURE = {460, 214};

    // The game is run a little before it is returned, so the scene and HUD exist before the first
    // tap.
    private static GameHost start() throws Exception {
        GameHost host = GameHost.start();
        host.run(3);
        return host;
    }

    /** A returning player whose saved game is past the tutorial (a save without a tutorial part). */
    private static GameHost pastTutorial() throws Exception {
        GameHost host = start();
        // The empty map is loaded as a save with no tutorial part. The host is then stopped and a
        // new one started, so the game loads that state the way a returning player's game would.
        Tutorial.getInstance().load(new HashMap<String, Object>());
        host.stop();
        return start();
    }

    private static void tap(GameHost host, float[] at) {
        // Taps at the given screen point.
        host.tap(at[0], at[1]);
    }

    private static void tapObject(GameHost host, MapBuilding object) {
        // Taps at the centre of the object's main sprite, as GameHost.center gives it in screen
        // coordinates.
        float[] at = GameHost.center(object.getMainSprite());
        host.tap(at[0], at[1]);
    }

    private static Building building(String id) {
        // Finds the building by id in the current scene host's building list.
        return (Building) ServiceLocator.getSceneHost().getBuildingList().findById(id);
    }

    /** The open dialog with a text that holds the given part, or null. */
    private static Dialog dialogWith(GameHost host, String part) {
        // Returns the first dialog, in the host's order, that has any text containing part;
        // substring matching lets a long message be found by a short piece of it.
        for (Dialog dialog : host.dialogs())
            for (String text : GameHost.texts(dialog))
                if (text.contains(part))
                    return dialog;
        return null;
    }

    private static void click(GameHost host, Dialog dialog, int id) {
        // After the click the game is run a little, so its effects, such as the next window, are
        // on screen before the caller checks them.
        dialog.findViewById(id).performClick();
        host.run(1);
    }

    /** Closes the award windows (achievements, level up) that pop up on the way. */
    private static void closeAwards(GameHost host) {
        // Repeats until no open dialog holds the text, since closing one award can bring up the
        // next one.
        for (Dialog dialog; (dialog = dialogWith(host, "Congratulations!")) != null; )
            click(host, dialog, R.id.but_close);
    }

    private static Dialog openShop(GameHost host) {
        // Awards are closed first so that the shop, once the button is tapped, is taken as the
        // first open dialog.
        closeAwards(host);
        tap(host, BUILD);
        return host.dialogs().get(0);
    }

    /** A shop tab (-1 keeps the one the shop opens with), its first item, then OK on the map. */
    private static void buyAndPlace(GameHost host, Dialog shop, int tabButton) {
        // A tab is clicked only when one is named; the first grid item is then clicked.
        if (tabButton != -1)
            click(host, shop, tabButton);
        ((GridView) shop.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        host.run(1);
        // An item that a quest asks for first shows its info window, with a build button.
        Dialog info = dialogWith(host, "[Build]");
        // The info window appears only for some items, so its absence is not an error; either way
        // the placement is confirmed with PLACE_OK.
        if (info != null)
            click(host, info, R.id.build_but);
        tap(host, PLACE_OK);
    }

    private static long money() {
        return ServiceLocator.getCounterSource().getAmount();
    }

    @Test
    public void tutorialLeadsFromTheFirstTapThroughBuildCollectAndUpgradeToTheFinishWindow() throws Exception {
        GameHost host = start();
        try {
            Tutorial tutorial = Tutorial.getInstance();
            // Step 0 moves on with any tap, here the screen centre; step 1 then waits for the
            // pier.
            host.tap(240, 160);
            assertEquals(1, tutorial.getTutorialStep());
            tapObject(host, building("pier"));
            assertEquals(2, tutorial.getTutorialStep());
            // Step 2 opens no window by itself; the player has to open the shop.
            assertTrue(host.dialogs().isEmpty());

            // Steps 2, 3 and 5: the shop opens on the asked item, with its bubble, and placing it moves on.
            Dialog shop = openShop(host);
            assertTrue(GameHost.texts(shop).contains("Buy a palm tree."));
            buyAndPlace(host, shop, -1);
            // Placing the palm moves to step 3, and a short run lets it settle before the shop is
            // opened again for the hot dog stand.
            assertEquals(3, tutorial.getTutorialStep());
            host.run(2);
            buyAndPlace(host, openShop(host), -1);
            assertEquals(4, tutorial.getTutorialStep());
            assertNotNull(building("hotdog"));

            // Step 4: once built, the stand's dialog points at its upgrade; the finished upgrade moves on.
            host.run(6);
            // After the stand's construction time, award windows are closed so that they do not
            // take the tap on the stand.
            closeAwards(host);
            tapObject(host, building("hotdog"));
            Dialog upgrade = dialogWith(host, "Tap here to upgrade the hot dog stand.");
            assertNotNull(host.describe(), upgrade);
            // The upgrade is started from the stand's dialog, and run(11) gives it time to finish,
            // which moves the tutorial to step 5.
            click(host, upgrade, R.id.build_but);
            host.run(11);
            assertEquals(5, tutorial.getTutorialStep());
            buyAndPlace(host, openShop(host), -1);
            assertEquals(6, tutorial.getTutorialStep());
            // Step 5's item is the small house, and placing it moves to step 6.
            assertNotNull(building("house_small"));

            // Steps 6 and 7: income is collected twice from the stand; step 8: a tap ends the tutorial.
            for (int step = 6; step < 8; step++) {
                // Income builds up on the stand during each run(31); each collecting tap moves one
                // step, 6 to 7 and then 7 to 8.
                host.run(31);
                closeAwards(host);
                tapObject(host, building("hotdog"));
                assertEquals(step + 1, tutorial.getTutorialStep());
            }
            closeAwards(host);
            long before = money();
            // At step 8 a tap anywhere completes the tutorial. The finish window is the last
            // dialog opened; it shows 500 and 10, and the 500 is already in the counter.
            host.tap(240, 160);
            host.run(1);
            assertTrue(tutorial.isCompleted());
            Dialog finish = host.dialogs().get(host.dialogs().size() - 1);
            List<String> texts = GameHost.texts(finish);
            assertTrue(texts.toString(), texts.contains("500") && texts.contains("10"));
            assertEquals(before + 500, money());
            // Its OK button closes it and should bring the wonder girl with her first quest.
            click(host, finish, R.id.btn_ok);
            assertFalse(finish.isShowing());
            // The wonder girl comes with her first quest.
            assertNotNull(ServiceLocator.getSceneHost().getWonderGirl());
            assertTrue(ServiceLocator.getFriendList().isQuestActive("quest_between_tutor_and_7lvl_1"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void duringTheTutorialOnlyItsStepTakesTapsAndASavedStepIsResumed() throws Exception {
        GameHost host = start();
        try {
            host.tap(240, 160);
            assertEquals(1, Tutorial.getInstance().getTutorialStep());
            // Step 1 waits for the pier: the shop, the other buildings and the map switch do nothing.
            tap(host, BUILD);
            tapObject(host, building("admin"));
            tap(host, SWITCH);
            host.run(1);
            assertTrue(host.describe(), host.dialogs().isEmpty());
            assertEquals(1, Tutorial.getInstance().getTutorialStep());
            // Map index 0 is the first island part, and the bridge quest has not started either.
            assertEquals(0, ServiceLocator.getGameController().getCurrentMapIndex());
            assertFalse(ServiceLocator.getFriendList().isQuestActive("quest_bridge_repair1"));

            tapObject(host, building("pier"));
            // The pier tap moves to step 2, and the restart right after shows that the step
            // survives: the new game resumes at step 2 with the palm prompt in its shop.
            host.stop();
            host = start();
            assertEquals(2, Tutorial.getInstance().getTutorialStep());
            assertFalse(Tutorial.getInstance().isCompleted());
            assertTrue(GameHost.texts(openShop(host)).contains("Buy a palm tree."));
        } finally {
            host.stop();
        }
    }

    @Test
    public void islanderGivesAQuestWhoseRewardIsPaidWhenItsHouseIsBuilt() throws Exception {
        GameHost host = pastTutorial();
        try {
            assertTrue(ServiceLocator.getFriendList().isQuestActive("quest_between_tutor_and_7lvl_1"));
            // The object at the tile given by WonderGirlNpc.getBodySize() is the one tapped, and
            // its quest window must open with the house hint.
            tapObject(host, ((CityMap) ServiceLocator.getSceneHost()).getObjectAt(WonderGirlNpc.getBodySize()));
            Dialog quest = dialogWith(host, "A new home");
            assertNotNull(host.describe(), quest);
            assertTrue(GameHost.texts(quest).contains("Small houses are in the shop."));
            click(host, quest, R.id.btn_ok);

            // RB01's first item is the small house the quest asks for; run(21) lets it finish,
            // which opens the quest's reward window.
            buyAndPlace(host, openShop(host), R.id.RB01);
            host.run(21);
            Dialog reward = dialogWith(host, "The islanders thank you for the house!");
            assertNotNull(host.describe(), reward);
            // A quest update handed by the server refreshes the open window, which lists each award once.
            HashMap<String, Object> update = new HashMap<String, Object>();
            update.put("action", "questAction");
            update.put("act", 2);
            update.put("quest", "quest_albert");
            // A questAction update is queued on the host's server, and a profile send lets it
            // reach the game; the open reward window must still list two awards, not a repeated
            // set.
            host.server.pushAction(update);
            ServiceLocator.getGameController().sendProfileToServer();
            host.run(2);
            assertEquals(2, ((ViewGroup) reward.findViewById(R.id.awardLayout)).getChildCount());
            long before = money();
            SessionInfo player = ServiceLocator.getSessionInfo();
            int level = player.getLevel();
            click(host, reward, R.id.btn_ok);
            // The 200 bucks reward can also raise the level, in which case the next level's bucks
            // bonus is paid as well: going from level 3 to 4 adds getBucksBonus(4).
            assertEquals(before + 200 + (player.getLevel() > level ? player.getBucksBonus(level + 1) : 0), money());
            // Closing the reward finishes the first islander quest and starts the second one.
            assertTrue(ServiceLocator.getFriendList().isQuestFinished("quest_between_tutor_and_7lvl_1"));
            assertTrue(ServiceLocator.getFriendList().isQuestActive("quest_between_tutor_and_7lvl_2"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void achievementsButtonListsProgressAndTheFirstBuildingUnlocksAnAward() throws Exception {
        GameHost host = pastTutorial();
        try {
            tap(host, ACHIEVEMENTS);
            Dialog window = dialogWith(host, "Achievements");
            assertNotNull(window);
            // A returning player with no buildings sees the first builder row at 0/1.
            assertTrue(GameHost.texts(window).contains("Build 1 building (0/1)"));
            // each row's icon is drawn over its background: none shows the bare background
            HashSet<Integer> backgrounds = new HashSet<Integer>();
            // Collects the corner pixel (2, 2) of each of the seven achievement background images
            // from the assets.
            for (int level = 1; level <= 7; level++)
                backgrounds.add(BitmapFactory.decodeStream(host.activity.getAssets().open("icons84/background/achi_back" + level + ".png")).getPixel(2, 2));
            ViewGroup rows = (ViewGroup) window.findViewById(R.id.itemsLayout);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                // Each row icon's corner pixel is compared with those; a match would mean the row
                // shows only its background. The row title is the failure message.
                int corner = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap().getPixel(2, 2);
                assertFalse(((TextView) row.findViewById(R.id.title_text)).getText().toString(), backgrounds.contains(corner));
            }
            click(host, window, R.id.but_close);

            long before = money();
            // RB03's first item costs 20 bucks here, and the first-building achievement pays 100,
            // so the counter moves by -20 + 100 = +80.
            buyAndPlace(host, openShop(host), R.id.RB03);
            host.run(2);
            Dialog award = dialogWith(host, "(Build 1 building)");
            assertNotNull(host.describe(), award);
            assertTrue(GameHost.texts(award).contains("100"));
            assertEquals(before - 20 + 100, money());
            assertTrue(AchievementManager.getInstance().isUnlocked("builder1"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void anAwardWindowsFacebookButtonConnectsAndPaysTheCoinsItAnnounces() throws Exception {
        GameHost host = pastTutorial();
        try {
            buyAndPlace(host, openShop(host), R.id.RB03);
            host.run(2);
            long piastres = ServiceLocator.getSessionInfo().getMoney2();
            // The award window's R.id.facebook button should announce 5 coins and add exactly 5
            // piastres.
            click(host, dialogWith(host, "(Build 1 building)"), R.id.facebook);
            assertNotNull(host.describe(), dialogWith(host, "You got 5 coins, 15 in total."));
            assertEquals(piastres + 5, ServiceLocator.getSessionInfo().getMoney2());
        } finally {
            host.stop();
        }
    }

    @Test
    public void enoughExperienceRaisesTheLevelWithItsBonuses() throws Exception {
        GameHost host = start();
        try {
            SessionInfo player = ServiceLocator.getSessionInfo();
            long bucks = money();
            long piastres = player.getMoney2();
            // 29 experience leaves the player at level 1 with no window; one more makes 30 and
            // raises the level to 2, so the level-2 threshold is 30.
            player.addExp(29);
            host.run(1);
            assertEquals(1, player.getLevel());
            assertTrue(host.dialogs().isEmpty());

            player.addExp(1);
            host.run(1);
            assertEquals(2, player.getLevel());
            Dialog dialog = dialogWith(host, "Congratulations!");
            assertNotNull(dialog);
            // The text is matched whole, with the bonuses read from the same getters whose amounts
            // the counters must have grown by.
            assertTrue(GameHost.texts(dialog).toString(), GameHost.texts(dialog).contains(
                    "Level 2\nYou got " + player.getBucksBonus(2) + " island bucks.\nYou got " + player.getPiastresBonus(2) + " golden piastres."));
            assertEquals(bucks + player.getBucksBonus(2), money());
            assertEquals(piastres + player.getPiastresBonus(2), player.getMoney2());
            // The HUD's level label now reads 2.
            assertTrue(host.labels().contains("2"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void aLevelUpReportsItsOfferWallEventToTheServerAndLeavesTheQueue() throws Exception {
        GameHost host = start();
        try {
            // 30 experience is exactly the level-2 threshold, so one level-up event is queued.
            ServiceLocator.getSessionInfo().addExp(30);
            host.run(1);
            SharedPreferences queue = host.activity.getSharedPreferences("OfferWallEvents", 0);
            // Waits up to 5 for EventsList in OfferWallEvents to empty, which happens once the
            // event has been sent. The last report the host's server received must carry it as a
            // one-item JSON list with event 0 and level 2.
            assertTrue(host.runUntil(() -> queue.getString("EventsList", "").isEmpty(), 5));
            HashMap<String, Object> report = host.server.getReports().get(host.server.getReports().size() - 1);
            assertEquals("events", report.get("kind"));
            assertEquals("[{\"eventId\":\"0\",\"level\":\"2\"}]", report.get("items"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void theOfferWallsOffersShowAtTheNextLevelUpAndOpenTheirApp() throws Exception {
        // The plain GameHost.start is used so that the offer is on the host's server before the
        // game first runs.
        GameHost host = GameHost.start();
        try {
            HashMap<String, Object> offer = new HashMap<String, Object>();
            offer.put("name", "Farm Story");
            offer.put("description", "A farm");
            offer.put("cost", "Free");
            offer.put("amount", 5);
            offer.put("appURL", "market://details?id=farm.story");
            offer.put("iconURL", "");
            offer.put("maxTimesToDisplay", 1);
            host.server.addOffer(offer);
            host.run(3);
            ServiceLocator.getSessionInfo().addExp(30);
            // runUntil's result is not checked here; the assertNotNull below gives a failure that
            // describes the screen.
            host.runUntil(() -> dialogWith(host, "Farm Story") != null, 5);
            Dialog referral = dialogWith(host, "Farm Story");
            assertNotNull(host.describe(), referral);
            click(host, referral, R.id.btn_yes);
            // The yes button must start an activity whose data is the offer's appURL.
            assertEquals("market://details?id=farm.story", shadowOf(host.activity.getApplication()).getNextStartedActivity().getDataString());
        } finally {
            host.stop();
        }
    }

    /** The player leaves the game for the given hours and comes back. */
    private static void comeBackAfter(GameHost host, int hours) {
        // The activity is paused before the clock jump and resumed after it, as on a real return.
        host.controller.pause();
        // The clock moves on at once; what was due meanwhile then runs, in its order.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + hours * 3600000L);
        shadowOf(getMainLooper()).idle();
        host.controller.resume();
        host.run(1);
    }

    /** The marathon bonus the player just got, after its window showed the day; the window is closed. */
    private static long marathonBonus(GameHost host, long before, String day) {
        Dialog dialog = host.dialogs().get(0);
        assertTrue(GameHost.texts(dialog).contains(day));
        click(host, dialog, R.id.but_close);
        // The bonus is what the counter grew by between before and the closing of the window.
        return money() - before;
    }

    @Test
    public void aDailyReturnBringsTheMarathonBonusWhichStartsOverAfterTwoDays() throws Exception {
        GameHost host = pastTutorial();
        try {
            // 23 hours after the start is too soon for a bonus, so no window opens.
            comeBackAfter(host, 23);
            assertTrue(host.describe(), host.dialogs().isEmpty());

            long before = money();
            // Two more hours, 25 after the start, give Day 1 with 100; a further 25 give Day 2
            // with 200; a gap of 49 hours, over two days, starts again at Day 1 with 100.
            comeBackAfter(host, 2);
            assertEquals(100, marathonBonus(host, before, "Day 1"));
            before = money();
            comeBackAfter(host, 25);
            assertEquals(200, marathonBonus(host, before, "Day 2"));
            before = money();
            comeBackAfter(host, 49);
            assertEquals(100, marathonBonus(host, before, "Day 1"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void switchButtonLoadsTheSecondIslandPartAndBack() throws Exception {
        GameHost host = pastTutorial();
        try {
            // Index 1 is the second part, holding the pharos and admin2; a second tap goes back to
            // index 0 and the admin building.
            tap(host, SWITCH);
            host.run(2);
            assertEquals(1, ServiceLocator.getGameController().getCurrentMapIndex());
            assertNotNull(building("pharos"));
            assertNotNull(building("admin2"));

            tap(host, SWITCH);
            host.run(2);
            assertEquals(0, ServiceLocator.getGameController().getCurrentMapIndex());
            assertNotNull(building("admin"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void treasureMapsStepPaysOnceItsPalmIsPlantedAndThenItsFinalChestPays() throws Exception {
        GameHost host = pastTutorial();
        try {
            tap(host, TREASURE);
            Dialog map = dialogWith(host, "Treasure map");
            assertNotNull(host.describe(), map);
            // A returning player has a treasure-map step running, so the no-step message is
            // absent.
            assertFalse(GameHost.texts(map).contains("No treasure map step is running."));
            // The final chest stays closed until the map is done.
            ViewGroup rows = (ViewGroup) map.findViewById(R.id.linearLayout1);
            // The last row is the final chest; before the steps are done it only shows the
            // collect-all message.
            rows.getChildAt(rows.getChildCount() - 1).performClick();
            host.run(1);
            click(host, dialogWith(host, "Collect all parts to get the final prize."), R.id.btn_close);
            // The first row is the running step: a palm by the sea, worth 100 island bucks.
            rows.getChildAt(0).performClick();
            host.run(1);
            Dialog step = dialogWith(host, "The old map shows a palm tree by the sea.");
            assertNotNull(host.describe(), step);
            assertTrue(GameHost.texts(step).toString(), GameHost.texts(step).contains("100") && GameHost.texts(step).contains("Island bucks"));
            click(host, step, R.id.but_close);
            click(host, dialogWith(host, "Treasure map"), R.id.but_close);

            // RB03's first item is the palm that the step asks for; planting it opens the step's
            // reward window, which pays 100.
            buyAndPlace(host, openShop(host), R.id.RB03);
            host.run(2);
            Dialog reward = dialogWith(host, "Under the palm lay a purse of island bucks!");
            assertNotNull(host.describe(), reward);
            long before = money();
            click(host, reward, R.id.btn_ok);
            assertEquals(before + 100, money());
            closeAwards(host);
            tap(host, TREASURE);
            map = dialogWith(host, "Treasure map");
            // With the only step done, none is running, and the first row now opens the chest.
            assertTrue(GameHost.texts(map).contains("No treasure map step is running."));
            ((ViewGroup) map.findViewById(R.id.linearLayout1)).getChildAt(0).performClick();
            host.run(1);
            Dialog chest = dialogWith(host, "You found the treasure the map was hiding!");
            assertTrue(GameHost.texts(chest).toString(), GameHost.texts(chest).contains("[Complete]"));
            click(host, chest, R.id.btn_close);
            // The chest pays 500 on top of the step's 100: 600 over the balance taken before the
            // step's reward.
            assertEquals(before + 600, money());
            // Taken once: the chest now only shows that it was.
            ((ViewGroup) map.findViewById(R.id.linearLayout1)).getChildAt(0).performClick();
            host.run(1);
            chest = dialogWith(host, "You found the treasure the map was hiding!");
            assertTrue(GameHost.texts(chest).toString(), GameHost.texts(chest).contains("[Close]"));
            click(host, chest, R.id.btn_close);
            assertEquals(before + 600, money());
        } finally {
            host.stop();
        }
    }

    /** The player scrolls to the building and taps it. */
    private static void scrollToAndTap(GameHost host, String id) {
        // The camera is centred on the building and given half a run to move, since the building
        // may start off screen.
        IslandScene.getInstance().getSceneLayer().centerOnBuilding(building(id));
        host.run(0.5);
        tapObject(host, building(id));
    }

    /** The bridge's repair quest is done once the player has 20 wood; its reward window is closed. */
    private static void repairBridge(GameHost host) {
        // Giving 20 wood completes the repair quest without its window being opened; the repaired
        // window and any awards are then closed.
        ServiceLocator.getSessionInfo().getResources().addResource("wood", 20);
        host.run(2);
        click(host, dialogWith(host, "The bridge is repaired!"), R.id.btn_ok);
        closeAwards(host);
    }

    @Test
    public void brokenBridgeAsksForWoodAndItsRepairOpensTheSecondPart() throws Exception {
        GameHost host = pastTutorial();
        try {
            assertTrue(ServiceLocator.getFriendList().isQuestActive("quest_bridge_repair1"));
            scrollToAndTap(host, "bridge");
            Dialog quest = dialogWith(host, "Repair the bridge");
            assertNotNull(host.describe(), quest);
            assertTrue(GameHost.texts(quest).contains("The bridge is broken. Bring wood to repair it."));
            click(host, quest, R.id.btn_ok);
            host.run(2);
            // Closing the quest window with OK leaves the quest active until the wood is there.
            assertTrue(ServiceLocator.getFriendList().isQuestActive("quest_bridge_repair1"));

            long before = money();
            repairBridge(host);
            assertTrue(((BridgeBuilding) building("bridge")).isBuilt());
            // Only a lower bound of the 1000 reward is checked, while the 20 wood must be used up.
            assertTrue(money() >= before + 1000);
            assertEquals(0, ServiceLocator.getSessionInfo().getResources().getCount("wood"));

            tap(host, SWITCH);
            host.run(2);
            assertEquals(1, ServiceLocator.getGameController().getCurrentMapIndex());
            // After the repair the switch leads to part 1 with region 1 unlocked, and the bridge
            // transfer is counted once for its achievement.
            assertTrue(ServiceLocator.getGridState().isUnlocked(1));
            assertEquals(1, AchievementManager.getInstance().getCounter("count_bridge_transfers"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void bridgeQuestWindowShowsItsWoodRowWhoseButtonBuysTheMissingWood() throws Exception {
        GameHost host = pastTutorial();
        try {
            scrollToAndTap(host, "bridge");
            Dialog quest = dialogWith(host, "Repair the bridge");
            List<String> texts = GameHost.texts(quest);
            // The wood row reads "Have 20 wood" with 0/20 progress.
            assertTrue(texts.toString(), texts.contains("Have 20 wood") && texts.contains("0/20"));

            // 20 piastres are given first so the 20 wood can be paid for.
            ServiceLocator.getSessionInfo().addMoney2(20);
            long piastres = ServiceLocator.getSessionInfo().getMoney2();
            // Button01 on the wood row opens a buy slider; buy_res then asks for confirmation, and
            // but_first confirms it for 20 piastres.
            click(host, quest, R.id.Button01);
            Dialog slider = dialogWith(host, "Buy for 20");
            assertNotNull(host.describe(), slider);
            click(host, slider, R.id.buy_res);
            click(host, dialogWith(host, "Buy 20 Wood for 20?"), R.id.but_first);
            assertEquals(piastres - 20, ServiceLocator.getSessionInfo().getMoney2());
            host.run(2);
            assertTrue(ServiceLocator.getFriendList().isQuestFinished("quest_bridge_repair1"));
            // The still-open quest window refreshes its row to 20/20 once the quest is finished.
            assertTrue(GameHost.texts(quest).contains("20/20"));
            // The reward window waits for the quest window to close.
            click(host, quest, R.id.btn_ok);
            // Only when the quest window closes does the repaired window appear.
            assertNotNull(host.describe(), dialogWith(host, "The bridge is repaired!"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void pharosRepairStartsWithTheSecondRegionAndLightsTheSeaRegions() throws Exception {
        GameHost host = pastTutorial();
        try {
            // The test starts from a repaired bridge before it switches to the second part.
            repairBridge(host);
            tap(host, SWITCH);
            host.run(2);
            scrollToAndTap(host, "pharos");
            Dialog locked = dialogWith(host, "Repair the lighthouse");
            assertNotNull(host.describe(), locked);
            // Before region 2 is bought the pharos only reports its locked part.
            assertTrue(GameHost.texts(locked).contains("The second part of the lighthouse is locked."));
            click(host, locked, R.id.btn_ok);

            // Region 2 (12 piastres) is bought in the shop's regions tab; the pharos repair starts.
            ServiceLocator.getSessionInfo().addMoney2(12);
            // Offer index 3 in the regions tab is the one for region 2.
            buyRegion(host, 3);
            assertTrue(ServiceLocator.getGridState().isUnlocked(2));
            closeAwards(host);
            assertTrue(ServiceLocator.getFriendList().isQuestActive("quest_pharos_repair1"));

            scrollToAndTap(host, "pharos");
            Dialog quest = dialogWith(host, "The lighthouse is broken. Bring stone to repair it.");
            assertNotNull(host.describe(), quest);
            // Region 18 stays locked until the stone arrives; 20 stone finishes the pharos quest
            // and unlocks it.
            assertFalse(ServiceLocator.getGridState().isUnlocked(18));
            ServiceLocator.getSessionInfo().getResources().addResource("stone", 20);
            host.run(2);
            assertTrue(ServiceLocator.getFriendList().isQuestFinished("quest_pharos_repair1"));
            assertTrue(ServiceLocator.getGridState().isUnlocked(18));
        } finally {
            host.stop();
        }
    }

    /** The player scrolls to the building and taps the quest badge over it. */
    private static void tapBadge(GameHost host, String id) {
        IslandScene.getInstance().getSceneLayer().centerOnBuilding(building(id));
        host.run(0.5);
        // Of all badges on screen, the one whose centre lies nearest the building sprite's centre
        // is tapped.
        float[] at = GameHost.center(building(id).getMainSprite()), best = null;
        for (Badge badge : host.find(Badge.class)) {
            float[] b = GameHost.center(badge);
            // Distances are straight lines on screen: a badge 3 px right and 4 px up of the centre
            // is 5 px away.
            if (best == null || Math.hypot(b[0] - at[0], b[1] - at[1]) < Math.hypot(best[0] - at[0], best[1] - at[1]))
                best = b;
        }
        host.tap(best[0], best[1]);
        host.run(1);
    }

    @Test
    public void brokenTraderSendsInvadersAndHisPaidRepairWakesTheIdolWhoseOfferingPays() throws Exception {
        GameHost host = pastTutorial();
        try {
            // The trader's quest brings five invaders; a tap on one drives it off for 1 energy.
            SessionInfo session = ServiceLocator.getSessionInfo();
            // Energy is read before the tap, so that a drive-off can be checked to cost exactly 1.
            long energy = session.getActionEnergy();
            List<InvaderWalker> invaders = new ArrayList<InvaderWalker>();
            for (Object walker : ServiceLocator.getSceneHost().getStaffManager().getVisitors())
                if (walker instanceof InvaderWalker)
                    invaders.add((InvaderWalker) walker);
            // (five came; one that found no way to the trader may have left already)
            assertFalse(invaders.isEmpty());
            assertTrue(invaders.size() <= 5);
            // (the camera stops at the map's edge, so the one tapped is one clear of the HUD)
            float[] at = null;
            // Each invader is centred in turn; the first whose screen centre falls inside x 60 to
            // 420 and y 60 to 260 is the one tapped, otherwise the last one tried.
            for (InvaderWalker invader : invaders) {
                IslandScene.getInstance().getSceneLayer().centerOnPoint(invader.getSprite().getPosition());
                at = GameHost.center(invader.getSprite());
                if (at[0] > 60 && at[0] < 420 && at[1] > 60 && at[1] < 260)
                    break;
            }
            host.tap(at[0], at[1]);
            // One energy is spent and the drive-off counter reads 1.
            assertEquals(energy - 1, session.getActionEnergy());
            assertEquals(1, AchievementManager.getInstance().getCounter("count_invaders_driven_off"));

            // The quest window's repair row pays the trader's repair (a tenth of his 1000).
            tapBadge(host, "trader");
            Dialog quest = dialogWith(host, "Repair the ship");
            assertNotNull(host.describe(), quest);
            long before = money();
            click(host, quest, R.id.Button01);
            // The repair row takes 100 bucks and finishes the trader's repair quest at once.
            assertEquals(before - 100, money());
            assertTrue(ServiceLocator.getFriendList().isQuestFinished("quest_trader_repair1"));
            click(host, quest, R.id.btn_ok);
            before = money();
            click(host, dialogWith(host, "The trader's ship is repaired!"), R.id.btn_ok);
            // The trader's reward window pays 500, and the trader is left in state 3.
            assertEquals(before + 500, money());
            assertEquals(3, building("trader").getState());
            closeAwards(host);

            // The idol, woken by the trader, asks for an offering.
            ServiceLocator.getSessionInfo().addMoney1(10000);
            // 10000 bucks are given first so the offering can be paid; its window is found by the
            // 10000 in its text.
            tapBadge(host, "idol");
            click(host, dialogWith(host, "10000"), R.id.btn_ok);
            // run(5) gives the idol time to accept before its reward window, which pays 300, is
            // read.
            host.run(5);
            Dialog reward = dialogWith(host, "The idol accepts your offering!");
            assertNotNull(host.describe(), reward);
            before = money();
            click(host, reward, R.id.btn_ok);
            assertEquals(before + 300, money());
        } finally {
            host.stop();
        }
    }

    // R.id.RB05 is the regions tab; offer is used both as the grid position and as the item id of
    // the click.
    private static void buyRegion(GameHost host, int offer) {
        Dialog shop = openShop(host);
        click(host, shop, R.id.RB05);
        ((GridView) shop.findViewById(R.id.gridview)).performItemClick(null, offer, offer);
        host.run(2);
    }
}
