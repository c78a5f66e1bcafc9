package net.minebex.soccer;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): runs the app as the launcher does, lets the splash run its course, then draws
 * the screen shown to target/start/screen.png and prints the foreground activity. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        screen(host, "splash");
        host.idleFor(Long.getLong("start.millis", 2500L));
        host.waitFor("the home screen", () -> !(host.top() instanceof net.minebex.soccer.ui.LoadActivity));
        host.idleFor(1000);
        screen(host, "screen");
    }

    private static void screen(AppHost host, String name) throws Exception {
        Activity top = host.top();
        File file = new File(System.getProperty("start.dir", "target/start"), name + ".png");
        host.screenshot(file);
        System.out.println("START: foreground activity " + top.getClass().getName() + ", screen drawn to " + file);
    }
}
