/*
 * Drives the island game through Robolectric to check the server-started events end to end. Each
 * test gets a fresh GameHost from startGame and may register an event on host.server through the
 * map and list helpers. serve then triggers a profile sync and waits until the item registry
 * reports the event active. tapEvent then opens the event's window from the left column, and the
 * test presses the window's buttons and checks session money, resources, counters, buildings and
 * the registry. The host field is shared by every helper and exists only between startGame and
 * stopGame. Events must be served before tapEvent, and each helper advances the host after a click
 * so that the dialogs and state changes it posts have landed before anything is asserted.
 */
package com.garsanex.android.islandcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.islandcn.quest.QuestTracker;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The server's events (group F): each is started on the stand-in server, reaches the game in the
 * reply to its profile sync, shows in the left event column, and opens its window on a tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = {"com.garsanex"})
public class EventJobsTest {
    // Set by startGame for each test and stopped by stopGame; every helper reads it, so the
    // helpers work only between those two calls.
    private GameHost host;

    @Before
    public void startGame() throws Exception {
        // A new game for every test, so the events, money and dialogs of one test never reach the
        // next.
        host = GameHost.start();
        // Lets the game run its first steps before the tutorial is touched.
        host.run(3);
        // Events run for players past the tutorial: it is taken step by step as the game does.
        while (!Tutorial.getInstance().isCompleted())
            Tutorial.getInstance().nextTutorialStep();
        host.run(1);
        // Presses btn_ok on every dialog still open after the tutorial, so each test starts with
        // no dialog on screen. A dialog without that button would make findViewById return null
        // and performClick throw.
        for (Dialog dialog : host.dialogs())
            dialog.findViewById(R.id.btn_ok).performClick();
        // One more step so the dismissals are processed before any test runs.
        host.run(1);
    }

    @After
    public void stopGame() {
        // Ends the host started in startGame; without it the next test's start would meet this
        // game's leftovers.
        host.stop();
    }

    /** A map of the given keys and values, as the server's JSON gives it. */
    private static HashMap<String, Object> map(Object... kv) {
        // Keys sit at even positions and values at odd ones: map("a", 1, "b", 2) gives {a=1, b=2}.
        // An odd count throws ArrayIndexOutOfBoundsException at kv[i + 1], a key that is not a
        // String throws ClassCastException, and a repeated key keeps its last value.
        HashMap<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static ArrayList<Object> list(Object... items) {
        // Copied into a new ArrayList because Arrays.asList alone is fixed-size, and the chest
        // loops call add on the result.
        return new ArrayList<Object>(Arrays.asList(items));
    }

    // One reward entry; reward("stat", "money2", 10) is {type=stat, id=money2, count=10}.
    private static HashMap<String, Object> reward(String type, String id, int count) {
        return map("type", type, "id", id, "count", count);
    }

    /** A random chest that costs the piastres and holds the bucks. */
    private static HashMap<String, Object> chest(String title, int price, int bucks) {
        // min_count and max_count are both set to bucks, so the prize is fixed; chest("Small", 5,
        // 100) always yields 100 bucks, which is what the random chest test expects.
        HashMap<String, Object> bonus = map("items", list(map("type", "money1", "value", "money1",
                "min_count", bucks, "max_count", bucks)));
        // The single bonus has weight 1, so it is the only one that can be drawn; the list entry
        // is empty.
        return map("title", title, "text", "A chest of bucks", "price", price, "list", list(),
                "bonuses", list(map("id", "bucks", "weight", 1, "bonus", bonus)));
    }

    /**
     * The server starts the event for a day; the game's next profile sync (timer, level-up or
     * load) brings it into the event column.
     */
    private void serve(int id, String type, HashMap<String, Object> options) {
        // timeEnd is the current game time plus 86400. The (long) cast makes the sum long
        // arithmetic, and lifeCounter 1 and displayable true let the event be shown.
        host.server.addEvent(map("eventId", id, "type", type, "timeEnd", (long) TimeManager.getTime() + 86400,
                "lifeCounter", 1, "displayable", true, "options", options));
        // Starts the sync whose reply carries the event; nothing reaches the game until a sync
        // happens.
        ServiceLocator.getGameController().sendProfileToServer();
        // Fails the test if the registry has no active event with this id after a wait of 30.
        assertTrue(host.runUntil(() -> ServiceLocator.getItemRegistry().findActiveById(id) != null, 30));
        // One more step so the column can add the event's icon before tapEvent looks for it.
        host.run(1);
    }

    /** A tap on the event's icon in the left column (one slot at this screen size). */
    private Dialog tapEvent() {
        // Takes the first event column found and the first child of its menu, then taps that
        // child's centre through host.tap. The tap thus goes through the same touch path as a
        // player's.
        EventBarLayer bar = host.find(EventBarLayer.class).get(0);
        float[] at = GameHost.center(bar.eventMenu.getChildren().get(0));
        host.tap(at[0], at[1]);
        host.run(1);
        // Whatever dialog opened last; null if the tap opened none.
        return top();
    }

    // The newest dialog is taken to be the last one host.dialogs() lists. When no dialog is open
    // it returns null, so a chained findViewById would then throw NullPointerException.
    private Dialog top() {
        List<Dialog> dialogs = host.dialogs();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Lets the click's posted work run, such as opening a confirmation or updating labels,
        // before the caller asserts.
        host.run(1);
    }

    private static String text(Dialog dialog, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void donationPursuitChestIsTakenOnceTheEventResourceReachesItsCost() throws Exception {
        // Chest i costs 50 × i and pays 10 × i piastres, so chest 1 costs 50 and pays 10, and
        // chest 2 costs 100.
        ArrayList<Object> chests = list();
        for (int i = 1; i <= 6; i++)
            chests.add(map("id", i, "cost", 50 * i, "title", "Chest " + i, "text", "Rewards",
                    "resources", list(reward("stat", "money2", 10 * i))));
        // 60 torches are in stock before the event arrives: 60 ≥ 50, so chest 1 shows Take, while
        // 60 < 100, so chest 2 still shows its cost, 100.
        ServiceLocator.getSessionInfo().getResources().addResource("torch_fire", 60);
        serve(43, "donatPursuit", map("resource", "torch_fire", "title", "Torch race", "text", "Collect <b>torches</b>",
                "chests", chests));

        Dialog window = tapEvent();
        List<String> texts = GameHost.texts(window);
        assertTrue(texts.toString(), texts.contains("Torch race"));
        assertEquals("Take", text(window, R.id.chest1_price));
        assertEquals("100", text(window, R.id.chest2_price));

        // The image opens the chest's pack window; closing that window is what takes the chest.
        click(window, R.id.chest1_image);
        Dialog pack = top();
        assertTrue(GameHost.texts(pack).toString(), GameHost.texts(pack).contains("Chest 1"));
        // Read after the pack opens and before it closes, so the +10 counted below is the close
        // alone.
        long piastres = ServiceLocator.getSessionInfo().getMoney2();
        click(pack, R.id.btn_close);
        assertEquals(piastres + 10, ServiceLocator.getSessionInfo().getMoney2());
        assertEquals("Done", text(window, R.id.chest1_price));
        // top() is now the confirmation dialog shown after the chest was taken, not the event
        // window.
        assertTrue(GameHost.texts(top()).contains("Scroll bought."));
    }

    @Test
    public void lotteryTicketBoughtOnGooglePlayGetsItsNumberFromTheServer() throws Exception {
        // Only a title and a text are given; the window starts with no ticket, so it shows You
        // have 0.
        serve(41, "lottery", map("title", "Island lotto", "text", "Win a villa"));
        Dialog window = tapEvent();
        assertTrue(GameHost.texts(window).contains("Island lotto"));
        assertEquals("You have 0", text(window, R.id.you_have_ticket_simple));

        // Marks the product as paid before the button is pressed, so the billing flow that the
        // click starts finds it paid.
        InAppBillingService.markPaid("lotto_ticket_simple");
        click(window, R.id.buyButton01);
        // Waits until any stored ticket carries a number field, which happens only once the
        // server's answer to the purchase is in.
        assertTrue(host.runUntil(() -> {
            ResourceManager rm = ServiceLocator.getSessionInfo().getResources();
            for (String order : rm.getTicketIds())
                if (rm.getTicket(order).get("number") != null)
                    return true;
            return false;
        }, 30));
        // The window is opened again from the column, and the new one reads 1.
        window = tapEvent();
        assertEquals("You have 1", text(window, R.id.you_have_ticket_simple));
    }

    @Test
    public void christmasEventOpensTheChristmasWindowThroughTheGamesDispatcher() throws Exception {
        serve(44, "xmas", map());
        Dialog window = tapEvent();
        // The toString message lists every text in the window if the title is not found.
        assertTrue(GameHost.texts(window).toString(), GameHost.texts(window).contains("Christmas event"));
        click(window, R.id.but_close);
        // but_close must leave no dialog at all, not merely hide this one.
        assertTrue(host.dialogs().isEmpty());

        // the game is opened again: the event column of the scene it replaced follows no more events
        EventBarLayer old = host.find(EventBarLayer.class).get(0);
        // Keeps the old column's menu object so that, after the restart, the check below can see
        // whether the old layer's field was reassigned.
        Object column = old.eventMenu;
        // The old activity goes through pause, stop and destroy, as the platform would do when it
        // closes it.
        host.controller.pause().stop().destroy();
        // Both host.controller and host.activity are replaced, so find, tap and dialogs work on
        // the new activity from here on.
        host.controller = Robolectric.buildActivity(IslandActivity.class).setup();
        host.activity = host.controller.get();
        host.run(3);
        serve(45, "halloween", map());
        // Two icons: the Christmas event from before the restart and the Halloween event served
        // now.
        assertEquals(2, host.find(EventBarLayer.class).get(0).eventMenu.getChildren().size());
        assertTrue(old.eventMenu == column);
    }

    @Test
    public void halloweenPumpkinsAreBoughtForPiastresInTheProgressWindow() throws Exception {
        // 50 piastres are added so the 20-piastre pumpkins can be afforded; the balance is read
        // only after the addition.
        ServiceLocator.getSessionInfo().addMoney2(50);
        long piastres = ServiceLocator.getSessionInfo().getMoney2();
        serve(45, "halloween", map());
        Dialog window = tapEvent();
        assertTrue(GameHost.texts(window).toString(), GameHost.texts(window).contains("Halloween"));
        // Each child of linear_resources is one resource row; row 0 is the pumpkins, with a target
        // of 10.
        ViewGroup rows = (ViewGroup) window.findViewById(R.id.linear_resources);
        assertEquals("0/10", ((TextView) rows.getChildAt(0).findViewById(R.id.count)).getText().toString());

        // The row's buy button asks for a confirmation rather than buying at once.
        rows.getChildAt(0).findViewById(R.id.button_buy_building).performClick();
        host.run(1);
        Dialog confirm = top();
        assertTrue(GameHost.texts(confirm).toString(), GameHost.texts(confirm).contains("Buy 10 Pumpkin for 20?"));
        // but_first is the confirming button; it adds 10 pumpkins and takes 20 piastres.
        click(confirm, R.id.but_first);
        assertEquals(10, ServiceLocator.getSessionInfo().getResources().getCount("pumpkin"));
        assertEquals(piastres - 20, ServiceLocator.getSessionInfo().getMoney2());
        // The same row object now reads Collected, so the window updates in place without being
        // reopened.
        assertEquals("Collected", ((TextView) rows.getChildAt(0).findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void thanksgivingEventOpensItsWindowThroughTheGamesDispatcher() throws Exception {
        serve(46, "thanksgiving_day", map());
        Dialog window = tapEvent();
        assertTrue(GameHost.texts(window).toString(), GameHost.texts(window).contains("Thanksgiving Day"));
        click(window, R.id.but_close);
        assertTrue(host.dialogs().isEmpty());
    }

    @Test
    public void serverPushedCommandsRunInTheReplyToTheProfileSync() throws Exception {
        // 16384 is bit 14. It is set here so that resetFlags clearing it can be seen below.
        ServiceLocator.getSessionInfo().addFlag(16384);
        // act 0 and then act 1 for the same quest are queued in this order; the test expects the
        // quest to end finished.
        host.server.pushAction(map("action", "questAction", "act", 0, "quest", "quest_albert"));
        host.server.pushAction(map("action", "questAction", "act", 1, "quest", "quest_albert"));
        host.server.pushAction(map("action", "resendStatRequest", "metrics", list("counter_launch_times")));
        host.server.pushAction(map("action", "resetFlags", "flags", 16384));
        host.server.pushAction(map("action", "recalc", "items", list("staff", "energy")));
        host.server.pushAction(map("action", "resetTimeCheat"));
        // All six queued commands travel back in the reply to this one sync.
        ServiceLocator.getGameController().sendProfileToServer();

        // The object ServiceLocator returns here is used as the QuestTracker; any other type would
        // throw ClassCastException.
        QuestTracker quests = (QuestTracker) ServiceLocator.getFriendList();
        assertTrue(host.runUntil(() -> quests.isQuestFinished("quest_albert"), 30));
        host.run(1);
        // The quest's end shows a Congratulations! dialog on top.
        assertTrue(GameHost.texts(top()).contains("Congratulations!"));
        // Masking with 16384 checks that the one bit set above was cleared by the resetFlags
        // command.
        assertEquals(0, ServiceLocator.getSessionInfo().getFlags() & 16384);
        // resendStatRequest must cause a report of kind stat naming counter_launch_times to reach
        // the server.
        assertTrue(host.runUntil(() -> host.server.getReports().stream().anyMatch(r -> "stat".equals(r.get("kind"))
                && "counter_launch_times".equals(r.get("metrics"))), 30));
    }

    @Test
    public void randomChestIsOpenedForPiastresAndShowsItsPrize() throws Exception {
        // 20 piastres are added, which covers the 5 the small chest costs.
        ServiceLocator.getSessionInfo().addMoney2(20);
        serve(42, "randomChests", map("title", "Lucky chests", "chests", list(chest("Small", 5, 100), chest("Big", 15, 500))));
        Dialog window = tapEvent();
        assertTrue(GameHost.texts(window).toString(), GameHost.texts(window).contains("Lucky chests"));
        View small = window.findViewById(R.id.chest1_layout);
        assertEquals("Open for 5", ((TextView) small.findViewById(R.id.buy_chest_button_text)).getText().toString());
        // chests without an icon of their own show the default hats
        assertTrue(((ImageView) small.findViewById(R.id.chest_image)).getDrawable() != null);
        assertTrue(((ImageView) window.findViewById(R.id.chest2_layout).findViewById(R.id.chest_image)).getDrawable() != null);

        // Bucks and piastres are read just before the purchase, so the changes checked below come
        // from this click alone.
        long bucks = ServiceLocator.getCounterSource().getAmount();
        long piastres = ServiceLocator.getSessionInfo().getMoney2();
        small.findViewById(R.id.buy_chest_button).performClick();
        host.run(1);
        assertEquals(piastres - 5, ServiceLocator.getSessionInfo().getMoney2());
        // The small chest's fixed bonus gives exactly 100 bucks.
        assertEquals(bucks + 100, ServiceLocator.getCounterSource().getAmount());
        // The prize dialog must show both the amount and the currency name.
        assertTrue(GameHost.texts(top()).toString(), GameHost.texts(top()).contains("100"));
        assertTrue(GameHost.texts(top()).toString(), GameHost.texts(top()).contains("Island bucks"));
    }

    @Test
    public void offeredBuildingIsBoughtAndPlacedAndTheOfferEnds() throws Exception {
        serve(50, "purchaseBuilding", map("title", "Villa week", "text", "A villa for your guests", "building", "house_small"));
        Dialog offer = tapEvent();
        assertTrue(GameHost.texts(offer).toString(), GameHost.texts(offer).contains("Villa week"));
        // The offer's build_but opens the building's info window; the info window's build_but then
        // starts placement.
        click(offer, R.id.build_but);
        Dialog info = top();
        assertTrue(GameHost.texts(info).contains("Small house"));
        long money = ServiceLocator.getCounterSource().getAmount();
        click(info, R.id.build_but);
        assertTrue(BuildPlacementLayer.getInstance().getMode() != 0);
        // The same tap as in place(): OK on the placement bar, which confirms the building.
        host.tap(360, 40);
        host.run(2);
        // Placing the house charges its price of 150, and the offer leaves the registry.
        assertEquals(money - 150, ServiceLocator.getCounterSource().getAmount());
        assertEquals(null, ServiceLocator.getItemRegistry().findActiveById(50));
    }

    @Test
    public void olympiadWalkersFromThePierGiveOlympicFireForEnergy() throws Exception {
        serve(48, "olympiad", map());
        // The boat's arrival at the pier starts the walkers towards the admin building.
        assertTrue(host.runUntil(() -> !host.sprites("badge_helmet").isEmpty(), 90));
        assertEquals(1, host.sprites("events/olympic_pier_badge").size());
        // The tap goes to the centre of the sprite's parent, the walker that carries the badge.
        float[] at = GameHost.center(host.sprites("badge_helmet").get(0).getParent());
        host.tap(at[0], at[1]);
        host.run(3);
        assertTrue(ServiceLocator.getSessionInfo().getResources().getCount("torch_fire") > 0);
        // The tap costs one point of action energy, so energy falls from its maximum to maximum −
        // 1.
        assertEquals(ServiceLocator.getSessionInfo().getMaxActionEnergy() - 1, ServiceLocator.getSessionInfo().getActionEnergy());

        Dialog window = tapEvent();
        assertTrue(GameHost.texts(window).toString(), GameHost.texts(window).contains("Olympiad"));
    }

    @Test
    public void chestPursuitWalkersGivePointsThatBuyAChest() throws Exception {
        ArrayList<Object> chests = list();
        // Here ids and costs are sent as strings; chest i costs 10 × i points and pays 5 × i
        // piastres, so chest 1 costs 10 and pays 5.
        for (int i = 1; i <= 4; i++)
            chests.add(map("id", String.valueOf(i), "cost", String.valueOf(10 * i), "title", "Chest " + i, "text", "Piastres",
                    "resources", list(reward("stat", "money2", 5 * i))));
        serve(40, "chestPursuit", map("title", "Diamond hunt", "text", "Catch the walkers", "buildings", list(),
                "walkers", map("count", 2, "energy", 1, "chance", "1.0", "point_drop", 10), "chests", chests));
        // The walkers come from the pier; a tap costs energy and drops points.
        assertTrue(host.runUntil(() -> !host.sprites("chestpursuit_walkers").isEmpty(), 30));
        float[] at = GameHost.center(host.sprites("chestpursuit_walkers").get(0).getParent());
        host.tap(at[0], at[1]);
        host.run(3);
        // One tap gives 10 points, as point_drop says.
        assertEquals(10, ServiceLocator.getSessionInfo().getCounter("simple_points"));
        assertEquals(ServiceLocator.getSessionInfo().getMaxActionEnergy() - 1, ServiceLocator.getSessionInfo().getActionEnergy());

        Dialog window = tapEvent();
        assertTrue(GameHost.texts(window).toString(), GameHost.texts(window).contains("You have 10 points"));
        click(window, R.id.chest1_image);
        // The chest's info window shows its reward, Golden piastres.
        assertTrue(GameHost.texts(top()).toString(), GameHost.texts(top()).contains("Golden piastres"));
        // Closing the info window asks to spend 10 points, which is chest 1's cost.
        click(top(), R.id.btn_close);
        Dialog confirm = top();
        assertTrue(GameHost.texts(confirm).contains("Buy for 10 points?"));
        long piastres = ServiceLocator.getSessionInfo().getMoney2();
        click(confirm, R.id.but_first);
        assertEquals(piastres + 5, ServiceLocator.getSessionInfo().getMoney2());
        // The 10 points cover the 10-point cost exactly, so the counter ends at 0.
        assertEquals(0, ServiceLocator.getSessionInfo().getCounter("simple_points"));
        assertEquals("Bought", text(window, R.id.chest1_price));
    }

    @Test
    public void aChestPursuitWithCostsSentAsNumbersOpensItsWindowAndItsDiscountsEndWithIt() throws Exception {
        ArrayList<Object> chests = list();
        // The same chests as above, but with costs as numbers, to show that this form also opens
        // the window.
        for (int i = 1; i <= 4; i++)
            chests.add(map("id", String.valueOf(i), "cost", 10 * i, "title", "Chest " + i, "text", "Piastres",
                    "resources", list(reward("stat", "money2", 5 * i))));
        // This event ends 60 after now and cuts house_small by 50 percent for its duration.
        host.server.addEvent(map("eventId", 41, "type", "chestPursuit", "timeEnd", (long) TimeManager.getTime() + 60,
                "lifeCounter", 1, "displayable", true, "options", map("title", "Diamond hunt", "text", "Catch the walkers",
                        "buildings", list(map("name", "house_small", "discount", 50)),
                        "walkers", map("count", 2, "energy", 1, "chance", "1.0", "point_drop", 10), "chests", chests)));
        ServiceLocator.getGameController().sendProfileToServer();
        assertTrue(host.runUntil(() -> ServiceLocator.getItemRegistry().findActiveById(41) != null, 30));
        host.run(1);
        // 150 with 50 percent off gives 75. assertEquals here compares boxed objects, so the
        // stored value must be an Integer to match.
        assertEquals(75, ServiceLocator.getStorageRegistry().getBuilding("house_small").get("money1"));
        Dialog window = tapEvent();
        assertTrue(GameHost.texts(window).toString(), GameHost.texts(window).contains("You have 0 points"));
        window.dismiss();

        // once the pursuit is over the house costs its price again
        assertTrue(host.runUntil(() -> Integer.valueOf(150).equals(ServiceLocator.getStorageRegistry().getBuilding("house_small").get("money1")), 90));
    }

    @Test
    public void moneyBonusPackPaidOnGooglePlayDepositsItsPiastresAndEndsTheOffer() throws Exception {
        // The offer pays 120 piastres once the product named by inappcode is paid.
        serve(49, "moneyBonusPack", map("inappcode", "super_sale_piastres", "money2", 120, "sale", 30));
        Dialog offer = tapEvent();
        assertTrue(GameHost.texts(offer).toString(), GameHost.texts(offer).contains("120"));
        long piastres = ServiceLocator.getSessionInfo().getMoney2();
        InAppBillingService.markPaid("super_sale_piastres");
        click(offer, R.id.btn_buy);
        // Two extra steps give the billing answer and the deposit time to finish.
        host.run(2);
        assertEquals(piastres + 120, ServiceLocator.getSessionInfo().getMoney2());
        assertTrue(GameHost.texts(top()).contains("You got 120 golden piastres."));
        // A paid offer is removed from the registry.
        assertEquals(null, ServiceLocator.getItemRegistry().findActiveById(49));
    }

    @Test
    public void discountCutsThePriceTheShopShowsAndChargesUntilTheSaleEnds() throws Exception {
        // A 30 percent cut on the 150 house gives 150 − 45 = 105, the price the shop must show and
        // charge.
        host.server.addEvent(map("eventId", 51, "type", "discount", "timeEnd", (long) TimeManager.getTime() + 60,
                "lifeCounter", 1, "displayable", true, "options", map("buildings", list("house_small"), "discount", 30)));
        ServiceLocator.getGameController().sendProfileToServer();
        assertTrue(host.runUntil(() -> ServiceLocator.getItemRegistry().findActiveById(51) != null, 10));
        host.run(1);
        tapEvent();
        Dialog shop = top();
        ((GridView) shop.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        host.run(1);
        assertTrue(GameHost.texts(top()).toString(), GameHost.texts(top()).contains("105"));
        long money = ServiceLocator.getCounterSource().getAmount();
        click(top(), R.id.build_but);
        // The placement that build_but starts is confirmed by place().
        place();
        assertEquals(money - 105, ServiceLocator.getCounterSource().getAmount());

        // Once the 60 have passed, the discount event leaves the registry and the price goes back
        // to 150.
        assertTrue(host.runUntil(() -> ServiceLocator.getItemRegistry().findActiveById(51) == null, 90));
        assertEquals(150, ServiceLocator.getStorageRegistry().getBuilding("house_small").get("money1"));
    }

    @Test
    public void storeUpdatePackPaidOnGooglePlayDepositsItsPiastresAndEndsTheEvent() throws Exception {
        serve(52, "storeUpdate", map());
        Dialog window = tapEvent();
        long piastres = ServiceLocator.getSessionInfo().getMoney2();
        // The product id must match what the storeUpdate window buys; the pack pays 20 piastres.
        InAppBillingService.markPaid("com.elravo.islandhd.bonuspack1");
        click(window, R.id.buy_event_cert);
        host.run(2);
        assertEquals(piastres + 20, ServiceLocator.getSessionInfo().getMoney2());
        assertTrue(GameHost.texts(top()).toString(), GameHost.texts(top()).contains("You got 20 golden piastres."));
        assertEquals(null, ServiceLocator.getItemRegistry().findActiveById(52));
    }

    @Test
    public void resourcesPackBoughtForBucksAddsItsResourcesAndIsUsedUp() throws Exception {
        // The pack can be bought twice (count 2), costs 100 bucks and gives 5 wood.
        serve(53, "resourcesDiscount", map("title", "Wood sale", "text", "", "packs", list(map("id", "wood_pack",
                "caption", "Wood", "icon", "", "count", 2, "price", 100, "resources", list(map("id", "wood", "count", 5))))));
        Dialog window = tapEvent();
        ViewGroup cells = (ViewGroup) window.findViewById(R.id.linearLayout1);
        // Cell 0 opens the pack's window; closing that window with btn_close is the purchase.
        cells.getChildAt(0).findViewById(R.id.table_cell).performClick();
        host.run(1);
        long wood = ServiceLocator.getSessionInfo().getResources().getCount("wood");
        long money = ServiceLocator.getCounterSource().getAmount();
        click(top(), R.id.btn_close);
        assertTrue(GameHost.texts(top()).contains("Scroll bought."));
        assertEquals(money - 100, ServiceLocator.getCounterSource().getAmount());
        assertEquals(wood + 5, ServiceLocator.getSessionInfo().getResources().getCount("wood"));
        // One of the two buys is used up, so the cell shows x1.
        assertEquals("x1", ((TextView) cells.getChildAt(0).findViewById(R.id.item_count)).getText().toString());
    }

    @Test
    public void valentineWindowListsItsFourStagesAndRefusesTheCastleBeforeThem() throws Exception {
        serve(47, "valentine_day", map());
        Dialog window = tapEvent();
        List<String> texts = GameHost.texts(window);
        // Both the first and the fourth stage must be listed; the middle two are not checked.
        assertTrue(texts.toString(), texts.contains("Stage 1: Fountain") && texts.contains("Stage 4: Ceremony"));
        click(window, R.id.build_event_buiding);
        // The castle button refuses with a message while the stages are unfinished.
        assertTrue(GameHost.texts(top()).contains("The Valentine event is not finished."));
    }

    /** Confirms the placement just started (OK on the placement bar; the building stands mid-screen). */
    private void place() {
        // Fails at once if no placement is under way, rather than tapping the map by mistake.
        assertTrue(BuildPlacementLayer.getInstance().getMode() != 0);
        host.tap(360, 40);
        host.run(2);
    }

    @Test
    public void valentineFountainThenHeartsBoughtForPiastresCompleteTheFirstStage() throws Exception {
        // Enough bucks for the fountain and enough piastres for the hearts.
        ServiceLocator.getSessionInfo().addMoney1(1000);
        ServiceLocator.getSessionInfo().addMoney2(50);
        serve(47, "valentine_day", map());
        click(tapEvent(), R.id.fountain_buy_btn);
        click(top(), R.id.build_but);
        place();
        // The fountain that place() confirmed is now on the island, exactly once.
        assertEquals(1, ServiceLocator.getSceneHost().countBuildings("VD_fountain_13"));

        Dialog window = tapEvent();
        // The window is opened afresh after placement; it shows the fountain as being built and no
        // hearts yet.
        assertEquals("Building the fountain", text(window, R.id.fountain_txt));
        assertEquals("0/10", text(window, R.id.heart_count));
        long piastres = ServiceLocator.getSessionInfo().getMoney2();
        click(window, R.id.heart_event_img);
        assertTrue(GameHost.texts(top()).toString(), GameHost.texts(top()).contains("Buy 10 Heart for 20?"));
        // Confirming buys 10 hearts for 20 piastres, which ends the first stage.
        click(top(), R.id.but_first);
        assertEquals(piastres - 20, ServiceLocator.getSessionInfo().getMoney2());
        assertEquals("Fountain done", text(window, R.id.fountain_txt));

        // The hearts pay for the second stage, the garden, whose placement starts.
        click(window, R.id.garden_buy_btn);
        List<String> garden = GameHost.texts(top());
        // The garden's info shows Collected because the hearts just bought cover its cost.
        assertTrue(garden.toString(), garden.contains("Garden") && garden.contains("Collected"));
        click(top(), R.id.build_but);
        // Placement is only started, not confirmed, so no garden is counted.
        assertEquals("VD_garden_13", BuildPlacementLayer.getInstance().getBuilding().getId());
    }

    @Test
    public void christmasBuildingIsBoughtFromItsWindowAndThenCollectsAngels() throws Exception {
        ServiceLocator.getSessionInfo().addMoney1(1000);
        serve(66, "christmasBuilding", map());
        // build_btn opens the Christmas house's info window; build_but there starts placement.
        click(tapEvent(), R.id.build_btn);
        assertTrue(GameHost.texts(top()).toString(), GameHost.texts(top()).contains("Christmas house"));
        click(top(), R.id.build_but);
        place();
        assertEquals(1, ServiceLocator.getSceneHost().countBuildings("christmas_building"));

        Dialog window = tapEvent();
        // After the house is placed, the window counts angels from 0 towards 50, and Button01 is
        // shown.
        assertEquals("0/50", text(window, R.id.resources_count));
        assertEquals(View.VISIBLE, window.findViewById(R.id.Button01).getVisibility());
    }

    @Test
    public void sledgeWindowShowsTheCollectedItemsAndWhatItsPresentsHold() throws Exception {
        // 30 torches are in stock before the event; the window reads its count from the resource
        // named by itemKey.
        ServiceLocator.getSessionInfo().getResources().addResource("torch_fire", 30);
        serve(67, "sledge", map("itemKey", "torch_fire", "firstTier", 10, "secondTier", 30, "thirdTier", 60,
                "presentIds", list("bonus_cleanup", "bonus_olympiad", "chest_reward")));
        Dialog window = tapEvent();
        assertEquals("30", text(window, R.id.count_letters));
        // value_3 shows the third tier, 60.
        assertEquals("60", text(window, R.id.value_3));
        click(window, R.id.present2_info);
        List<String> present = GameHost.texts(top());
        // The second present id, bonus_olympiad, is shown as the medium present and holds Olympic
        // fire.
        assertTrue(present.toString(), present.contains("Medium present") && present.contains("Olympic fire"));
        click(top(), R.id.btn_close);
        click(window, R.id.present3_info);
        assertTrue(GameHost.texts(top()).toString(), GameHost.texts(top()).contains("Island bucks"));
    }

    @Test
    public void birthdayBasketWindowShowsTheLettersAndWhatItsPresentsHold() throws Exception {
        // 15 letters are put on the counter that the event's key names, so count_letters reads 15.
        ServiceLocator.getSessionInfo().addCounter(15, "birthday_letters");
        serve(68, "birthdayBasket", map("key", "birthday_letters", "threshold1", 10, "threshold2", 20, "threshold3", 40,
                "presentTypes", list("bonus_olympiad", "bonus_cleanup", "chest_reward")));
        Dialog window = tapEvent();
        assertEquals("15", text(window, R.id.count_letters));
        // present1_info shows the first type in presentTypes, bonus_olympiad, with its Olympic
        // fire.
        click(window, R.id.present1_info);
        List<String> present = GameHost.texts(top());
        assertTrue(present.toString(), present.contains("Small present") && present.contains("Olympic fire"));
        click(top(), R.id.btn_close);
        click(window, R.id.present2_info);
        assertTrue(GameHost.texts(top()).toString(), GameHost.texts(top()).contains("Experience"));
    }

    @Test
    public void superheroComicStoreIsPlacedFromItsWindowWhichThenListsTheResourcesItNeeds() throws Exception {
        ServiceLocator.getSessionInfo().addMoney1(1000);
        serve(69, "superhero", map());
        Dialog window = tapEvent();
        // Before the store stands, the window shows resources_text.
        assertEquals(View.VISIBLE, window.findViewById(R.id.resources_text).getVisibility());
        click(window, R.id.build_but);
        place();
        assertEquals(1, ServiceLocator.getSceneHost().countBuildings("comic_book_store"));

        window = tapEvent();
        // Once the store stands, resources_text is GONE and the needed amounts appear instead:
        // 0/10 and 0/5.
        assertEquals(View.GONE, window.findViewById(R.id.resources_text).getVisibility());
        List<String> texts = GameHost.texts(window);
        assertTrue(texts.toString(), texts.contains("0/10") && texts.contains("0/5"));
    }

    @Test
    public void pearlCaravanPaidOnGooglePlayGoesIntoTheWarehouseAndEndsTheEvent() throws Exception {
        serve(70, "pearlCaravan", map());
        Dialog window = tapEvent();
        assertEquals("Pearl caravan", text(window, R.id.buildingName));
        // The event ends a day after it was served and some time has since passed, so the timer
        // reads just under 24 hours.
        assertTrue(text(window, R.id.timerTextView), text(window, R.id.timerTextView).startsWith("Left: 23:59"));

        InAppBillingService.markPaid("com.elravo.pia.uniquebuilding01");
        click(window, R.id.buttonBuy);
        host.run(2);
        // The bought building is counted in the stats store, and the event is removed from the
        // registry.
        assertEquals(1, ServiceLocator.getStatsStore().countBuildings("pearl_caravan", true));
        assertTrue(GameHost.texts(top()).toString(), GameHost.texts(top()).contains("Pearl caravan is yours."));
        assertEquals(null, ServiceLocator.getItemRegistry().findActiveById(70));
    }

    // -- the rules the events rest on ---------------------------------------------------------

    @Test
    public void serverEventsAreHandedOnce_unknownTypesAreDropped_andTheColumnShowsTheEndOfAPursuit() throws Exception {
        // An event of a type the game does not know; it must not be stored.
        host.server.addEvent(map("eventId", 61, "type", "mystery", "timeEnd", (long) TimeManager.getTime() + 600,
                "lifeCounter", 1, "displayable", true, "options", map()));
        // A pursuit that ends 30 after now with no walkers and no chests, so only its ending is
        // exercised.
        host.server.addEvent(map("eventId", 62, "type", "chestPursuit", "timeEnd", (long) TimeManager.getTime() + 30,
                "lifeCounter", 1, "displayable", true, "options", map("buildings", list(),
                        "walkers", map("count", 0, "energy", 1, "chance", "1.0", "point_drop", 10))));
        ServiceLocator.getGameController().sendProfileToServer();
        assertTrue(host.runUntil(() -> ServiceLocator.getItemRegistry().findActiveById(62) != null, 10));
        // The unknown type is dropped while the known event of the same reply is taken.
        assertEquals(null, ServiceLocator.getItemRegistry().getEvent(61));

        // Past its end the pursuit stays in the column, marked over, so its chests can still be taken.
        host.run(40);
        // The ended pursuit stays in the registry with status 4, and the column labels it Over.
        assertEquals(4, ServiceLocator.getItemRegistry().getEvent(62).getStatus());
        assertTrue(host.labels().toString(), host.labels().contains("Over"));

        // The next sync hands nothing again (its reply is in once the command it carries has run).
        ServiceLocator.getSessionInfo().addFlag(16384);
        host.server.pushAction(map("action", "resetFlags", "flags", 16384));
        ServiceLocator.getGameController().sendProfileToServer();
        // Once the bit is clear, the reply to the second sync has been processed in full.
        assertTrue(host.runUntil(() -> (ServiceLocator.getSessionInfo().getFlags() & 16384) == 0, 10));
        assertEquals(null, ServiceLocator.getItemRegistry().getEvent(61));
        // The second sync must leave exactly one event under getEventsByType(4), the same single
        // pursuit.
        assertEquals(1, ServiceLocator.getItemRegistry().getEventsByType(4).size());
    }

    @Test
    public void skippingAnEventTakesTwoConfirmationsAndRemovesItsIcon() throws Exception {
        serve(63, "lottery", map());
        Dialog window = tapEvent();
        // buttonignore starts the skip; two confirmations follow before anything is removed.
        click(window, R.id.buttonignore);
        Dialog first = top();
        assertTrue(GameHost.texts(first).contains("Skip this event?"));
        click(first, R.id.but_first);
        Dialog second = top();
        assertTrue(GameHost.texts(second).contains("The event will be gone."));
        click(second, R.id.but_first);
        host.run(2);
        assertEquals(null, ServiceLocator.getItemRegistry().findActiveById(63));
        // The whole event column layer has no children left.
        assertTrue(host.find(EventBarLayer.class).get(0).getChildren().isEmpty());
    }

    @Test
    public void cancelledPearlCaravanPurchaseGivesNothingAndLeavesTheOfferOpenForAnotherTry() throws Exception {
        serve(71, "pearlCaravan", map());
        // No product is marked paid here, so the purchase does not complete.
        click(tapEvent(), R.id.buttonBuy);
        host.run(2);
        assertEquals(0, ServiceLocator.getStatsStore().countBuildings("pearl_caravan", true));
        assertTrue(ServiceLocator.getItemRegistry().findActiveById(71) != null);
        // The offer stays active, and its buy button is enabled again when the window is reopened.
        assertTrue(tapEvent().findViewById(R.id.buttonBuy).isEnabled());
    }

    @Test
    public void eventPrizesAreRefusedWithoutEnoughOfWhatTheyCost() throws Exception {
        // A pursuit chest without the points it costs offers to buy the missing points
        ArrayList<Object> pursuitChests = list();
        for (int i = 1; i <= 4; i++)
            pursuitChests.add(map("id", String.valueOf(i), "cost", String.valueOf(10 * i), "title", "Chest " + i, "text", "",
                    "resources", list(reward("stat", "money2", 5))));
        // The player has no points. point_pack 10 and point_pack_cost 3 describe the points that
        // can be bought when points run short.
        serve(64, "chestPursuit", map("title", "Diamond hunt", "text", "", "buildings", list(), "chests", pursuitChests,
                "walkers", map("count", 0, "energy", 1, "chance", "1.0", "point_drop", 10), "point_pack", "10", "point_pack_cost", "3"));
        click(tapEvent(), R.id.chest1_image);
        long piastres = ServiceLocator.getSessionInfo().getMoney2();
        click(top(), R.id.btn_close);
        // Chest 1 costs 10 points, which are not there, so closing the info window brings Cannot
        // buy.
        assertTrue(GameHost.texts(top()).toString(), GameHost.texts(top()).contains("Cannot buy"));
        click(top(), R.id.but_first);
        // Confirming opens a slider dialog that starts at one pack of 10 points; nothing is
        // charged yet, so the piastres are unchanged.
        assertTrue(top().findViewById(R.id.slider) != null);
        assertEquals("10", text(top(), R.id.count));
        assertEquals(piastres, ServiceLocator.getSessionInfo().getMoney2());
        // Every open dialog is cancelled so the next part starts with none.
        for (Dialog dialog : host.dialogs())
            dialog.cancel();
        host.run(1);

        // A donation chest before the event resource reaches its cost (the newest event is on top)
        ArrayList<Object> chests = list();
        for (int i = 1; i <= 6; i++)
            chests.add(map("id", i, "cost", 50 * i, "title", "Chest " + i, "text", "", "resources", list(reward("stat", "money2", 10))));
        // No torches are added in this test, so chest 1's cost of 50 has not been reached.
        serve(65, "donatPursuit", map("resource", "torch_fire", "title", "Torch race", "text", "", "chests", chests));
        assertTrue(GameHost.texts(tapEvent()).contains("Torch race"));
        click(top(), R.id.chest1_image);
        click(top(), R.id.btn_close);
        // The donation chest is refused, and the piastres are still what they were before the
        // first part.
        assertTrue(GameHost.texts(top()).contains("You cannot take this chest yet."));
        assertEquals(piastres, ServiceLocator.getSessionInfo().getMoney2());
    }

    @Test
    public void theFacebookEventsConnectButtonSignsInAndThatPaysTheConnectCoins() {
        // The connect button signs in through the Facebook SDK's Session.
        serve(73, "facebookConnect", map());
        long piastres = ServiceLocator.getSessionInfo().getMoney2();
        click(tapEvent(), R.id.button_connect_fb);
        // Waits up to 5 for a session that is both active and opened.
        assertTrue(host.runUntil(() -> com.facebook.Session.getActiveSession() != null
                && com.facebook.Session.getActiveSession().isOpened(), 5));
        // The sign-in pays connect coins, so the piastres rise above the value read before the
        // tap.
        assertTrue(ServiceLocator.getSessionInfo().getMoney2() > piastres);
    }
}
