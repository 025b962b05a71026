/*
 * Robolectric tests that drive the whole game through GameHost, covering sessions, the map,
 * exiting, saving and restoring, notifications, the menu, in-app purchases and the time-cheat
 * check. Each test starts a host, advances it in game seconds with run, taps HUD points or sends
 * keys, then reads back dialogs, labels, save files, alarms and notifications. The start, leave
 * and restart helpers bracket a session. Between a stop and the next start, several tests rewrite
 * profile0.sav through the game's save storage or move SystemClock forward to simulate hours away.
 * Game state sits behind ServiceLocator, Tutorial, BuildPlacementLayer, TimeManager and
 * InAppBillingService, so the assertions read those singletons rather than the host.
 */
package com.garsanex.android.islandcn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.elravo.fzmobile.gcm.GCMIntentService;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Session, camera, exit, save and restore, notifications, menu, store and anti-cheat jobs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The game's own clock (TimeManager reads System.currentTimeMillis) follows Robolectric's clock.
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = {"com.garsanex"})
public class SessionAndStoreJobsTest {
    // HUD buttons on the 480 x 320 screen (GL coordinates, y up)
    private static final float[] EYE = {460, 174};
    private static final float[] ZOOM = {460, 134};
    private static final float[] XP_BAR = {360, 303};
    private static final float[] ADD_MONEY = {195, 303};
    private static final float[] ROAD = {84, 19};
    // One hour in milliseconds, used to push the clock forward; for example 25 * HOUR is
    // 90,000,000 ms, a little over a day.
    private static final long HOUR = 3600 * 1000L;

    // The running game, set by start(); the @After hook leaves through it only when it is
    // non-null.
    private GameHost host;

    @After
    public void stop() {
        if (host != null)
            leave();
    }

    private void start() throws Exception {
        // Each start builds a fresh host, and the three game seconds let the island load and its
        // first dialogs open before the test looks.
        host = GameHost.start();
        host.run(3);
    }

    /** The player closes what is open and leaves the game (pause, stop, destroy: it saves). */
    private void leave() {
        // The finally block makes host.stop run even when dismissing a dialog throws, so the save
        // at stop still happens.
        try {
            closeDialogs();
        } finally {
            host.stop();
        }
    }

    /** The player leaves the game and launches it again. */
    private void restart() throws Exception {
        leave();
        start();
    }

    /** The tutorial's steps, one by one, then its reward window closed. */
    private void finishTutorial() {
        // Steps the tutorial through its singleton rather than by taps; the one-second run then
        // lets the reward window open so closeDialogs can dismiss it.
        while (!Tutorial.getInstance().isCompleted())
            Tutorial.getInstance().nextTutorialStep();
        host.run(1);
        closeDialogs();
    }

    /**
     * Runs the game until the condition holds: the server's replies come on network threads, in
     * real time (at most 20 s of it).
     */
    private boolean await(java.util.function.BooleanSupplier condition) {
        // The deadline is 20 × 10^9 ns on System.nanoTime, which keeps real time while SystemClock
        // is shadowed; the result is checked once more so a condition that turns true on the last
        // step still counts.
        long end = System.nanoTime() + 20000000000L;
        // Each 0.1-second step advances the game and leaves room for network threads to deliver
        // replies to it.
        while (!condition.getAsBoolean() && System.nanoTime() < end)
            host.run(0.1);
        return condition.getAsBoolean();
    }

    private void tap(float[] at) {
        // Coordinates are GL ones with y up, and the one-second run applies the button's effect
        // before the caller asserts.
        host.tap(at[0], at[1]);
        host.run(1);
    }

    private void key(int code) {
        // Calls the activity's onKeyDown directly, so only its handler sees the key; one second
        // then lets any dialog it opens appear.
        host.activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        host.run(1);
    }

    private void menu(int item) {
        key(KeyEvent.KEYCODE_MENU);
        // The menu dialog is found by its title text; the item index serves as both the list
        // position and the id of the click.
        ListView items = ((AlertDialog) dialogWith(text(R.string.mainMenuTitle))).getListView();
        items.performItemClick(null, item, item);
        host.run(1);
    }

    private void closeDialogs() {
        // After every open dialog is dismissed, one second lets dismissal handlers run before the
        // next step.
        for (Dialog dialog : host.dialogs())
            dialog.dismiss();
        host.run(1);
    }

    /** The open dialog that shows a text containing the given one, null when none does. */
    private Dialog dialogWith(String text) {
        // Substring match, so a formatted text such as an amount inside a sentence is found; the
        // first dialog in host.dialogs order wins.
        for (Dialog dialog : host.dialogs())
            for (String shown : GameHost.texts(dialog))
                if (shown.contains(text))
                    return dialog;
        return null;
    }

    /** The open dialog that holds a view with the given id, null when none does. */
    private Dialog dialogWithView(int id) {
        for (Dialog dialog : host.dialogs())
            if (dialog.findViewById(id) != null)
                return dialog;
        return null;
    }

    private String shown() {
        StringBuilder sb = new StringBuilder();
        // Joins each dialog's text list; tests pass the result as an assertion message so a
        // failure shows what was on screen.
        for (Dialog dialog : host.dialogs())
            sb.append(GameHost.texts(dialog));
        return sb.toString();
    }

    private String text(int id, Object... args) {
        // With no arguments the plain string is used, otherwise the resource is formatted with
        // them.
        return args.length == 0 ? host.activity.getString(id) : host.activity.getString(id, args);
    }

    private static IslandGameManager game() {
        return (IslandGameManager) ServiceLocator.getGameController();
    }

    private static long money() {
        return ServiceLocator.getCounterSource().getAmount();
    }

    @Test
    public void aSaveThatCannotBeUsedStartsANewIslandWithTheTutorial() throws Exception {
        start();
        finishTutorial();
        // Thirty XP takes the saved island to level 2, so a level of 1 after the restart shows the
        // save was not used.
        ServiceLocator.getSessionInfo().addExp(30);
        leave();
        // The tutorial part of the save is not a dictionary: the save can't be loaded.
        HashMap<String, Object> save = game().getSaveStorage().readProfile("profile0.sav", null);
        ((HashMap<String, Object>) save.get("profile")).put("tutorialNew13", "broken");
        game().getSaveStorage().writeProfile(save, "profile0.sav", false);

        // A fresh island is expected: level 1, 1000 money shown on the HUD, the tutorial at step 0
        // and the admin building placed.
        start();
        assertTrue(host.scene() instanceof IslandScene);
        assertEquals(1, ServiceLocator.getSessionInfo().getLevel());
        assertEquals(1000, money());
        assertTrue(host.labels().contains("1000"));
        assertFalse(Tutorial.getInstance().isCompleted());
        assertEquals(0, Tutorial.getInstance().getTutorialStep());
        assertNotNull(ServiceLocator.getSceneHost().getBuildingList().findById("admin"));
    }

    @Test
    public void dragMovesTheMapAndTheZoomButtonStepsThroughItsZoomLevels() throws Exception {
        start();
        finishTutorial();
        // The first CraftActions in the scene is treated as the map, and its position and scale
        // are the values watched.
        CraftActions map = host.find(CraftActions.class).get(0);
        float x = map.getPosition().a;
        float y = map.getPosition().b;
        View view = org.cocos2d.g.c.g().d();
        long down = SystemClock.uptimeMillis();
        // The drag starts at the centre of the 480 x 320 screen and ends 20 left and 10 down in
        // screen coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 240, 160, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 220, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 220, 150, 0));
        host.run(1);
        // 20 to the left, and 10 up on the screen (GL y grows upwards)
        assertEquals(x - 20, map.getPosition().a, 0.01f);
        assertEquals(y + 10, map.getPosition().b, 0.01f);

        float scale = map.getScale();
        // the button shows the level the island opened at (level 1 of 0..3)
        assertEquals(1, host.sprites("service_zoom2").size());
        tap(ZOOM);
        assertTrue(map.getScale() > scale);
        assertEquals(1, host.sprites("service_zoom3").size());
        tap(ZOOM);
        assertEquals(1, host.sprites("service_zoom4").size());
        float closest = map.getScale();
        // The third tap is the one that wraps around.
        tap(ZOOM);
        // after the closest level the button goes back to the farthest
        assertTrue(map.getScale() < scale);
        assertEquals(1, host.sprites("service_zoom1").size());
        assertTrue(closest > scale);
    }

    @Test
    public void theMapButtonsDoNothingWhileTheTutorialRuns() throws Exception {
        // No finishTutorial here, so the tutorial is still running when the buttons are tapped.
        start();
        CraftActions map = host.find(CraftActions.class).get(0);
        float scale = map.getScale();
        tap(ZOOM);
        tap(EYE);
        tap(XP_BAR);
        // A delta of 0 requires the scale to be exactly unchanged.
        assertEquals(scale, map.getScale(), 0);
        assertTrue(ServiceLocator.getSceneHost().getBuildingList().findById("admin").sprite.getVisible());
        assertTrue(shown(), host.dialogs().isEmpty());
    }

    @Test
    public void theEyeButtonHidesTheBuildingsAndShowsThemAgain() throws Exception {
        start();
        finishTutorial();
        // The same building objects are checked after both taps, so the second tap must restore
        // these sprites and not new ones.
        List<? extends MapBuilding> buildings = ServiceLocator.getSceneHost().getBuildingList().getItems();
        tap(EYE);
        for (MapBuilding building : buildings)
            assertFalse(building.getId(), building.sprite.getVisible());
        tap(EYE);
        for (MapBuilding building : buildings)
            assertTrue(building.getId(), building.sprite.getVisible());
    }

    @Test
    public void aTapOnTheXpBarShowsThePlayerInfo() throws Exception {
        start();
        finishTutorial();
        // Exp is read after adding 10 because it includes whatever the tutorial gave; with exp at
        // 10 the window would show 20 left to level 2.
        ServiceLocator.getSessionInfo().addExp(10);
        long exp = ServiceLocator.getSessionInfo().getExp();
        tap(XP_BAR);
        Dialog info = dialogWith(text(R.string.infoTitleText));
        assertNotNull(shown(), info);
        String all = GameHost.texts(info).toString();
        assertTrue(all, all.contains(String.format(text(R.string.gain_xp), exp)));
        // level 2 at 30 XP
        assertTrue(all, all.contains(String.format(text(R.string.next_level_xp_left), 30 - exp)));
        assertTrue(all, all.contains("(build 93)"));
        assertTrue(all, all.contains("Support ID: "));
    }

    @Test
    public void backAsksBeforeExitingAndYesSavesAndFinishes() throws Exception {
        start();
        finishTutorial();
        key(KeyEvent.KEYCODE_BACK);
        Dialog ask = dialogWith(text(R.string.exitGameWarning));
        assertNotNull(shown(), ask);
        // The second button turns the exit down: the activity keeps running.
        ask.findViewById(R.id.but_second).performClick();
        host.run(1);
        assertFalse(host.activity.isFinishing());

        // The XP makes the save distinguishable; closeDialogs clears whatever is open so the next
        // back press goes to the exit question.
        ServiceLocator.getSessionInfo().addExp(30);
        closeDialogs();
        long exp = ServiceLocator.getSessionInfo().getExp();
        key(KeyEvent.KEYCODE_BACK);
        dialogWith(text(R.string.exitGameWarning)).findViewById(R.id.but_first).performClick();
        host.run(1);
        assertTrue(host.activity.isFinishing());
        // The file on disk must already hold the exp reached before the yes, showing the exit path
        // saves.
        HashMap<String, Object> save = game().getSaveStorage().readProfile("profile0.sav", null);
        HashMap<String, Object> state = (HashMap<String, Object>) ((HashMap<String, Object>) save.get("profile")).get("state");
        assertEquals(exp, CommonUtils.toLong(state.get("exp")));
    }

    @Test
    public void backInBuildModeCancelsTheBuildInsteadOfAskingToExit() throws Exception {
        start();
        finishTutorial();
        // Tapping the road button enters build mode, which the test takes to be any nonzero mode.
        tap(ROAD);
        assertNotEquals(0, BuildPlacementLayer.getInstance().getMode());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, BuildPlacementLayer.getInstance().getMode());
        assertNull(shown(), dialogWith(text(R.string.exitGameWarning)));
    }

    @Test
    public void pauseSavesAndArmsNotificationsAndAResumeADayLaterCancelsThemAndGivesTheMarathonBonus() throws Exception {
        start();
        finishTutorial();
        ServiceLocator.getSessionInfo().addExp(30);
        closeDialogs();
        AlarmManager alarms = (AlarmManager) host.activity.getSystemService(Context.ALARM_SERVICE);
        // Only pause is called, with no stop, so both the save and the armed alarms come from
        // pausing.
        host.controller.pause();
        HashMap<String, Object> save = game().getSaveStorage().readProfile("profile0.sav", null);
        HashMap<String, Object> state = (HashMap<String, Object>) ((HashMap<String, Object>) save.get("profile")).get("state");
        assertEquals(ServiceLocator.getSessionInfo().getExp(), CommonUtils.toLong(state.get("exp")));
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // Sets the clock 25 hours past the current uptime reading, more than a day away.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 25 * HOUR);
        long before = money();
        // Resume must cancel every armed alarm and pay the marathon bonus for the time away.
        host.controller.resume();
        host.run(1);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // day 1 of the marathon: 100 island bucks (level factor 1)
        assertEquals(before + 100, money());
        assertNotNull(shown(), dialogWith("Day 1"));
    }

    @Test
    public void aPurchaseStartedFromTheBankEndsUnpaidWithNothingDelivered() throws Exception {
        start();
        finishTutorial();
        long before = money();
        // The bank fills its prices asynchronously, so the test waits until the $0.99 row is
        // shown.
        tap(ADD_MONEY);
        assertTrue(await(() -> dialogWith("$0.99") != null));
        Dialog bank = dialogWith("$0.99");
        assertNotNull(dialogWith("$4.99"));
        ((ViewGroup) bank.findViewById(R.id.linearLayout1)).getChildAt(0).performClick();
        host.run(3);
        assertFalse(bank.isShowing());
        assertEquals(before, money());
        assertTrue(shown(), host.dialogs().isEmpty());
        assertEquals(0, reports("payment"));
    }

    @Test
    public void aPaidPurchaseIsDeliveredOnceAndConsumed() throws Exception {
        start();
        finishTutorial();
        long before = money();
        // Marking the product paid beforehand makes the billing service complete the purchase
        // started from the bank.
        InAppBillingService.markPaid("bucks_small");
        tap(ADD_MONEY);
        assertTrue(await(() -> dialogWith("$0.99") != null));
        ((ViewGroup) dialogWith("$0.99").findViewById(R.id.linearLayout1)).getChildAt(0).performClick();
        host.run(1);
        assertEquals(before + 5000, money());
        assertNotNull(shown(), dialogWith(text(R.string.addedIslandBucksText, 5000)));
        assertTrue(host.labels().contains(CommonUtils.formatNumberSpaced(before + 5000)));
        // The payment report reaches the server on a network thread, hence the wait; the empty
        // owned list shows the purchase was consumed.
        assertTrue(await(() -> reports("payment") == 1));
        assertTrue(ownedPurchases().isEmpty());

        // After a restart the money stays the same and the added-bucks dialog does not reappear,
        // so the purchase is delivered only once.
        restart();
        assertEquals(before + 5000, money());
        assertNull(shown(), dialogWith(text(R.string.addedIslandBucksText, 5000)));
    }

    @Test
    public void aPurchasePaidWhileTheGameWasClosedIsDeliveredAtTheNextStart() throws Exception {
        // The product is marked paid before any game runs; the first start must find it, add 10
        // piastres, show the dialog and consume it.
        InAppBillingService.markPaid("piastres_small");
        start();
        assertEquals(10, ServiceLocator.getSessionInfo().getMoney2());
        assertNotNull(shown(), dialogWith(text(R.string.addedGoldenPiastresText, 10)));
        assertTrue(ownedPurchases().isEmpty());
    }

    private int reports(String kind) {
        int n = 0;
        // Counts the server's reports whose kind field equals the given one.
        for (HashMap<String, Object> report : host.server.getReports())
            if (kind.equals(report.get("kind")))
                n++;
        return n;
    }

    private List<String> ownedPurchases() {
        // Reads the purchase data list the billing service reports as owned for this package.
        return InAppBillingService.getInstance().getPurchases(host.activity.getPackageName())
                .getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
    }

    @Test
    public void aSavedIslandComesBackAfterARestart() throws Exception {
        start();
        finishTutorial();
        ServiceLocator.getSessionInfo().addExp(30);
        closeDialogs();
        long exp = ServiceLocator.getSessionInfo().getExp();
        long bucks = money();
        restart();
        assertTrue(Tutorial.getInstance().isCompleted());
        // The 30 XP added before the restart must still give level 2 after it.
        assertEquals(2, ServiceLocator.getSessionInfo().getLevel());
        assertEquals(exp, ServiceLocator.getSessionInfo().getExp());
        assertEquals(bucks, money());
        assertTrue(host.labels().contains(CommonUtils.formatNumberSpaced(bucks)));
        assertNotNull(ServiceLocator.getSceneHost().getBuildingList().findById("admin"));
    }

    @Test
    public void theRestoreWindowListsLocalAndServerBackupsAndRestoresTheChosenOne() throws Exception {
        start();
        finishTutorial();
        // the load at this start keeps a local backup of the level-1 island and uploads it
        restart();
        ServiceLocator.getSessionInfo().addExp(30);
        closeDialogs();
        // the save every five minutes uploads the level-2 island
        host.run(301);
        ServiceLocator.getSessionInfo().addExp(100);
        closeDialogs();
        assertEquals(3, ServiceLocator.getSessionInfo().getLevel());

        // Menu item 4 opens the restore window.
        menu(4);
        GridView grid = (GridView) dialogWithView(R.id.gridView).findViewById(R.id.gridView);
        // The server's backups arrive asynchronously, so the test waits for all four cells.
        assertTrue(await(() -> grid.getAdapter().getCount() == 4));
        // the live island (level 3) first, then the local backup (1) and the server's (1 and 2)
        assertEquals("3", level(grid, 0));
        // The order of the server's backups is not fixed, so the cell showing level 2 is searched
        // for from position 1 onward.
        int server = 1;
        while (!"2".equals(level(grid, server)))
            server++;
        grid.performItemClick(null, server, 0);
        host.run(1);
        // The first button of the confirmation starts the restore; its reply comes from the
        // server, hence the wait.
        dialogWith(text(R.string.confirmLoadText)).findViewById(R.id.but_first).performClick();
        assertTrue(await(() -> dialogWith(text(R.string.islandRestoredText)) != null));
        assertEquals(2, ServiceLocator.getSessionInfo().getLevel());
    }

    private static String level(GridView grid, int position) {
        // A fresh cell is built through the adapter with no view to reuse, so its level text can
        // be read without scrolling the grid.
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((android.widget.TextView) cell.findViewById(R.id.text_level)).getText().toString();
    }

    @Test
    public void whenNoSaveCanBeReadTheRestoreWindowOpensAndContinueStartsANewIsland() throws Exception {
        start();
        finishTutorial();
        leave();
        // Every file whose name begins with profile is overwritten with bytes that are not a save,
        // so the next start can read none of them.
        for (String file : host.activity.fileList()) {
            if (file.startsWith("profile")) {
                FileOutputStream out = host.activity.openFileOutput(file, 0);
                out.write("not a save".getBytes());
                out.close();
            }
        }
        start();
        // the window with the live island (a new one) waits for the server's list
        assertTrue(await(() -> dialogWith(text(R.string.loadingBackupsInfoText)) == null));
        GridView grid = (GridView) dialogWithView(R.id.gridView).findViewById(R.id.gridView);
        // the player leaves and comes back while the window waits
        host.controller.pause().resume();
        host.run(1);
        // Position 0 is the live island, which here is the new one built at start.
        grid.performItemClick(null, 0, 0);
        host.run(1);
        dialogWith(text(R.string.confirmLoadText)).findViewById(R.id.but_first).performClick();
        host.run(2);
        assertEquals(1000, money());
        assertEquals(0, Tutorial.getInstance().getTutorialStep());
        assertNotNull(ServiceLocator.getSceneHost().getBuildingList().findById("admin"));
    }

    @Test
    public void whileAwayTheArmedNotificationsShowAndAPushFromThePortalToo() throws Exception {
        start();
        finishTutorial();
        host.controller.pause();
        AlarmManager alarms = (AlarmManager) host.activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Moves the clock 21 hours on while the game is paused.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 21 * HOUR);
        // Fires only the alarms whose trigger time has passed by then.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (alarm.getTriggerAtMs() <= SystemClock.uptimeMillis())
                shadowOf(alarms).fireAlarm(alarm);
        // Idling the main looper runs the receivers the fired alarms and the broadcast reach.
        shadowOf(getMainLooper()).idle();
        List<String> titles = shownNotifications(notifications, Notification.EXTRA_TITLE);
        assertTrue(titles.toString(), titles.contains(IslandGameManager.localize("notify_tourists_missingTitle")));

        Application app = RuntimeEnvironment.getApplication();
        // A broadcast shaped like a push message, with its sender and message text in the extras.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("sender", "funzay").putExtra("fzmessage", "A new island event starts"));
        shadowOf(getMainLooper()).idle();
        // The receiver hands the message to a service; Robolectric does not run started services,
        // so the test creates and starts it itself.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), push.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
        // The service may post its notification from another thread, hence the wait.
        assertTrue(await(() -> shownNotifications(notifications, Notification.EXTRA_TEXT).contains("A new island event starts")));

        // Resuming the game must clear every notification it showed.
        host.controller.resume();
        host.run(1);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** The given field (EXTRA_TITLE, EXTRA_TEXT) of the notifications in the status bar. */
    private static List<String> shownNotifications(NotificationManager manager, String field) {
        List<String> out = new java.util.ArrayList<String>();
        for (Notification n : shadowOf(manager).getAllNotifications())
            out.add(String.valueOf(n.extras.getCharSequence(field)));
        return out;
    }

    @Test
    public void atLevelThreeTwoDaysOnTheGameAsksForARatingThatOpensTheMarket() throws Exception {
        start();
        finishTutorial();
        leave();
        // Forty-nine hours later at level 1 the game must not ask for a rating.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 49 * HOUR);
        start();
        assertNull("level 1", dialogWith(text(R.string.rateText)));
        ServiceLocator.getSessionInfo().addExp(100);
        leave();
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 49 * HOUR);
        start();
        // At level 3 after another 49 hours the rating question is expected.
        Dialog rate = dialogWith(text(R.string.rateText));
        assertNotNull(shown(), rate);
        // Yes must start an activity for this package's market details page.
        rate.findViewById(R.id.but_first).performClick();
        host.run(1);
        Intent market = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("market://details?id=" + host.activity.getPackageName(), market.getDataString());

        leave();
        // Once the player has rated, a later start must not ask again.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 49 * HOUR);
        start();
        assertNull("rated already", dialogWith(text(R.string.rateText)));
    }

    @Test
    public void theMenuShowsTheHelpPageAndTheOtherGamesTheServerLists() throws Exception {
        start();
        finishTutorial();
        // Menu item 0 opens the help page from the app's assets.
        menu(0);
        WebView page = (WebView) dialogWithView(R.id.webview).findViewById(R.id.webview);
        assertEquals("file:///android_asset/en/help.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset throws when it is missing, so this shows the loaded page exists.
        host.activity.getAssets().open("en/help.html").close();
        closeDialogs();

        // The server is given a game list entry before the list is requested.
        host.server.send("device-2", "mg&proj=com.example.sailing&vercode=7");
        menu(1);
        ListView games = (ListView) dialogWithView(R.id.listview).findViewById(R.id.listview);
        // The list fills from the server's reply, hence the wait for its single row.
        assertTrue(await(() -> games.getAdapter().getCount() == 1));
        View row = games.getAdapter().getView(0, null, games);
        assertEquals("com.example.sailing", ((android.widget.TextView) row.findViewById(R.id.package_caption)).getText().toString());
        // The row's action button must open the market page of the listed package.
        row.findViewById(R.id.button_action).performClick();
        assertEquals("market://details?id=com.example.sailing", shadowOf(host.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theMenuSwitchesTheGraphicsToLowDetailAndTheChoiceStays() throws Exception {
        start();
        finishTutorial();
        // Menu item 2 switches to low detail, seen through the resource cache reporting not ready.
        menu(2);
        assertFalse(ServiceLocator.getResourceCache().isReady());
        restart();
        assertFalse(ServiceLocator.getResourceCache().isReady());
        key(KeyEvent.KEYCODE_MENU);
        AlertDialog menu = (AlertDialog) dialogWith(text(R.string.mainMenuTitle));
        // After the restart, position 2 of the menu reads the low-detail label.
        assertEquals(text(R.string.mainMenuDetailLowText), menu.getListView().getAdapter().getItem(2));
    }

    @Test
    public void aSaveMadeAheadOfTheDeviceClockShowsTheTimeCheatWarning() throws Exception {
        start();
        finishTutorial();
        leave();
        // the save was written an hour "later" than the clock now reads: the clock was put back
        HashMap<String, Object> save = game().getSaveStorage().readProfile("profile0.sav", null);
        HashMap<String, Object> state = (HashMap<String, Object>) ((HashMap<String, Object>) save.get("profile")).get("state");
        HashMap<String, Object> time = (HashMap<String, Object>) state.get("time");
        // Adds 3600 to the stored time base, one hour per the comment above; the value is read as
        // a Double.
        time.put("timeBaseSource", (Double) time.get("timeBaseSource") + 3600);
        game().getSaveStorage().writeProfile(save, "profile0.sav", false);
        start();
        assertNotNull(shown(), dialogWith(text(R.string.soc_timecheatMessage1)));
        // Loading that save must count exactly one cheat.
        assertEquals(1, TimeManager.getInstance().getCheatsCount());
    }
}
