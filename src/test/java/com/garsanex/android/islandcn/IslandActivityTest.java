/*
 * Robolectric tests that start the whole game through GameHost and check the first island screen.
 * The checks cover the HUD labels for money and level, the main panel, the tutorial waiting at
 * step 0, a single tap moving it on, and the menu key opening a dialog whose sound entry writes
 * false to the sound preference. Each test builds its own host and stops it in finally, so every
 * test begins from a newly started game.
 */
package com.garsanex.android.islandcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.r.ServiceLocator;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The 480 x 320 landscape mdpi screen fixes the coordinate space for taps, so (240, 160) used
 * below is the exact screen centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The game's own clock (TimeManager reads System.currentTimeMillis) follows Robolectric's clock.
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = {"com.garsanex"})
public class IslandActivityTest {
    @Test
    public void firstStartOpensANewIslandWithItsHud() throws Exception {
        GameHost host = GameHost.start();
        try {
            // The game is run a little before anything is read, so the scene and its HUD exist
            // when they are checked.
            host.run(5);
            assertTrue(host.scene() instanceof IslandScene);

            List<String> labels = host.labels();
            long money = ServiceLocator.getCounterSource().getAmount();
            assertTrue(money > 0);
            // The label is matched in CommonUtils.formatNumberSpaced form, not as raw digits; the
            // whole label list is the failure message, so a miss shows what the screen held.
            assertTrue(labels.toString(), labels.contains(CommonUtils.formatNumberSpaced(money)));
            assertEquals(1, ServiceLocator.getSessionInfo().getLevel());
            // Level 1 must appear as a plain "1" among the labels.
            assertTrue(labels.toString(), labels.contains("1"));

            MainPanel panel = host.find(MainPanel.class).get(0);
            assertFalse(host.find(org.cocos2d.f.b.class).isEmpty());
            assertTrue(panel.getChildren().size() > 0);

            assertFalse(Tutorial.getInstance().isCompleted());
            assertEquals(0, Tutorial.getInstance().getTutorialStep());
        } finally {
            host.stop();
        }
    }

    @Test
    public void aTapOnTheIslandMovesTheTutorialPastItsFirstStep() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            assertEquals(0, Tutorial.getInstance().getTutorialStep());
            // At step 0 a tap at the screen centre is enough to move the tutorial to step 1.
            host.tap(240, 160);
            assertEquals(1, Tutorial.getInstance().getTutorialStep());
        } finally {
            host.stop();
        }
    }

    @Test
    public void menuKeyOpensTheMainMenuWhoseSoundEntrySwitchesSoundOff() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            // The key goes straight to the activity's onKeyDown, and the next run lets the dialog
            // come up before it is read.
            host.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            host.run(1);
            assertEquals(1, host.dialogs().size());
            AlertDialog menu = (AlertDialog) host.dialogs().get(0);
            assertTrue(GameHost.texts(menu).contains("Menu"));
            // Position 3 of the list is the sound switch, labelled with the current state.
            assertEquals("Sound: on", menu.getListView().getAdapter().getItem(3));

            // A click at position 3 with a null view should store sound=false in the
            // ApplicationPrefsFile preferences and close the menu, which the next three lines
            // check.
            menu.getListView().performItemClick(null, 3, 3);
            host.run(1);
            assertFalse(host.activity.getSharedPreferences("ApplicationPrefsFile", 0).getBoolean("sound", true));
            assertTrue(host.dialogs().isEmpty());
        } finally {
            host.stop();
        }
    }
}
