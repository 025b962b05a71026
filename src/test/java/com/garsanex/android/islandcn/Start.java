/*
 * Runs the game once: sets the server port, starts a GameHost, runs it for the chosen seconds,
 * prints its description and saves a screenshot; the finally block stops the host even when one of
 * these steps throws.
 */
package com.garsanex.android.islandcn;

import java.io.File;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game (README, "Start the game"): the stand-in server on port -Dserver.port (by default
 * the port of the string resource server_url), then IslandActivity under Robolectric; runs the
 * game clock for a few seconds (-Dstart.seconds, 5 by default), prints what the player sees and
 * writes target/screen.png. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The game's own clock (TimeManager reads System.currentTimeMillis) follows Robolectric's clock.
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = {"com.garsanex"})
public class Start {
    @Test
    public void start() throws Exception {
        // A -Dserver.port value takes precedence; otherwise the port is parsed from server_url, so
        // a URL with :8080 gives 8080, and a URL that names no port gives -1.
        GameHost.port = Integer.getInteger("server.port",
                URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
        GameHost host = GameHost.start();
        try {
            // Fractional values such as 2.5 are accepted; a value that is not a number throws
            // here, and the finally block still stops the host.
            host.run(Double.parseDouble(System.getProperty("start.seconds", "5")));
            System.out.println(host.describe());
            host.capture(new File("target/screen.png"));
            System.out.println("Screen written to target/screen.png");
        } finally {
            host.stop();
        }
    }
}
