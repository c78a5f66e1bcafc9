/*
 * Cold start and leaving, driven through AppHost as the launcher does. The first test launches and
 * checks, while the splash (LoadActivity) is still on top of the home screen, what start-up has
 * already done: the upload service running, the Connectivity receiver registered, the database
 * tables, and the analytics init event. It then brackets the splash's two seconds between two
 * clock readings. The other two tests press back: on the splash, back ends the app and releases
 * the Wi-Fi lock; on home, back first closes the drawer, then asks, and exits only on a second
 * press within two seconds.
 */
package net.minebex.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.minebex.soccer.manager.DatabaseManager;
import net.minebex.soccer.manager.NetworkManager;
import net.minebex.soccer.receiver.Connectivity;
import net.minebex.soccer.service.MainService;
import net.minebex.soccer.ui.LoadActivity;
import net.minebex.soccer.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A1 start and A2 leave. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplashThatStartsTheAppThenHome() {
        AppHost host = new AppHost();
        // The splash's 2 s run from its onResume, between these two (frames move the looper's clock too).
        long launched = SystemClock.uptimeMillis();
        host.launch();
        // Read after launch: the splash's timer cannot have begun later than this.
        long shown = SystemClock.uptimeMillis();

        assertTrue(host.top() instanceof LoadActivity);
        // The first entry of activities() is the home screen, so home is already created beneath
        // the splash.
        assertTrue(host.activities().get(0) instanceof MainActivity);
        assertTrue(host.services.containsKey(MainService.class));
        assertTrue(Application.getInstance().isInitialized());
        boolean connectivityRegistered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            // The |= keeps the flag true once any registered receiver is a Connectivity, whatever
            // follows it.
            connectivityRegistered |= receiver instanceof Connectivity;
        }
        assertTrue(connectivityRegistered);
        java.util.Set<String> tables = new java.util.HashSet<>();
        // sqlite_master lists every table in the database; containsAll lets other tables exist,
        // and the set is the failure message.
        Cursor cursor = DatabaseManager.getInstance().getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        assertTrue(tables.toString(), tables.containsAll(java.util.Arrays.asList("property", "inboxhistory", "cacheendpoint")));
        // The event is polled rather than asserted at once, because it may be logged after launch
        // returns.
        host.waitFor("the analytics init event", () -> {
            for (Pair<String, Bundle> event : FirebaseAnalytics.getLoggedEvents()) {
                if (event.first.equals("init_apps")) {
                    return true;
                }
            }
            return false;
        });

        // Idle until 1900 ms after the earliest possible start, so under 2 s of splash has run and
        // it must still be on top. For example, if the checks above took 300 ms, this idles 1600
        // ms.
        host.idleFor(launched + 1900 - SystemClock.uptimeMillis());
        assertTrue(host.top() instanceof LoadActivity);
        // Idle until 2100 ms after the latest possible start, so over 2 s has run. A single
        // remaining activity shows the splash finished rather than staying under home.
        host.idleFor(shown + 2100 - SystemClock.uptimeMillis());
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(1, host.activities().size());
    }

    @Test
    public void backOnSplashClosesTheWholeApp() {
        AppHost host = new AppHost();
        host.launch();
        // The lock is a private field of NetworkManager, so it is read by reflection; the same
        // object is checked again after back.
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(NetworkManager.getInstance(), "wifiLock");
        assertTrue(wifiLock.isHeld());
        host.back();

        assertTrue(host.activities().isEmpty());
        assertTrue(Application.getInstance().isClosing());
        assertFalse(wifiLock.isHeld());
    }

    @Test
    public void backOnHomeClosesDrawerThenAsksThenExitsOnlyOnASecondPressWithinTwoSeconds() {
        AppHost host = new AppHost();
        host.launch();
        host.idleFor(2100);
        MainActivity home = host.top(MainActivity.class);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);

        // The false opens the drawer without animation, so it is open before the first back.
        drawer.openDrawer(GravityCompat.START, false);
        host.back();
        // Closing is animated: 30 frames of computeScroll with 20 ms between them (600 ms) let the
        // drawer's scroller reach closed.
        for (int frame = 0; frame < 30; frame++) {
            drawer.computeScroll();
            host.idleFor(20);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The back that closes the drawer must not also count as the first exit press.
        assertNull(ShadowToast.getLatestToast());

        host.back();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // Waiting past the two-second window makes the next back a first press again: it only
        // asks, and the press right after it exits.
        host.idleFor(2100);
        host.back();
        assertFalse(home.isFinishing());
        host.back();
        assertTrue(host.activities().isEmpty());
    }
}
