/*
 * Checks the core rules the rest of the game relies on: signed server replies, rotating
 * checksummed saves, a clock put back since the save, money edited in memory, level-ups and
 * spending limits, buff expiry, gift retry counts, and lookups of unknown ids. Most tests start a
 * full game through GameHost and let it run a few steps. They then act through the services
 * ServiceLocator hands out, and stop the host in a finally block, so it is stopped even when an
 * assertion fails. The save test alone builds a bare Activity and a SaveManager of its own. The
 * shows helper looks for an expected message among the open dialogs.
 */
package com.garsanex.android.islandcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.SaveManager;
import com.garsanex.android.common.TimeManager;
import com.garsanex.android.common.gift.TransactionManager;
import com.garsanex.android.islandcn.player.PlayerProgress;
import com.garsanex.android.islandcn.r.DataStore;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.social.SocialNetworkClient;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules of the helper libraries and core services that every job rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = {"com.garsanex"})
public class CoreRulesTest {

    /** True when an open dialog shows the text (one of its text views, or a line of one). */
    static boolean shows(GameHost host, String text) {
        // Walks every open dialog's texts and accepts an entry that equals the text, holds the
        // text followed by a newline, or ends with a newline and the text; for "OK" the entry
        // "Done\nOK" matches but "OK!" does not.
        for (Dialog dialog : host.dialogs())
            for (String shown : GameHost.texts(dialog))
                if (shown.equals(text) || shown.contains(text + "\n") || shown.endsWith("\n" + text))
                    return true;
        return false;
    }

    @Test
    public void serverRepliesAreTakenOnlyWithTheirHashAndRand_andAnErrorReplyShowsTheServersMessage() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            RequestManager requests = RequestManager.getInstance();
            String url = RequestManager.getServerUrl(host.activity) + "/ep.php";
            // One-element arrays let the anonymous callback hand the request id and the reply text
            // back, since it can only capture effectively final locals.
            final int[] id = new int[1];
            final String[] reply = new String[1];
            RequestManager.CancellableCallback keep = new RequestManager.CancellableCallback() {
                @Override
                public void onResponse(int requestId, byte[] response) {
                    id[0] = requestId;
                    reply[0] = new String(response);
                }
            };

            // The server checks the request's signature before it answers with data.
            requests.post(url, "leaderboard&leaderboardId=exp&pos=0&num=10", 5000, 0, keep);
            // id and reply are read straight after post returns, so the callback must already have
            // run by then; the signed reply carries a data entry.
            assertNotNull(requests.parseResponse(id[0], reply[0]).get("data"));
            // The same reply under the next request id is refused with null.
            assertNull("an answer to another request", requests.parseResponse(id[0] + 1, reply[0]));
            // One added space before a colon changes the text but not what the JSON means, and the
            // reply is still refused, so the check covers the reply text as received, not only its
            // parsed content.
            assertNull("json changed after signing", requests.parseResponse(id[0], reply[0].replace("\"data\":", "\"data\" :")));

            // An error reply keeps only the code and the message.
            requests.post(url, "referralCodeGet", 5000, 0, keep);
            HashMap<String, Object> error = requests.parseResponse(id[0], reply[0]);
            // The refusal carries code 4, and the map holds just two entries: the code and the msg
            // that is read further down.
            assertEquals(4, error.get("error"));
            assertEquals(2, error.size());

            // The same refusal through the game's social client: the player sees the server's words.
            ((SocialNetworkClient) ServiceLocator.getSocialService()).fetchReferralCode(null);
            host.run(1);
            assertTrue(host.describe(), shows(host, (String) error.get("msg")));
        } finally {
            host.stop();
        }
    }

    @Test
    public void savesRotateThroughSixFiles_andATamperedProfileFallsBackToTheNextAndIsDeleted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SaveManager saves = new SaveManager(activity, "IslandDemoAppDelegate");
        // Seven saves with money1 set to 1 through 7, each expected to report success.
        for (int i = 1; i <= 7; i++) {
            HashMap<String, Object> profile = new HashMap<String, Object>();
            profile.put("money1", i);
            assertTrue(saves.saveProfile(profile));
        }
        // Newest first: file 0 holds 7, file 1 holds 6, and so on down to file 5 holding 2; the
        // first save, money1 = 1, has dropped out.
        for (int i = 0; i <= 5; i++)
            assertEquals(7 - i, saves.readProfile(SaveManager.profileNameFor(i), null).get("money1"));
        // Only six names are used, so the seventh name never becomes a file.
        assertFalse(new File(activity.getFilesDir(), SaveManager.profileNameFor(6)).exists());

        // profile0 rewritten by someone without the game's key: its checksum does not match.
        HashMap<String, Object> forged = new HashMap<String, Object>();
        forged.put("money1", 1000000);
        // A SaveManager built with another key string writes over file 0, and its checksum does
        // not match the game's key.
        new SaveManager(activity, "other key").writeProfile(forged, SaveManager.profileNameFor(0), false);

        ArrayList<SaveManager.LoadError> errors = new ArrayList<SaveManager.LoadError>();
        // loadAnyProfile records each file that fails in errors and moves on to the next.
        HashMap<String, Object> loaded = saves.loadAnyProfile(errors);
        // The fallback is file 1 (money1 = 6), which becomes the current profile name; the forged
        // file gives exactly one error, with code 2, and is deleted.
        assertEquals(6, loaded.get("money1"));
        assertEquals(SaveManager.profileNameFor(1), saves.getProfileFileName());
        assertEquals(1, errors.size());
        assertEquals(2, errors.get(0).getErrorCode());
        assertFalse(new File(activity.getFilesDir(), SaveManager.profileNameFor(0)).exists());
    }

    @Test
    public void clockPutBackSinceTheSaveWarnsThePlayer_aFewSecondsAreTolerated() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            TimeManager time = TimeManager.getInstance();
            HashMap<String, Object> save = new HashMap<String, Object>();
            // save puts a nested "time" map into the given map; saved is that same object, so the
            // puts below change what load reads.
            time.save(save);
            HashMap<String, Object> saved = (HashMap<String, Object>) save.get("time");
            // Counting from zero makes the expected cheat counts below exact.
            saved.put("cheatsCount", 0);
            double savedAt = (Double) saved.get("timeBaseSource");

            // A save five seconds ahead of the clock is within tolerance: no cheat is counted and
            // no dialog opens.
            saved.put("timeBaseSource", savedAt + 5);
            time.load(save);
            host.run(1);
            assertEquals(0, time.getCheatsCount());
            assertTrue(host.dialogs().isEmpty());

            // The save was made an hour later than the clock now reads.
            saved.put("timeBaseSource", savedAt + 3600);
            time.load(save);
            host.run(1);
            // One hour ahead is counted once, and the player sees the timecheat message.
            assertEquals(1, time.getCheatsCount());
            assertTrue(host.describe(), shows(host, host.activity.getString(R.string.soc_timecheatMessage1)));
        } finally {
            host.stop();
        }
    }

    @Test
    public void moneyEditedInMemoryIsFlaggedAtTheNextChange_earnedMoneyIsNot() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            PlayerProgress player = (PlayerProgress) ServiceLocator.getSessionInfo();
            // Coins changed through addMoney1, 50000 up and then 100 down, leave the cheat flag
            // bit clear.
            player.addMoney1(50000);
            player.addMoney1(-100);
            assertEquals(0, player.getFlags() & PlayerProgress.Flags.PlrCheatsMoney1);

            // Writing mMoney1 by reflection goes around addMoney1; the flag is checked only after
            // the next addMoney1 of 10.
            Field money1 = PlayerProgress.class.getDeclaredField("mMoney1");
            money1.setAccessible(true);
            money1.setLong(player, player.getMoney1() + 20000);
            player.addMoney1(10);
            assertTrue((player.getFlags() & PlayerProgress.Flags.PlrCheatsMoney1) != 0);
        } finally {
            host.stop();
        }
    }

    @Test
    public void expPassingSeveralThresholdsPaysEachLevelsBonus_andSpendingIsCappedByWhatIsHeld() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            PlayerProgress player = (PlayerProgress) ServiceLocator.getSessionInfo();
            ArrayList<Object> thresholds = (ArrayList<Object>) ServiceLocator.getFallbackProvider().getValue("expArray");
            assertEquals(1, player.getLevel());
            long money1 = player.getMoney1();
            long money2 = player.getMoney2();

            // From level 1, adding thresholds[1] - 1 stays at level 1; the next add brings the
            // total to thresholds[3] above the start. With thresholds 0, 10, 30, 60, the adds are
            // 9 and then 1 + 60 - 10 = 51, a total of 60, which is level 4.
            player.addExp((Integer) thresholds.get(1) - 1);
            assertEquals(1, player.getLevel());
            player.addExp(1 + (Integer) thresholds.get(3) - (Integer) thresholds.get(1));
            host.run(1);
            assertEquals(4, player.getLevel());
            // Jumping three levels at once pays each level's bonus, for levels 2, 3 and 4, in both
            // currencies.
            assertEquals(money1 + player.getBucksBonus(2) + player.getBucksBonus(3) + player.getBucksBonus(4), player.getMoney1());
            assertEquals(money2 + player.getPiastresBonus(2) + player.getPiastresBonus(3) + player.getPiastresBonus(4), player.getMoney2());
            assertTrue(host.describe(), shows(host, host.activity.getString(R.string.level_small_text, 4)));

            // Spending is a negative amount: one coin more than is held is refused, while exactly
            // the held amount is allowed.
            assertFalse(player.canAffordMoney1(-(player.getMoney1() + 1)));
            assertTrue(player.canAffordMoney1(-player.getMoney1()));
            long energy = player.getActionEnergy();
            // An energy spend that is refused leaves the energy unchanged.
            assertFalse(player.tryUseActionEnergy(-(energy + 1)));
            assertEquals(energy, player.getActionEnergy());
        } finally {
            host.stop();
        }
    }

    @Test
    public void aBuffEndsWithItsTimeAndTakesItsBonusAlong() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            BuffManager buffs = ServiceLocator.getSessionInfo().getBuffs();
            DataStore bonuses = ServiceLocator.getDataStore();
            // The first bonus listed for builder_1 names a parameter whose active total is
            // compared before, during and after the buff.
            String param = bonuses.getBonusParam((String) BuffManager.getBuffBonuses("builder_1").get(0));
            int before = bonuses.getActiveBonusTotal(param);

            buffs.activateBuff("builder_1");
            assertTrue(bonuses.getActiveBonusTotal(param) > before);
            // The Robolectric clock is moved to 60 s before the buff's time runs out, and the buff
            // is still active.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(buffs.getBuffTime("builder_1") - 60));
            host.run(1);
            assertTrue(buffs.getActiveBuffs().containsKey("builder_1"));

            // The last 60 s end it: it leaves the active map, its base name builder is recorded as
            // complete, and the bonus total goes back to its earlier value.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
            host.run(1);
            assertFalse(buffs.getActiveBuffs().containsKey("builder_1"));
            assertTrue(buffs.getCompleteBuffs().contains("builder"));
            assertEquals(before, bonuses.getActiveBonusTotal(param));
        } finally {
            host.stop();
        }
    }

    @Test
    public void giftCommitsTheServerDidNotConfirmAreRetried_andDroppedAfterTheTenthAttempt() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            TransactionManager transactions = ((SocialNetworkClient) ServiceLocator.getSocialService()).getGiftStore().getTransactions();
            HashMap<String, Object> saved = new HashMap<String, Object>();
            // Saved transactions map an id to its attempt count: 77 has not been tried yet, while
            // 78 has reached ten.
            saved.put("77", 0);
            saved.put("78", 10);
            transactions.loadTransactions(saved);
            host.run(1);
            // Loading retries 77 at once, which raises its count to 1, and drops 78.
            assertEquals(Integer.valueOf(1), transactions.getPendingTransactions().get("77"));
            assertFalse(transactions.getPendingTransactions().containsKey("78"));

            // A commit retries what is still pending, so 77 reaches 2.
            transactions.commit(0);
            host.run(1);
            assertEquals(Integer.valueOf(2), transactions.getPendingTransactions().get("77"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void unknownBuildingsAndSettingsReadAsAbsent() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            // Unknown settings and buildings give null, a price of 0 and false, and the scene
            // creates nothing; villa and birthday_cake show that known ids do read.
            assertNull(ServiceLocator.getFallbackProvider().getValue("noSuchSetting"));
            BuildingCatalog catalog = (BuildingCatalog) ServiceLocator.getStorageRegistry();
            assertNull(catalog.getBuilding("no_such_building"));
            assertEquals(0, catalog.getMoney2Price("no_such_building"));
            assertFalse(catalog.isNew("no_such_building"));
            assertNull(ServiceLocator.getSceneHost().createBuilding("no_such_building"));
            assertEquals(10, catalog.getMoney2Price("villa"));
            assertTrue(catalog.isNew("birthday_cake"));
        } finally {
            host.stop();
        }
    }
}
