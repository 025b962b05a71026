/*
 * A Robolectric test that runs the real game through a GameHost, spends action energy and advances
 * the game clock, checking the HUD label and the player state as the energy refills one unit per
 * configured period.
 */
package com.garsanex.android.islandcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.islandcn.r.ServiceLocator;
import com.garsanex.android.islandcn.r.SessionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The game's own clock (TimeManager reads System.currentTimeMillis) follows Robolectric's clock.
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = {"com.garsanex"})
public class ActionEnergyTest {
    @Test
    public void spentActionEnergyComesBackOneUnitEachPeriodUntilFull() throws Exception {
        GameHost host = GameHost.start();
        try {
            host.run(3);
            SessionInfo player = ServiceLocator.getSessionInfo();
            long max = player.getMaxActionEnergy();
            // The period is read from the fallback provider's actionEnergyTime value, so the test
            // follows the configured refill time rather than a fixed number.
            long period = CommonUtils.toLong(ServiceLocator.getFallbackProvider().getValue("actionEnergyTime"));
            assertEquals(max, player.getActionEnergy());
            assertEquals(0, player.getEnergyTimeLeft());

            for (int i = 0; i < 2; i++)
                assertTrue(player.tryUseActionEnergy(-1));
            // One second lets the HUD redraw; with a maximum of 10, the label then reads 8/10.
            host.run(1);
            assertTrue(host.labels().contains((max - 2) + "/" + max));
            assertTrue(player.getEnergyTimeLeft() > 0);

            // Each full period gives back exactly one unit: 8, then 9, then 10, with the timer
            // back at 0 once the bar is full.
            host.run(period);
            assertEquals(max - 1, player.getActionEnergy());
            host.run(period);
            assertEquals(max, player.getActionEnergy());
            assertEquals(0, player.getEnergyTimeLeft());
            assertTrue(host.labels().contains(max + "/" + max));
        } finally {
            // Stopping in finally shuts the game down even after a failed assertion.
            host.stop();
        }
    }
}
