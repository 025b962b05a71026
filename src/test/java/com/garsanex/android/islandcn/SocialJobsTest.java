/*
 * Drives the game's social features end to end under Robolectric. Each test starts a GameHost,
 * taps HUD points or clicks views in its dialogs, and checks both what the windows show and what
 * the in-process GameServer holds. Other players are acted out by sending raw action strings to
 * that same server under their own device ids ("ann", "cid", "dan"), so both sides of friend
 * requests, gifts, wall posts and ratings meet in one server state. The helpers share the host
 * field. top() takes the last dialog in host.dialogs(), and tap, click and back each advance the
 * host after acting, so the game's handlers run before the next assertion. Order inside a test
 * matters: uid() reads the social service's player id, so it is only usable after the player has
 * registered.
 */
package com.garsanex.android.islandcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.FunzayHelper;
import com.garsanex.android.common.Md5Util;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.islandcn.building.Building;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.server.GameServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.orkut.client.api.OrkutService;
import com.google.orkut.orkroid.OrkroidAuthActivity;
import com.sharing.vk.VkApi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The social jobs against the stand-in server: a second player ("Ann", device "ann") is played
 * through GameServer.send beside the game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = {"com.garsanex"})
public class SocialJobsTest {
    // HUD buttons of MainPanel, window coordinates
    private static final float[] FRIENDS = { 418, 18 };
    // PRESENT's badge is read back through badge(), which matches on this same point, so moving
    // the button means changing this entry too.
    private static final float[] PRESENT = { 328, 18 };
    private static final float[] RATINGS = { 372, 18 };
    private static final float[] BLOG = { 461, 18 };
    private static final float[] GIC = { 460, 294 };
    private static final float[] PHOTO = { 460, 94 };
    // Confirms a building in placement mode; used after a stored gift has been put on the map.
    private static final float[] PLACE_OK = { 360, 40 };
    // the visit HUD
    private static final float[] HOME = { 18, 18 };
    // NEXT has the same point as BLOG: the visit HUD replaces MainPanel, so the same window
    // coordinates reach a different button there.
    private static final float[] NEXT = { 461, 18 };
    private static final float[] VOTE = { 24, 115 };

    // Created fresh in start() and stopped in stop(); every helper reads the dialogs, the server
    // and the activity through it.
    private GameHost host;

    @Before
    public void start() throws Exception {
        // a device's clock: the game's one-minute caches (friends, community, own wall) then
        // start out stale, as they do for a player
        SystemClock.setCurrentTimeMillis(1700000000000L);
        // The clock is set before the host starts, so the game's first timestamps already use it.
        host = GameHost.start();
        host.run(3);
    }

    @After
    public void stop() {
        // JUnit runs @After even when a test fails, so the host is stopped in every case.
        host.stop();
    }

    @Test
    public void friendsButtonAsksForANameAndRegistersIt() {
        // The second player has to exist on the server before she can call friendRequestAdd for
        // the new player at the end.
        ann("register&userNick=Ann&companyName=Ann's Reef&avatarId=2");
        // an empty name is refused; a cancelled form registers nothing and opens no window
        tap(FRIENDS);
        // With both fields empty, confirming opens the refusal as a separate message dialog on top
        // of the name form.
        click(top(), R.id.but_first);
        assertTrue(GameHost.texts(top()).contains("The name is empty."));
        // Closing the message leaves the name form on top again, so the next click reaches its
        // second button, the cancel.
        back(top());
        click(top(), R.id.but_second);
        // Together these two checks show that the cancel opened no window and obtained no player
        // id.
        assertTrue(host.dialogs().isEmpty());
        assertFalse(ServiceLocator.getSocialService().hasPlayerId());

        tap(FRIENDS);
        Dialog name = top();
        // The island name field is filled here, unlike in register(), so the server's reply below
        // carries it as companyName.
        type(name, R.id.insertname_edit, "Bob");
        type(name, R.id.insertislname_edit, "Bob's Bay");
        click(name, R.id.but_first);

        // On success the name form closes and the friends window becomes the new top dialog.
        assertFalse(name.isShowing());
        Dialog social = top();
        assertTrue(GameHost.texts(social).contains("No friends yet"));
        // Ann finds the new player by name on the server, and his island to visit
        assertEquals("Bob's Bay", ann("friendRequestAdd&userNick=Bob").get("companyName"));
        // userShortInfoGet takes uids and returns a list under "data"; entry 0 is the player's
        // island, whose own "data" field is a JSON string that must hold map0 and a version.
        Map<?, ?> island = (Map<?, ?>) ((List<?>) host.server.send("ann", "userShortInfoGet&userIds=" + uid()).get("data")).get(0);
        assertTrue(((String) island.get("data")).contains("\"map0\""));
        assertTrue(((String) island.get("data")).contains("\"version\":"));
    }

    @Test
    public void profileTabRenamesTheIslandAndChangesTheAvatar() {
        ann("register&userNick=Ann&companyName=Ann's Reef&avatarId=2");
        Dialog social = register("Bob");
        // RB03 is the profile tab. register() gave no island name, so islandname_desc shows the
        // default title.
        click(social, R.id.RB03);
        assertEquals("My island", text(social, R.id.islandname_desc));

        // naming the island at registration was the free change: now it costs piastres
        rename(social, "Sunny Cove");
        // The refusal comes as a message dialog; after closing it, the title must be unchanged.
        assertTrue(GameHost.texts(top()).contains("Not enough money."));
        back(top());
        assertEquals("My island", text(social, R.id.islandname_desc));

        // Worked: with money2 at m, the first rename was refused (m below cost), and m + cost -
        // cost = 0 holds only for m = 0, so the last check also pins the starting balance at zero
        // and the exact price taken. The Integer from the fallback provider is widened to long.
        long cost = (Integer) ServiceLocator.getFallbackProvider().getValue("nameChangeCost");
        ServiceLocator.getSessionInfo().addMoney2(cost);
        rename(social, "Sunny Cove");
        assertEquals("Sunny Cove", text(social, R.id.islandname_desc));
        assertEquals(0, ServiceLocator.getSessionInfo().getMoney2());

        // The avatar dialog's confirm sends the change. The server's reply to the second player
        // then shows the new name and avatar id "3" as a string.
        click(social, R.id.avatarchange_but);
        Dialog avatars = top();
        click(avatars, R.id.ava3);
        click(avatars, R.id.but_first);
        Map<String, Object> bob = ann("friendRequestAdd&userNick=Bob");
        assertEquals("Sunny Cove", bob.get("companyName"));
        assertEquals("3", bob.get("avatarId"));
    }

    @Test
    public void friendRequestsAreSentAnsweredAndFriendsRemoved() {
        ann("register&userNick=Ann&companyName=Ann's Reef&avatarId=2");
        // Two more players register through raw server calls, each under its own device id.
        host.server.send("cid", "register&userNick=Cid&companyName=Cid's Cape&avatarId=1");
        host.server.send("dan", "register&userNick=Dan&companyName=Dan's Dunes&avatarId=1");
        Dialog social = register("Bob");
        // In the friends tab, but_invfriend opens a text input for a nick; sending it posts a
        // friend request.
        click(social, R.id.but_invfriend);
        type(top(), R.id.textinput_edit, "Ann");
        click(top(), R.id.but_first);
        assertTrue(GameHost.texts(top()).contains("Invitation sent."));
        back(top());
        // row() matches on the island name, which for another player is her companyName.
        View ann = row(social, "Ann's Reef");
        assertEquals(View.VISIBLE, ann.findViewById(R.id.pending_text_view).getVisibility());

        // Ann accepts, Cid and Dan ask; the list is fetched again once it is a minute old
        ann("friendRequestAnswer&friendId=" + uid() + "&answer=1");
        host.server.send("cid", "friendRequestAdd&userNick=Bob");
        host.server.send("dan", "friendRequestAdd&userNick=Bob");
        // 61 is one step past the sixty that the one-minute cache needs, so the next tab click
        // fetches the list afresh.
        host.run(61);
        // Clicking RB02, the friends tab, after the cache went stale is what triggers the new
        // fetch.
        click(social, R.id.RB02);
        ann = row(social, "Ann's Reef");
        assertEquals(View.GONE, ann.findViewById(R.id.pending_text_view).getVisibility());
        // One button per row carries the state: it reads Gift for an accepted friend and Accept
        // for an incoming request, and soc_post_but reads Decline on a request.
        assertEquals("Gift", text(ann, R.id.soc_gift_but));
        assertEquals("Accept", text(row(social, "Cid's Cape"), R.id.soc_gift_but));
        click(row(social, "Cid's Cape"), R.id.soc_gift_but);
        assertEquals("Decline", text(row(social, "Dan's Dunes"), R.id.soc_post_but));
        click(row(social, "Dan's Dunes"), R.id.soc_post_but);
        // After the accept that row turns into Gift; the declined row leaves the list altogether.
        assertEquals("Gift", text(row(social, "Cid's Cape"), R.id.soc_gift_but));
        assertNull(row(social, "Dan's Dunes"));

        // but_removeFriend asks for confirmation first, and but_first confirms it.
        click(row(social, "Ann's Reef"), R.id.but_removeFriend);
        click(top(), R.id.but_first);
        assertNull(row(social, "Ann's Reef"));
        // One row is left, the third player's. Removal is two-sided on the server: the second
        // player's list is empty, while the third player's still holds the player.
        assertEquals(1, list(social).getAdapter().getCount());
        assertEquals(0, ((List<?>) ann("friendList").get("data")).size());
        assertEquals(1, ((List<?>) host.server.send("cid", "friendList").get("data")).size());
    }

    @Test
    public void communityTabListsOtherPlayersToVisit() {
        ann("register&userNick=Ann&companyName=Ann's Reef&avatarId=2");
        Dialog social = register("Bob");
        // RB01 is the community tab. Only one other player exists, so a count of 1 shows that the
        // player's own island is not listed.
        click(social, R.id.RB01);
        assertEquals(1, list(social).getAdapter().getCount());
        View row = row(social, 0);
        assertEquals("Ann's Reef", text(row, R.id.playername_caption));
        // INVISIBLE rather than GONE: the gift button keeps its space in a community row but
        // cannot be seen.
        assertEquals(View.VISIBLE, row.findViewById(R.id.soc_visit_but).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.soc_gift_but).getVisibility());
    }

    @Test
    public void wallShowsPostsAndTakesANewPostADeleteAndAReport() {
        ann("register&userNick=Ann&companyName=Ann's Reef&avatarId=2");
        Dialog social = register("Bob");
        // The post is made on the server before the wall tab opens, so the tab's first fetch
        // already has it.
        ann("wallMessageAdd&uid=" + uid() + "&text=Hello Bob");
        click(social, R.id.RB04);
        assertEquals("Hello Bob", text(row(social, 0), R.id.wall_message));
        assertEquals("Ann's Reef", text(row(social, 0), R.id.playername_caption));

        // On the wall tab the same but_invfriend opens the post form, not the invite form.
        click(social, R.id.but_invfriend);
        type(top(), R.id.textinput_edit, "Welcome!");
        click(top(), R.id.but_first);
        // Newest first: the player's own post becomes row 0 and the earlier post moves to row 1.
        assertEquals(2, list(social).getAdapter().getCount());
        assertEquals("Welcome!", text(row(social, 0), R.id.wall_message));

        // Reports the other player's post, now at row 1; lastReport() then reads the newest entry
        // the server recorded.
        click(row(social, 1), R.id.btn_complain);
        type(top(), R.id.textinput_edit, "spam");
        click(top(), R.id.but_first);
        HashMap<String, Object> report = lastReport();
        assertEquals("abuse", report.get("kind"));
        assertEquals("spam", report.get("text"));

        // on a wall row, but_removeFriend deletes the post at row 1, so only the player's own post
        // remains.
        click(row(social, 1), R.id.but_removeFriend);
        assertEquals(1, list(social).getAdapter().getCount());
        assertEquals("Welcome!", text(row(social, 0), R.id.wall_message));
    }

    @Test
    public void servicesTabShowsTheFriendCodeAndRedeemsCodesOnce() {
        ann("register&userNick=Ann&companyName=Ann's Reef&avatarId=2");
        // The second player's code is read first, so the player's own code can be checked to
        // differ from it.
        String annCode = (String) ann("referralCodeGet").get("code");
        Dialog social = register("Bob");
        click(social, R.id.RB05);
        click(social, R.id.ibtn_serv3);
        // The regex demands "Friend code " followed by one or more word characters and nothing
        // else.
        assertTrue(text(social, R.id.serv_all_caption).matches("Friend code \\w+"));
        assertFalse(text(social, R.id.serv_all_caption).endsWith(annCode));

        // Ann's friend code: accepted once
        click(social, R.id.serv_all_btn_cancel);
        // ibtn_serv1 opens code entry inside the same friends window: its edit and send views are
        // found in social, not in a new dialog.
        click(social, R.id.ibtn_serv1);
        type(social, R.id.serv_all_edit, annCode);
        click(social, R.id.serv_all_btn_send);
        // A valid code opens no message, so the friends window is still the only dialog.
        assertEquals(1, host.dialogs().size());
        // The same code a second time is refused with a Warning message.
        type(social, R.id.serv_all_edit, annCode);
        click(social, R.id.serv_all_btn_send);
        assertTrue(GameHost.texts(top()).contains("Warning"));
        back(top());

        // a gift code runs the server's actions it carries, once
        HashMap<String, Object> action = new HashMap<String, Object>();
        action.put("action", "resetFlags");
        action.put("flags", 4);
        ArrayList<HashMap<String, Object>> actions = new ArrayList<HashMap<String, Object>>();
        actions.add(action);
        host.server.addRedeemCode("SUMMER", actions);
        ServiceLocator.getSessionInfo().addFlag(4);
        click(social, R.id.serv_all_btn_cancel);
        click(social, R.id.ibtn_serv2);
        type(social, R.id.serv_all_edit, "SUMMER");
        click(social, R.id.serv_all_btn_send);
        // Bitwise AND with 4 is 0 only when the action cleared that flag bit.
        assertEquals(0, ServiceLocator.getSessionInfo().getFlags() & 4);
        type(social, R.id.serv_all_edit, "SUMMER");
        click(social, R.id.serv_all_btn_send);
        assertTrue(GameHost.texts(top()).contains("Warning"));
    }

    @Test
    public void ratingsButtonShowsTheLeaderboardOfACategory() {
        ann("register&userNick=Ann&companyName=Ann's Reef&avatarId=2");
        // sync reports exp to the server. The values 300 and 500 fix the order the board must
        // show.
        ann("sync&exp=300");
        host.server.send("cid", "register&userNick=Cid&companyName=Cid's Cape&avatarId=1");
        host.server.send("cid", "sync&exp=500");
        tap(RATINGS);
        Dialog board = top();
        // RB02 on the board selects the experience category.
        click(board, R.id.RB02);
        assertEquals("Leaderboard: Experience", text(board, R.id.soc_lb_caption));
        assertEquals(2, list(board).getAdapter().getCount());
        View first = row(board, 0);
        // Worked: 500 beats 300, so the third player's island holds position "1" and the second
        // player's comes next.
        assertEquals("1", text(first, R.id.soc_lb_textPos));
        assertEquals("Cid's Cape", text(first, R.id.soc_lb_publicname));
        assertEquals("500", text(first, R.id.soc_lb_value));
        assertEquals("Ann's Reef", text(row(board, 1), R.id.soc_lb_publicname));

        // the player's own rank needs a name first
        click(board, R.id.btn_self);
        // The player has no name yet, so btn_self opens the name form instead of showing a rank.
        assertTrue(GameHost.texts(top()).contains("Island name"));
    }

    @Test
    public void moneyBoardRanksPlayersByTheMoneyTheySent() {
        ann("register&userNick=Ann&companyName=Ann's Reef&avatarId=2");
        // A money value of 1 puts the second player below the player, whose profile money is sent
        // at registration.
        ann("sync&money=1");
        // the registration sends the player's profile, with its money
        registerFromLeaderboard("Bob");
        tap(RATINGS);
        Dialog board = top();
        click(board, R.id.RB03);
        assertEquals("Leaderboard: Money", text(board, R.id.soc_lb_caption));
        // The expected text is the player's counter amount passed through
        // CommonUtils.formatNumber, so it matches the board's own formatting.
        assertEquals(CommonUtils.formatNumber(ServiceLocator.getCounterSource().getAmount()), text(row(board, 0), R.id.soc_lb_value));
        assertEquals("Ann's Reef", text(row(board, 1), R.id.soc_lb_publicname));
        assertEquals("1", text(row(board, 1), R.id.soc_lb_value));
    }

    @Test
    public void giftsAreSentToAFriendAndReceivedAcceptedAndPlaced() throws Exception {
        // Placing the gift later needs the tutorial done, since the tutorial allows only its own
        // buildings.
        finishTutorial();
        ann("register&userNick=Ann&companyName=Ann's Reef&avatarId=2");
        registerFromLeaderboard("Bob");
        ann("friendRequestAdd&userNick=Bob");
        tap(FRIENDS);
        Dialog social = top();
        // The first click accepts the second player's request; the same button then reads Gift,
        // and the second click opens the gift grid.
        click(row(social, "Ann's Reef"), R.id.soc_gift_but);
        click(row(social, "Ann's Reef"), R.id.soc_gift_but);
        GridView grid = (GridView) top().findViewById(R.id.gridview);
        // getView with a null convertView builds item 0 straight from the adapter, with no
        // scrolling needed.
        View palm = grid.getAdapter().getView(0, null, grid);
        assertEquals("Palm tree", text(palm, R.id.gift_txt_name));
        long money = ServiceLocator.getSessionInfo().getMoney1();
        click(palm, R.id.gift_btn_present);
        assertTrue(GameHost.texts(top()).contains("Gift sent."));
        // money1 must drop by exactly the cost printed on the palm item.
        assertEquals(money - Long.parseLong(text(palm, R.id.gift_txt_cost)), ServiceLocator.getSessionInfo().getMoney1());
        // The server keeps the gift in the recipient's list, with the code present_palm.
        List<?> annGifts = (List<?>) host.server.send("ann", "giftList").get("data");
        assertEquals("present_palm", ((Map<?, ?>) annGifts.get(0)).get("giftCode"));
        // Every window is closed so that, later on, top() reaches the gifts window alone.
        for (Dialog dialog : host.dialogs())
            back(dialog);

        // Ann's gift: accepted into the gift store, then placed on the island
        String id = (String) ann("giftAdd&uid=" + uid() + "&giftCode=present_flowerbed").get("id");
        ann("giftCommit&giftIds=" + id);
        // Right after the commit there is no badge yet: the game learns of the gift only through
        // the status poll below.
        assertNull(badge(PRESENT));
        // the status poll (a timer's work) finds the waiting gift: the Present button shows it
        ServiceLocator.getSocialService().pollStatus();
        host.run(1);
        // The badge text is the count of waiting gifts, here one.
        assertEquals("1", badge(PRESENT));
        tap(PRESENT);
        Dialog gifts = top();
        assertEquals("Your gifts (1)", text(gifts, R.id.txt_gifts_count));
        grid = (GridView) gifts.findViewById(R.id.gridview);
        View gift = grid.getAdapter().getView(0, null, grid);
        assertEquals("Ann's Reef", text(gift, R.id.mygift_playername));
        // mygift_btn_get accepts the gift; RB02 then shows the gift store, holding it.
        click(gift, R.id.mygift_btn_get);
        click(gifts, R.id.RB02);
        assertEquals("Gift store (1)", text(gifts, R.id.txt_gifts_count));
        // Using the stored gift closes the gifts window and puts the placement layer in mode 3
        // with the gift's building.
        click(grid.getAdapter().getView(0, null, grid), R.id.gift_btn_present);
        assertFalse(gifts.isShowing());
        assertEquals(3, BuildPlacementLayer.getInstance().getMode());
        assertEquals("present_flowerbed", BuildPlacementLayer.getInstance().getBuilding().getId());
        // placed free (only the award for a first building pays), the gift is used up
        money = ServiceLocator.getSessionInfo().getMoney1();
        tap(PLACE_OK);
        assertTrue(buildings().contains("present_flowerbed"));
        assertTrue(GameHost.texts(top()).toString().contains("Builder I"));
        assertEquals(money + 100, ServiceLocator.getSessionInfo().getMoney1());
        // Reopening the gifts window and its store tab shows the store empty: the placed gift was
        // used up.
        click(top(), R.id.but_close);
        host.tapButton(PRESENT[0], PRESENT[1]);
        click(top(), R.id.RB02);
        assertEquals("The gift store is empty.", text(top(), R.id.txt_gifts_count));
        // the window closed by the placing no longer follows the friends list
        ServiceLocator.getSocialService().requestFriendList();
        host.run(1);
        // The closed window still reads "Gift store (1)" after a new friend list, although the
        // reopened one showed the store empty.
        assertEquals("Gift store (1)", text(gifts, R.id.txt_gifts_count));
    }

    @Test
    public void visitShowsTheOtherIslandWithTheVisitHudAndHomeReturns() {
        ann("register&userNick=Ann&companyName=Ann's Reef&avatarId=2");
        // userShortInfoSave uploads, as the second player's island, the player's own island
        // without its idol.
        ann("userShortInfoSave&json=" + islandWithout("idol"));
        assertTrue(buildings().contains("idol"));

        Dialog social = register("Bob");
        click(social, R.id.RB01);
        // Visiting replaces MainPanel with one SocialMenuLayer and loads the other island: its
        // name appears as a label, and its map has no idol.
        click(row(social, "Ann's Reef"), R.id.soc_visit_but);
        host.run(2);
        assertFalse(social.isShowing());
        assertEquals(1, host.find(SocialMenuLayer.class).size());
        assertTrue(host.find(MainPanel.class).isEmpty());
        assertTrue(host.labels().contains("Ann's Reef"));
        assertFalse(buildings().contains("idol"));

        // a like: asked, sent, confirmed, counted
        tap(VOTE);
        // The first but_first confirms the vote and the second closes the result; the server then
        // reports the rating as the string "1".
        click(top(), R.id.but_first);
        assertTrue(GameHost.texts(top()).contains("Vote counted."));
        click(top(), R.id.but_first);
        assertEquals("1", ann("getStatus&params=rating").get("rating"));

        // home again, with a specialist hired: only the town hall now on the map draws his bubble
        ServiceLocator.getSessionInfo().getBuffs().activateBuff("builder_1");
        long bubbles = bubbles();
        tap(HOME);
        host.run(2);
        assertTrue(host.find(SocialMenuLayer.class).isEmpty());
        assertEquals(1, host.find(MainPanel.class).size());
        assertTrue(buildings().contains("idol"));
        assertEquals(bubbles + 1, bubbles());
    }

    @Test
    public void friendsIslandAsksForHelpAndNextGoesToTheNextFriend() {
        finishTutorial();
        // The island JSON is built from the player's own save before anything else changes it;
        // both other players upload this same island.
        String island = islandWithout("idol");
        ann("register&userNick=Ann&companyName=Ann's Reef&avatarId=2");
        ann("userShortInfoSave&json=" + island);
        host.server.send("cid", "register&userNick=Cid&companyName=Cid's Cape&avatarId=1");
        host.server.send("cid", "userShortInfoSave&json=" + island);
        registerFromLeaderboard("Bob");
        ann("friendRequestAdd&userNick=Bob");
        host.server.send("cid", "friendRequestAdd&userNick=Bob");
        tap(FRIENDS);
        Dialog social = top();
        // Both rows read Accept at first. Accepting both makes both players friends, so NEXT has a
        // second friend to go to.
        click(row(social, "Ann's Reef"), R.id.soc_gift_but);
        click(row(social, "Cid's Cape"), R.id.soc_gift_but);
        click(row(social, "Ann's Reef"), R.id.soc_visit_but);
        host.run(2);
        assertTrue(host.labels().contains("Ann's Reef"));

        // a friend's island asks for help: a marked building gives money and exp once
        Building marked = null;
        for (MapBuilding b : ServiceLocator.getSceneHost().getBuildingList().getItems()) {
            float[] at = GameHost.center(b.sprite);
            if (((Building) b).getStatus() == 7 && at[0] > 0 && at[0] < 440 && at[1] > 40 && at[1] < 260)
                marked = (Building) b;
        }
        // Money and exp are read before the tap, so the rises can be compared.
        long money = ServiceLocator.getCounterSource().getAmount();
        long exp = ServiceLocator.getSessionInfo().getExp();
        float[] at = GameHost.center(marked.sprite);
        host.tap(at[0], at[1]);
        // One tap is enough: the status falls to 0 while money and exp both grow.
        assertEquals(0, marked.getStatus());
        assertTrue(ServiceLocator.getCounterSource().getAmount() > money);
        assertTrue(ServiceLocator.getSessionInfo().getExp() > exp);

        // On the visit HUD, NEXT moves from the first friend's island to the second's.
        tap(NEXT);
        host.run(2);
        assertTrue(host.labels().contains("Cid's Cape"));
        assertFalse(host.labels().contains("Ann's Reef"));
    }

    @Test
    public void blogButtonOpensTheNewsPageAndGicButtonThePortal() throws Exception {
        // a new blog post: the status poll (a timer's work) badges the Blog button until it is opened
        host.server.setBlogDate("2024-06-01", "The lighthouse is open.");
        registerFromLeaderboard("Bob");
        ServiceLocator.getSocialService().pollStatus();
        host.run(1);
        // One unread post gives the badge "1"; opening the blog clears it at once.
        assertEquals("1", badge(BLOG));
        tap(BLOG);
        assertNull(badge(BLOG));
        // the web view shows the server's news page, which holds that post
        String url = ((WebView) top().findViewById(R.id.webview)).getUrl();
        // The page address is the server's base URL followed by /blog.
        assertEquals(RequestManager.getServerUrl(host.activity) + "/blog", url);
        // The page is fetched from the server itself to check that it holds the post's text.
        assertTrue(new String(new java.net.URL(url).openStream().readAllBytes()).contains("The lighthouse is open."));
        click(top(), R.id.but_close);
        ServiceLocator.getSocialService().pollStatus();
        host.run(1);
        // A new poll after the blog was opened does not bring the badge back: the post now counts
        // as read.
        assertNull(badge(BLOG));

        // the portal opens once the tutorial is done; BACK then closes it, not the game
        View loading = FunzayHelper.getFzView().findViewById(com.elravo.fzmobile.R.id.jSWebViewLoadingWrapper);
        // Before the tutorial ends, GIC leaves the wrapper invisible.
        tap(GIC);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        finishTutorial();
        tap(GIC);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The first BACK hides the portal and leaves no dialog; the second reaches the game, which
        // asks whether to exit.
        back();
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertTrue(host.dialogs().isEmpty());
        back();
        assertTrue(GameHost.texts(top()).contains("Exit the game?"));
    }

    /** The town halls that have drawn the specialists' bubble so far. */
    private static long bubbles() {
        // Counts the ShadowLog entries with tag "buffs" whose message is exactly "addAnnotation".
        // The count only grows, so tests compare a before and an after value.
        return ShadowLog.getLogsForTag("buffs").stream().filter(log -> log.msg.equals("addAnnotation")).count();
    }

    @Test
    public void thePortalsServiceTakesItsHostFromTheGameAloneAndARestartWithoutSettingsStartsNothing() throws Exception {
        // a file of the portal's debug name in the shared storage root names another host
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        java.nio.file.Files.write(new java.io.File(Environment.getExternalStorageDirectory(), "ictest").toPath(),
                "{\"host\":\"http://localhost:1/\"}".getBytes("UTF-8"));
        ServiceController<FzService> service = Robolectric.buildService(FzService.class).create();
        // Starts with a null intent and startId 1. getHost must return the game's host, not the
        // one named by the file.
        service.get().onStartCommand(null, 0, 1);
        FzServiceInterface portal = FzServiceInterface.Stub.asInterface(service.get().onBind(new Intent()));
        assertEquals("https://api.service.example", portal.getHost());
        service.destroy();

        // the system restarts the service with no intent, and its saved settings are gone
        host.activity.getSharedPreferences("default", 0).edit().clear().commit();
        service = Robolectric.buildService(FzService.class).create();
        // Neither binding nor a null-intent start sets a host, so both reads stay null.
        portal = FzServiceInterface.Stub.asInterface(service.get().onBind(new Intent()));
        assertNull(portal.getHost());
        service.get().onStartCommand(null, 0, 2);
        assertNull(portal.getHost());
        service.destroy();
    }

    @Test
    public void photoButtonSharesAFramedScreenshotOnFacebookAndTwitter() {
        finishTutorial();
        tap(PHOTO);
        assertTrue(GameHost.texts(top()).contains("Share picture"));
        // The Facebook upload shows a message and reports a share to the server with the link
        // fbp_island.
        click(top(), R.id.but_fb);
        assertTrue(GameHost.texts(top()).contains("The picture was uploaded."));
        assertTrue(pinged("fbp_island"));
        for (Dialog dialog : host.dialogs())
            back(dialog);

        tap(PHOTO);
        click(top(), R.id.but_tw);
        assertTrue(GameHost.texts(top()).contains("The picture was posted."));
        assertTrue(pinged("twp_island"));
    }

    @Test
    public void theLevelUpWindowConnectsFacebookAndSharesTheNewLevelThereWhenClosed() {
        // 30 exp is enough for a level-up here, so one run opens the level-up window.
        ServiceLocator.getSessionInfo().addExp(30);
        host.run(1);
        Dialog levelUp = top();
        // The first argument is the assertion message, so a failure prints every text the window
        // holds.
        assertTrue(GameHost.texts(levelUp).toString(), GameHost.texts(levelUp).contains("[Facebook]"));
        // Connecting through the facebook view and then backing out of the dialog it opens shares
        // nothing yet. The share comes only after the window closes, and runUntil allows it up to
        // 5 steps.
        click(levelUp, R.id.facebook);
        back(top());
        assertFalse(pinged("fbt_island"));
        click(levelUp, R.id.but_close);
        assertTrue(host.runUntil(() -> pinged("fbt_island"), 5));
    }

    @Test
    @Config(qualifiers = "ru-rRU-w480dp-h320dp-land-mdpi")
    public void photoButtonPostsTheScreenshotToTheVkWallForRussianPlayers() {
        finishTutorial();
        // The VK wall is counted first, so the new post is found at index posts.
        int posts = VkApi.getWall().size();
        tap(PHOTO);
        click(top(), R.id.but_orqut);
        List<HashMap<String, Object>> wall = VkApi.getWall();
        assertEquals(posts + 1, wall.size());
        // The message holds the same line twice, joined by a newline.
        assertEquals("Look at my island!\nLook at my island!", wall.get(posts).get("message"));
        assertNotNull(wall.get(posts).get("photo"));
        // the first post signed the player in to VK
        assertTrue((ServiceLocator.getSessionInfo().getFlags() & 0x800) != 0);
    }

    @Test
    @Config(qualifiers = "pt-rBR-w480dp-h320dp-land-mdpi")
    public void orkutSharesPostTheFriendCodeAndTheScreenshotForBrazilianPlayers() {
        finishTutorial();
        int posts = OrkutService.getPosts().size();
        Dialog social = register("Bob");
        click(social, R.id.RB05);
        click(social, R.id.ibtn_serv3);
        // The code is whatever follows the "Friend code " prefix in the caption.
        String code = text(social, R.id.serv_all_caption).replace("Friend code ", "");
        // the first share opens Orkut's sign-in page; once its return address loads, the player is in
        click(social, R.id.serv_all_btn_orkut);
        // The sign-in activity is built from the intent the game started last, and the first child
        // of its content view is the WebView.
        OrkroidAuthActivity signIn = Robolectric.buildActivity(OrkroidAuthActivity.class,
                shadowOf(host.activity).getNextStartedActivity()).setup().get();
        WebView page = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        // The test waits for a URL with oauth_verifier, then feeds that URL to the client's
        // onPageStarted, as a real page load would.
        assertTrue(host.runUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("oauth_verifier="), 1));
        shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        assertTrue(host.runUntil(signIn::isFinishing, 1));
        // After sign-in two posts follow, in this order: the start message, then the invitation
        // with the code and a description.
        click(social, R.id.serv_all_btn_orkut);
        List<HashMap<String, Object>> wall = OrkutService.getPosts();
        assertEquals("I started building my island.", wall.get(posts).get("message"));
        assertEquals("Join me on my island! My code: " + code, wall.get(posts + 1).get("message"));
        assertEquals("Build your own island.", wall.get(posts + 1).get("description"));
        for (Dialog dialog : host.dialogs())
            back(dialog);

        tap(PHOTO);
        click(top(), R.id.but_orqut);
        wall = OrkutService.getPosts();
        // The photo post comes third, with the caption and a photo.
        assertEquals("Look at my island!", wall.get(posts + 2).get("caption"));
        assertNotNull(wall.get(posts + 2).get("photo"));
    }

    @Test
    public void requestsAndRepliesWithAWrongHashAreRefused() throws Exception {
        // a request signed with another secret: the server refuses it, and its reply, signed
        // with the right one, does not pass the game's check either
        Field secret = RequestManager.class.getDeclaredField("secretKey");
        secret.setAccessible(true);
        secret.set(RequestManager.getInstance(), "not the secret");
        tap(FRIENDS);
        Dialog name = top();
        type(name, R.id.insertname_edit, "Bob");
        click(name, R.id.but_first);
        // The name form stays open with the connection error, and no player id is set.
        assertTrue(name.isShowing());
        assertTrue(GameHost.texts(top()).contains("No connection to the server. Please try again later."));
        assertFalse(ServiceLocator.getSocialService().hasPlayerId());
        ann("register&userNick=Ann&companyName=Ann's Reef&avatarId=2");
        // No player was registered, so the second player's request for that nick ends in error
        // 3001.
        assertEquals(3001, ((Number) ann("friendRequestAdd&userNick=Bob").get("error")).intValue());
        back(top());

        // With the secret restored, the same form, still open, now registers.
        secret.set(RequestManager.getInstance(), GameServer.SECRET);
        click(name, R.id.but_first);
        assertFalse(name.isShowing());
        assertTrue(ServiceLocator.getSocialService().hasPlayerId());

        // replies: the hash must be md5(json + secret), and rand the request's
        String json = "{\"rand\":\"123456789\",\"data\":{\"uid\":\"7\"}}";
        String hash = Md5Util.md5(json + GameServer.SECRET);
        RequestManager requests = RequestManager.getInstance();
        assertEquals("7", ((Map<?, ?>) requests.parseResponse(123456789, "hash=" + hash + "&json=" + json).get("data")).get("uid"));
        // Worked nulls: a hash made without the secret; a body changed after signing ("7" becomes
        // "8"); and rand 987654321 against the json's 123456789.
        assertNull(requests.parseResponse(123456789, "hash=" + Md5Util.md5(json) + "&json=" + json));
        assertNull(requests.parseResponse(123456789, "hash=" + hash + "&json=" + json.replace("7", "8")));
        assertNull(requests.parseResponse(987654321, "hash=" + hash + "&json=" + json));
    }

    // -- helpers --------------------------------------------------------------------------------

    /** Registers the player through the Friends button and returns the friends window. */
    private Dialog register(String nick) {
        // Only the nick is filled; the island name stays empty.
        tap(FRIENDS);
        Dialog name = top();
        type(name, R.id.insertname_edit, nick);
        click(name, R.id.but_first);
        return top();
    }

    /** Takes the new island past its tutorial, which allows only its own buildings. */
    private void finishTutorial() {
        // Steps the tutorial until it is complete, then clicks btn_ok on each dialog the steps
        // opened; every dialog open at that point must have a btn_ok view.
        while (!Tutorial.getInstance().isCompleted())
            Tutorial.getInstance().nextTutorialStep();
        host.run(1);
        for (Dialog dialog : host.dialogs())
            dialog.findViewById(R.id.btn_ok).performClick();
        host.run(1);
    }

    /** Registers the player through the leaderboard's own-rank button, which opens no list. */
    private void registerFromLeaderboard(String nick) {
        // The own-rank button opens the name form on top of the board; after registering, the
        // board is closed, so no window is left.
        tap(RATINGS);
        Dialog board = top();
        click(board, R.id.btn_self);
        type(top(), R.id.insertname_edit, nick);
        click(top(), R.id.but_first);
        click(board, R.id.but_close);
    }

    private void rename(Dialog social, String island) {
        click(social, R.id.islnamechange_but);
        Dialog rename = top();
        type(rename, R.id.textinput_edit, island);
        click(rename, R.id.but_first);
    }

    /** Another island for the server, as JSON: the player's new island without one building. */
    private static String islandWithout(String building) {
        // LONG_OR_DOUBLE keeps whole numbers as Long when parsing, so a count of 5 goes back to
        // the server as 5, not 5.0.
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        // The save data is written to JSON and parsed back into a plain Map, so it can be edited
        // without the game's own types.
        Map<?, ?> island = gson.fromJson(gson.toJson(ServiceLocator.getGameController().getSaveDataForUpload()), Map.class);
        ((List<?>) ((Map<?, ?>) ((Map<?, ?>) island.get("maps")).get("map0")).get("buildings"))
                .removeIf(b -> ((Map<?, ?>) b).containsValue(building));
        // Before this, every entry of maps.map0.buildings that holds the given value anywhere
        // among its fields is removed.
        return gson.toJson(island);
    }

    /** The ids of the buildings on the map shown. */
    private static List<String> buildings() {
        // Reads the map currently shown, so during a visit it lists the other island's buildings.
        ArrayList<String> ids = new ArrayList<String>();
        for (MapBuilding building : ServiceLocator.getSceneHost().getBuildingList().getItems())
            ids.add(building.getId());
        return ids;
    }

    /** The player's own uid on the server. */
    private String uid() {
        // Null-safe use needs a registered player; before that there is no player id to read.
        return ServiceLocator.getSocialService().getPlayerId();
    }

    /** Ann's action on the server; her reply's data (or the reply when it has an error). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> ann(String action) {
        // Returns "data" when it is an object; otherwise the whole reply. So ann("friendList")
        // gives the reply, and callers read its "data" list, or read "error" after a failure.
        HashMap<String, Object> reply = host.server.send("ann", action);
        Object data = reply.get("data");
        return data instanceof Map ? (Map<String, Object>) data : reply;
    }

    private void tap(float[] at) {
        // run(1) after the tap lets the game open the window the button leads to before top() is
        // read.
        host.tap(at[0], at[1]);
        host.run(1);
    }

    /** What the server was last told: a report or a ping. */
    private HashMap<String, Object> lastReport() {
        // Takes the newest entry, whether a report or a ping; it throws if the server has none.
        ArrayList<HashMap<String, Object>> reports = host.server.getReports();
        return reports.get(reports.size() - 1);
    }

    /** The text of the visible badge on the HUD button at the given point, or null. */
    private String badge(float[] at) {
        // Checks every found node of class org.cocos2d.f.b, whose center lies within 5 units of
        // the point on both axes, and returns the label of the first match.
        for (org.cocos2d.f.b button : host.find(org.cocos2d.f.b.class)) {
            float[] c = GameHost.center(button);
            if (Math.abs(c[0] - at[0]) < 5 && Math.abs(c[1] - at[1]) < 5)
                return label(button);
        }
        return null;
    }

    // Depth-first over children: a visible child's own label text wins, otherwise its subtree is
    // searched.
    private static String label(org.cocos2d.g.g node) {
        for (org.cocos2d.g.g child : node.getChildren()) {
            // Invisible children are skipped along with their subtrees, so a hidden badge gives
            // null.
            String text = child.getVisible() ? GameHost.labelText(child) : null;
            if (text == null && child.getVisible())
                text = label(child);
            if (text != null)
                return text;
        }
        return null;
    }

    /** Whether the game told the server of a share by this link. */
    private boolean pinged(String link) {
        // Matches only reports of kind "share" with exactly this link.
        for (HashMap<String, Object> report : host.server.getReports())
            if ("share".equals(report.get("kind")) && link.equals(report.get("link")))
                return true;
        return false;
    }

    /** Closes a window as the back key does. */
    private void back(Dialog dialog) {
        // cancel() runs the dialog's cancel handling as the back key would; run(1) lets the game
        // react.
        dialog.cancel();
        host.run(1);
    }

    private void back() {
        // BACK goes to the activity, not to a dialog, so the game's own key handling decides what
        // closes.
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(1);
    }

    private Dialog top() {
        // The last dialog is taken as the topmost; the call throws if none is open.
        List<Dialog> dialogs = host.dialogs();
        return dialogs.get(dialogs.size() - 1);
    }

    // Sets the text directly, with no key events.
    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private void click(Dialog dialog, int id) {
        // Searching from the decor view reaches any view in the dialog's window.
        click(dialog.getWindow().getDecorView(), id);
    }

    private void click(View view, int id) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // the test here.
        assertTrue(view.findViewById(id).performClick());
        host.run(2);
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        // Casting to TextView also covers buttons, since Button extends TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static ListView list(Dialog dialog) {
        // Used both by the social window and by the leaderboard, which share the listview id.
        return (ListView) dialog.findViewById(R.id.listview);
    }

    /** The list's row showing the given island name, or null. */
    private static View row(Dialog dialog, String island) {
        // Builds each row afresh for every check and returns a fresh view of the first match.
        for (int i = 0; i < list(dialog).getAdapter().getCount(); i++)
            if (island.equals(text(row(dialog, i), R.id.playername_caption)))
                return row(dialog, i);
        return null;
    }

    private static View row(Dialog dialog, int position) {
        ListView list = list(dialog);
        // A null convertView makes the adapter inflate a new row, independent of what is on
        // screen.
        return list.getAdapter().getView(position, null, list);
    }
}
