/*
 * Robolectric tests that drive the app through push delivery, token refresh, the inbox, the
 * install referrer and network changes, then check posted notifications, the screens on top, the
 * inbox table and what the fake server recorded. setUp empties the inbox rows of both user ids the
 * tests write under, and tearDown removes any stored referrer campaign, so no test sees another's
 * data. Pushes go in through sendPush as key/value extras for the messaging service. push then
 * waits for the notification with the given title, and tap fires its content intent and returns
 * the screen it opened. handled and host.drain are used where no notification appears that could
 * be waited for.
 */
package net.minebex.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.gun0912.tedpermission.TedPermissionActivity;

import net.minebex.soccer.data.InboxTable;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.OnNetworkChangedListener;
import net.minebex.soccer.listener.OnSilentPushContent;
import net.minebex.soccer.manager.InboxManager;
import net.minebex.soccer.manager.NetworkManager;
import net.minebex.soccer.manager.NetworkState;
import net.minebex.soccer.push.InstanceIDListenerService;
import net.minebex.soccer.push.PushGCMListener;
import net.minebex.soccer.ui.adapter.InboxAdapter;
import net.minebex.soccer.ui.DeepLinkActivity;
import net.minebex.soccer.ui.InboxActivity;
import net.minebex.soccer.ui.InboxDetailsActivity;
import net.minebex.soccer.ui.ListMenuActivity;
import net.minebex.soccer.ui.LoadActivity;
import net.minebex.soccer.ui.MainActivity;
import net.minebex.soccer.ui.QuizDetailsActivity;
import net.minebex.soccer.ui.VODActivity;
import net.minebex.soccer.ui.VODDetailsActivity;
import net.minebex.soccer.ui.VideoUpload;
import net.minebex.soccer.ui.VotingDetailsActivity;
import net.minebex.soccer.ui.WebviewActivity;
import net.minebex.soccer.ui.content.InboxObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Issue 8: push F1-F2, token F3, inbox F4-F5, referrer F6, network A3, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class InboxPushTest {

    /**
     * Harness each test drives for launching, waiting, navigation and the fake server; rebuilt for
     * every test so no screen state carries over.
     */
    private AppHost host;
    /**
     * Base URL of the fake server, used to build image and page links that it can answer.
     */
    private String server;

    @Before
    public void setUp() {
        host = new AppHost();
        server = AppHost.serverUrl();
        // The database lives for the whole JVM: start each test with empty inboxes.
        InboxTable.getInstance().deleteByUserId("0000");
        InboxTable.getInstance().deleteByUserId("3000001");
    }

    @After
    public void tearDown() {
        // Drops the campaign stored by f6, whose value comes from System.nanoTime(), so later
        // sign-ins and token updates go out without it.
        PropertyTable.getInstance().remove(PropertyTable.GLOBAL_PROPERTY, host.context().getString(R.string.referer_campaign));
    }

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void f1PushShowsANotificationThatOpensTheMessage() throws Exception {
        // The app is running on its home screen before the push, so tapping the notification opens
        // the message over it.
        home();
        // Mode 1 with stored "true"; push returns only once a notification titled "Kick-off" has
        // been posted.
        push("pushmode", "1", "stored", "true", "title", "Kick-off", "msg", "The final starts at eight");

        Notification notification = notification("Kick-off");
        assertEquals("The final starts at eight", text(notification, Notification.EXTRA_TEXT));
        // Tapping sends the notification's content intent; tap skips the splash if a cold start
        // shows one.
        InboxDetailsActivity details = tap(notification, InboxDetailsActivity.class);
        assertEquals("Kick-off", text(details, R.id.title_tx));
        assertEquals("The final starts at eight", text(details, R.id.message_tx));
    }

    @Test
    public void f2SilentPushRefreshesHomeAndDrawerAndSilentContentReachesItsListeners() {
        MainActivity main = home();
        ListView homeList = (ListView) main.findViewById(R.id.home_list_content);
        // The baseline call counts are read only after the first home load, so that load is not
        // mistaken for the refresh the silent push causes.
        host.waitFor("the home list", () -> homeList.getAdapter().getCount() > 0);
        int homeCalls = AppHost.server().calls("menu");
        int drawerCalls = AppHost.server().calls("menu-humberger");

        // sendPush rather than push, because mode 7 posts no notification to wait for, which the
        // find for "Silent" below confirms.
        sendPush("pushmode", "7", "stored", "true", "title", "Silent");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
        host.waitFor("home refreshing", swipe::isRefreshing);
        // The reload check below runs only after this idle period has passed.
        host.idleFor(1100);
        host.waitFor("home and drawer reloaded", () -> !swipe.isRefreshing()
                && AppHost.server().calls("menu") > homeCalls && AppHost.server().calls("menu-humberger") > drawerCalls);
        assertNull(find("Silent"));

        // A holder is used because the lambda passed to waitFor can only capture effectively final
        // variables.
        AtomicReference<Map<?, ?>> heard = new AtomicReference<>();
        Application.getInstance().addListener(OnSilentPushContent.class, new OnSilentPushContent() {
            @Override
            public void onSilentPushContent(Map data) {
                heard.set(data);
            }
        });
        // Mode 8 carries no title, so push would fail with "no title"; the whole data map must
        // reach the listener, checked here through its "score" entry.
        sendPush("pushmode", "8", "score", "2-1");
        host.waitFor("silent content", () -> heard.get() != null);
        assertEquals("2-1", heard.get().get("score"));
    }

    @Test
    public void f3TokenRefreshIsStoredAsksForPhoneStateAndIsSent() {
        // Starting the token-refresh service both stores the token and opens the phone-state
        // prompt. The stored value is checked before the prompt is answered, so storing does not
        // wait for the answer.
        host.context().startService(new Intent(host.context(), InstanceIDListenerService.class));
        host.waitFor("the permission prompt", () -> host.top() instanceof TedPermissionActivity);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                host.context().getString(R.string.token_gcm)));

        answerPermission(true);
        // The device record on the server gets push_token_standard only after the prompt is
        // answered.
        host.waitFor("update-token", () -> token.equals(device().get("push_token_standard")));
    }

    @Test
    public void f4InboxListsMessagesNewestFirstRefreshedWhenShownAndOpensOne() throws Exception {
        MainActivity main = home();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_inbox, 0);
        host.settle();
        InboxActivity inbox = host.top(InboxActivity.class);
        // setUp cleared the inbox tables, so the empty label shows.
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.inbox_empty_tx).getVisibility());

        push("pushmode", "1", "stored", "true", "title", "Older", "msg", "first");
        // Waiting for the first notification before sending the second fixes the order they are
        // stored in, which the newest-first check relies on.
        notification("Older");
        push("pushmode", "1", "stored", "true", "title", "Newer", "msg", "second");
        // Opening one message and coming back makes the inbox become visible again, which must
        // reload its list, since both messages arrived while it was already shown.
        tap(notification("Newer"), InboxDetailsActivity.class);
        host.back();

        assertEquals(View.GONE, inbox.findViewById(R.id.inbox_empty_tx).getVisibility());
        ListView list = (ListView) inbox.findViewById(R.id.inbox_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Newer", rowTitle(list, 0));
        assertEquals("Older", rowTitle(list, 1));
        // Position 1 holds "Older", so its details must show the message "first".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        host.settle();
        assertEquals("first", text(host.top(InboxDetailsActivity.class), R.id.message_tx));
    }

    @Test
    public void f5InboxDetailsOpensItsLinkShowsItsPictureAndDeletesAfterConfirmation() throws Exception {
        // Mode 5 with a picture link and a separate click page, both served by the fake server.
        push("pushmode", "5", "stored", "true", "title", "Transfers", "msg", "New strikers",
                "link", server + "/images/push-transfer/large.png", "click", server + "/page/transfer");
        notification("Transfers");
        // Lets the stored write finish before the inbox opens and reads its list.
        host.drain();
        host.start(InboxActivity.createIntent(host.context()));
        // Starting the inbox from the test may be a cold start, in which case shown waits out the
        // splash first.
        InboxActivity inbox = shown(InboxActivity.class);
        ListView list = (ListView) inbox.findViewById(R.id.inbox_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.settle();
        InboxDetailsActivity details = host.top(InboxDetailsActivity.class);
        // The icon shows because the stored message has a picture link.
        assertEquals(View.VISIBLE, details.findViewById(R.id.icon_iv).getVisibility());

        TextView open = (TextView) details.findViewById(R.id.click_tx);
        assertEquals("Open link", open.getText().toString());
        open.performClick();
        host.settle();
        WebviewActivity page = host.top(WebviewActivity.class);
        assertEquals(server + "/page/transfer", page.getIntent().getStringExtra(WebviewActivity.URL_EXTRA));
        host.back();

        details.findViewById(R.id.delete_tx).performClick();
        // The newest dialog is the confirmation that the delete tap opened.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this message?", confirm.getContentView().getText().toString());
        // Cancelling must keep the details screen on top, with the message still stored.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        host.drain();
        host.settle();
        assertEquals(details, host.top());

        details.findViewById(R.id.delete_tx).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming closes the details and returns to the same inbox instance, whose adapter and
        // the manager's list must both be empty.
        host.waitFor("the details to close", () -> host.top() == inbox);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(InboxManager.getInstance().getList().isEmpty());
    }

    @Test
    public void f6InstallReferrerGoesOutWithTheSignInAndTheToken() {
        // The nanoTime suffix makes the campaign unique per run, so a value stored by an earlier
        // test cannot satisfy the waits below.
        String campaign = "utm_source=partner&utm_campaign=" + System.nanoTime();
        // The Play Store install-referrer broadcast, with the campaign in its "referrer" extra.
        host.context().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", campaign));
        host.settle();

        // Deep link that signs in as "andi"; the sign-in request must carry the stored campaign.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tvone-bc://login/andi/sess-andi-0001")));
        host.waitFor("the sign-in with the campaign", () -> campaign.equals(device().get("campaign_code")));
        assertEquals("andi", device().get("username"));

        host.context().startService(new Intent(host.context(), InstanceIDListenerService.class));
        host.waitFor("the permission prompt", () -> host.top() instanceof TedPermissionActivity);
        // Denying the permission still sends the token with the campaign, so the update does not
        // depend on the grant.
        answerPermission(false);
        String token = FirebaseInstanceId.getInstance().getToken();
        host.waitFor("update-token with the campaign", () -> token.equals(device().get("push_token_standard"))
                && campaign.equals(device().get("campaign_code")));
    }

    @Test
    public void a3NetworkChangesReachTheApplicationAndItsListeners() {
        home();
        List<NetworkState> heard = new ArrayList<>();
        Application.getInstance().addListener(OnNetworkChangedListener.class, new OnNetworkChangedListener() {
            @Override
            public void onChange(NetworkState state) {
                heard.add(state);
            }
        });

        // The first connect puts the app in a known state; clearing drops whatever it reported, so
        // only the next two changes are compared.
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED);
        heard.clear();
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.DISCONNECTED);
        // Wi-Fi dropping gives unavailable, then mobile connecting gives available: exactly one
        // report per change, in order.
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTED);

        List<NetworkState> expected = new ArrayList<>();
        expected.add(NetworkState.unavailable);
        expected.add(NetworkState.available);
        assertEquals(expected, heard);
    }

    @Test
    public void networkStateStartsUnavailableWhenTheDeviceIsOffline() {
        ConnectivityManager manager = (ConnectivityManager) host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        // Built through reflection with this context, so the state read is the one set at
        // construction rather than by an existing manager.
        NetworkManager created = ReflectionHelpers.callConstructor(NetworkManager.class,
                ReflectionHelpers.ClassParameter.from(Context.class, host.context()));
        assertEquals(NetworkState.unavailable, created.getState());
    }

    // ---- rules --------------------------------------------------------------------------------

    @Test
    public void eachPushModeOpensItsTarget() {
        String image = server + "/images/push-goal/large.png";
        assertTarget(WebviewActivity.class, "http://example.com/2", push("pushmode", "2", "title", "m2", "link", "http://example.com/2"));
        assertTarget(InboxDetailsActivity.class, null, push("pushmode", "2", "ob", "true", "title", "m2ob", "link", "http://example.com/2"));
        assertTarget(WebviewActivity.class, "http://example.com/3", push("pushmode", "3", "title", "m3", "link", "http://example.com/3"));
        Notification picture = push("pushmode", "4", "title", "m4", "link", image);
        assertTarget(InboxDetailsActivity.class, null, picture);
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
        Notification clickable = push("pushmode", "5", "title", "m5", "link", image, "click", "http://example.com/5");
        assertTarget(WebviewActivity.class, "http://example.com/5", clickable);
        assertNotNull(clickable.extras.get(Notification.EXTRA_PICTURE));
        assertTarget(InboxDetailsActivity.class, null, push("pushmode", "5", "ob", "true", "title", "m5ob", "link", image, "click", "http://example.com/5"));
    }

    @Test
    public void onlyAPushWithTheSoundFlagSounds() {
        assertNotNull(push("pushmode", "1", "sound", "true", "title", "loud", "msg", "a").sound);
        Notification quiet = push("pushmode", "1", "title", "quiet", "msg", "b");
        assertNull(quiet.sound);
        // The defaults bit is checked too, because a sound can come from the defaults flags while
        // the sound field stays null.
        assertEquals(0, quiet.defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void openMenuPushesOpenTheScreenTheServerNames() {
        // Each server menu id paired with the screen its mode-6 push must open.
        Object[][] menus = {{"501", ListMenuActivity.class}, {"502", QuizDetailsActivity.class}, {"503", VideoUpload.class},
                {"504", VODDetailsActivity.class}, {"505", DeepLinkActivity.class}, {"506", VODActivity.class},
                {"507", VotingDetailsActivity.class}};
        for (Object[] menu : menus) {
            Notification notification = push("pushmode", "6", "title", "menu " + menu[0], "menu_id", (String) menu[0]);
            assertTarget((Class<?>) menu[1], null, notification);
        }
        // An "img" key on a menu push adds the big picture.
        Notification withImage = push("pushmode", "6", "title", "menu img", "menu_id", "504", "img", server + "/images/push-menu/large.png");
        assertNotNull(withImage.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void onlyStoredPushesReachTheInboxAndMode7NeverDoes() {
        push("pushmode", "1", "stored", "true", "title", "kept", "msg", "a");
        push("pushmode", "1", "stored", "false", "title", "not kept", "msg", "b");
        push("pushmode", "1", "title", "no flag", "msg", "c");
        push("pushmode", "6", "stored", "true", "title", "menu kept", "msg", "d", "menu_id", "507");
        sendPush("pushmode", "7", "stored", "true", "title", "silent", "msg", "e");
        // Mode 7 posts nothing that could be waited for, so this waits for the messaging worker to
        // finish instead.
        handled();
        host.drain();

        List<InboxObj> inbox = InboxManager.getInstance().getList();
        // Newest first: "menu kept" came last, so it is at index 0 and keeps its menu endpoint.
        assertEquals(2, inbox.size());
        assertEquals("menu kept", inbox.get(0).getTitle());
        assertNotNull(inbox.get(0).getEndpointAPI());
        assertEquals("kept", inbox.get(1).getTitle());
    }

    @Test
    public void aStoredMessageKeepsTheTypeOfItsAdPage() {
        // A message whose endpoint type is ad_banner; the type must survive the write and read
        // back unchanged.
        InboxObj message = new InboxObj(0, 6, "Sponsor", "a", new Date(), false, "", null, null);
        message.setEndpointAPI(new EndpointAPI(TypeContent.ad_banner, server + "/ads/1", EndpointAPI.GET, false));
        InboxManager.getInstance().write(message);
        host.drain();
        assertEquals(TypeContent.ad_banner, InboxManager.getInstance().getList().get(0).getEndpointAPI().getTypeContent());
    }

    /** A row reused while its picture loads does not show it once it comes (the next message's comes from memory). */
    @Test
    public void aRecycledInboxRowKeepsNoLatePictureOfItsEarlierMessage() {
        String earlier = server + "/images/push-earlier/large.png", later = server + "/images/push-later/large.png";
        // Loads the later picture into memory first, so it can be shown without waiting.
        host.image(later);
        InboxManager.getInstance().write(new InboxObj(0, 4, "Earlier", "a", new Date(), false, "", earlier, null));
        InboxManager.getInstance().write(new InboxObj(0, 4, "Later", "b", new Date(), false, "", later, null));
        host.drain();
        InboxAdapter adapter = new InboxAdapter();
        // Newest first, so position 0 is "Later" and position 1 is "Earlier".
        adapter.refresh();
        // Creating the row for "Earlier" starts its picture load; reusing that row for "Later"
        // must stop the earlier picture from landing on it once it arrives.
        View row = adapter.getView(1, null, null);
        adapter.getView(0, row, null);
        assertNotSame(host.image(earlier), AppHost.shown(row.findViewById(R.id.icon_iv)));
    }

    @Test
    public void pushesWithoutAValidModeOrMenuAreDropped() {
        // Baseline for menu lookups, since the unknown menu is expected to cost exactly one call.
        int calls = AppHost.server().calls("push-open-menu");
        // Missing mode, non-numeric mode, mode 6 without a menu_id, and an unknown menu id; none
        // may post or store anything.
        sendPush("title", "no mode", "msg", "a", "stored", "true");
        sendPush("pushmode", "one", "title", "bad mode", "msg", "b", "stored", "true");
        sendPush("pushmode", "6", "title", "no menu", "msg", "c", "stored", "true");
        sendPush("pushmode", "6", "title", "unknown menu", "msg", "d", "stored", "true", "menu_id", "999");
        handled();
        host.waitFor("the unknown menu's lookup", () -> AppHost.server().calls("push-open-menu") == calls + 1);
        // A valid push afterwards; once its notification shows, the dropped ones have had their
        // chance to appear.
        push("pushmode", "1", "title", "valid", "msg", "e");
        host.drain();

        for (String title : new String[] {"no mode", "bad mode", "no menu", "unknown menu"}) {
            assertNull(title, find(title));
        }
        assertTrue(InboxManager.getInstance().getList().isEmpty());
        // Exactly one lookup: the push with no menu_id never asks the server.
        assertEquals(calls + 1, AppHost.server().calls("push-open-menu"));
    }

    @Test
    public void inboxShowsOnlyTheCurrentUsersMessages() {
        // Sent before any sign-in, so it is stored for the signed-out user.
        push("pushmode", "1", "stored", "true", "title", "for guests", "msg", "a");
        host.drain();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tvone-bc://login/andi/sess-andi-0001")));
        // The sign-in is complete once the account user id property reads "3000001".
        host.waitFor("the sign-in", () -> "3000001".equals(PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                host.context().getString(R.string.account_user_id_prop))));
        push("pushmode", "1", "stored", "true", "title", "for andi", "msg", "b");
        host.drain();

        host.start(InboxActivity.createIntent(host.context()));
        ListView list = (ListView) shown(InboxActivity.class).findViewById(R.id.inbox_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("for andi", rowTitle(list, 0));

        // Clearing the session returns to the signed-out user, so the reopened inbox shows only
        // the message from before the sign-in.
        Application.getInstance().clearSession();
        host.back();
        host.start(InboxActivity.createIntent(host.context()));
        list = (ListView) shown(InboxActivity.class).findViewById(R.id.inbox_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("for guests", rowTitle(list, 0));
    }

    @Test
    public void inboxTimeOfYesterdayEveningIsYesterday() {
        // Four hours before today's midnight is 20:00 yesterday, which formats as "Yesterday".
        assertEquals("Yesterday", Util.getInboxFormatTime(new Date(midnight() - 4 * 3600 * 1000L)));
    }

    @Test
    public void inboxTimeOfAWeekAgoIsItsDate() {
        // Today's midnight minus seven days and twelve hours is noon eight calendar days ago, old
        // enough to format as day and month.
        Date weekAgo = new Date(midnight() - 7 * 24 * 3600 * 1000L - 12 * 3600 * 1000L);
        assertEquals(DateFormat.format("dd MMM", weekAgo).toString(), Util.getInboxFormatTime(weekAgo));
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Starts the app from the launcher and lets the splash run its course. */
    private MainActivity home() {
        host.launch();
        // Returns the main screen that the splash hands over to.
        host.idleFor(2100);
        return host.top(MainActivity.class);
    }

    /** The screen opened; a cold start shows the splash over it first. */
    private <T extends Activity> T shown(Class<T> type) {
        // Idles only when the splash is on top, so a warm start is not delayed.
        if (host.top() instanceof LoadActivity) {
            host.idleFor(2100);
        }
        return host.top(type);
    }

    /** Delivers a data message as Firebase does: the app's messaging service started with the data as extras. */
    private void sendPush(String... data) {
        Intent intent = new Intent(host.context(), PushGCMListener.class);
        // data alternates key and value, so its length must be even; an odd length fails with an
        // index exception on the last key.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        host.context().startService(intent);
        // Returns once the service start has been processed, without waiting for a notification,
        // so it also fits pushes that never post one.
        host.settle();
    }

    /** Delivers a push and waits for its notification (found by its title). */
    private Notification push(String... data) {
        sendPush(data);
        // Only keys at even indexes are compared, so a value that happens to be "title" is not
        // mistaken for the key.
        for (int i = 0; i < data.length; i += 2) {
            if (data[i].equals("title")) {
                return notification(data[i + 1]);
            }
        }
        // A push without a title cannot be found afterwards; such pushes go through sendPush.
        throw new AssertionError("no title");
    }

    private Notification notification(String title) {
        AtomicReference<Notification> found = new AtomicReference<>();
        // Searches again on every poll and keeps the latest result for the return.
        host.waitFor("the notification " + title, () -> {
            found.set(find(title));
            return found.get() != null;
        });
        return found.get();
    }

    private Notification find(String title) {
        NotificationManager manager = (NotificationManager) host.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first notification in the shadow's list whose title matches; titles must be
        // unique within a test for this to pick the right one.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(text(notification, Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    private static String text(Notification notification, String key) {
        // Null when the extra is missing, so notifications without a title never match in find.
        CharSequence text = notification.extras.getCharSequence(key);
        return text == null ? null : text.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowTitle(ListView list, int position) {
        // Builds a fresh row with no view to reuse, so each title read is independent of earlier
        // rows.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title_tx)).getText().toString();
    }

    /** The user taps the notification; the host opens what its intent names. */
    private <T extends Activity> T tap(Notification notification, Class<T> type) {
        try {
            // send can throw when the pending intent is cancelled; that is turned into a test
            // failure.
            notification.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        host.settle();
        return shown(type);
    }

    private static void assertTarget(Class<?> type, String url, Notification notification) {
        // The intent saved in the pending intent names the target screen; a null url skips the
        // extra check for targets that are not web pages.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        if (url != null) {
            assertEquals(url, intent.getStringExtra(WebviewActivity.URL_EXTRA));
        }
    }

    /** Waits until every push delivered so far has been handled by the messaging service's worker. */
    private void handled() {
        host.waitFor("the pushes to be handled", () -> {
            // The wait succeeds once no live thread named "FirebaseMessagingService" remains.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("FirebaseMessagingService")) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Today's local midnight. */
    private static long midnight() {
        Calendar now = Calendar.getInstance();
        // The three-argument constructor gives 00:00 of today's date in the default time zone.
        return new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
    }

    /** The user answers the READ_PHONE_STATE prompt. */
    private void answerPermission(boolean allow) {
        Activity prompt = host.top();
        // The prompt's last permission request, whose first permission must be READ_PHONE_STATE.
        ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        if (allow) {
            // Granted on the application before the callback, so any permission check made while
            // handling the result agrees with the answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        // The result is delivered straight to the prompt activity with the request's own code and
        // permissions, as the system would after the user taps.
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.settle();
    }

    private Map<String, Object> device() {
        // The server's record for this device, where sign-ins and token updates are stored.
        return AppHost.server().device(Util.getDeviceId());
    }

    /** The system switches networks and broadcasts the change. */
    private void network(int type, NetworkInfo.DetailedState state) {
        // Only CONNECTED counts as connected; every other state is reported with no active
        // network.
        boolean connected = state == NetworkInfo.DetailedState.CONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager manager = (ConnectivityManager) host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is cleared when disconnected, so the connectivity manager reports
        // offline just as a real device would.
        shadowOf(manager).setActiveNetworkInfo(connected ? info : null);
        host.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        host.settle();
    }
}
