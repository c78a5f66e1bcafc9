/*
 * Robolectric tests that drive the whole app through an AppHost: each test launches home, which
 * waits for the server's first page of six rows, then taps rows, drawer entries, menu items and
 * dialog buttons. After each action the host settles, so the activities the app started get opened
 * and the finished ones closed. Helpers read a list through its wrapped adapter, so the paging
 * footer is never counted, and take row titles by reflection. The state the tests share is the
 * host's activity stack and its list of external intents, the latest Robolectric dialog, and the
 * property and cache tables. A screen must be opened and settled before its views are read.
 */
package net.minebex.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.minebex.soccer.data.CacheEndpointTable;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.ActivityManager;
import net.minebex.soccer.manager.CacheEndpointManager;
import net.minebex.soccer.service.FileUploadService;
import net.minebex.soccer.test.facebookads.FacebookActivity;
import net.minebex.soccer.ui.CategoryMixActivity;
import net.minebex.soccer.ui.DeepLinkActivity;
import net.minebex.soccer.ui.InboxActivity;
import net.minebex.soccer.ui.ListMenuActivity;
import net.minebex.soccer.ui.MainActivity;
import net.minebex.soccer.ui.MainScreen;
import net.minebex.soccer.ui.MultiTabActivity;
import net.minebex.soccer.ui.MultiTabFragment;
import net.minebex.soccer.ui.QuizActivity;
import net.minebex.soccer.ui.QuizDetailsActivity;
import net.minebex.soccer.ui.SettingsActivity;
import net.minebex.soccer.ui.SignInActivity;
import net.minebex.soccer.ui.VODActivity;
import net.minebex.soccer.ui.VODDetailsActivity;
import net.minebex.soccer.ui.VODFavoriteActivity;
import net.minebex.soccer.ui.VODListActivity;
import net.minebex.soccer.ui.VideoUpload;
import net.minebex.soccer.ui.VotingActivity;
import net.minebex.soccer.ui.VotingDetailsActivity;
import net.minebex.soccer.ui.WebviewActivity;
import net.minebex.soccer.ui.adapter.BaseContentAdapter;
import net.minebex.soccer.ui.adapter.MultiTabAdapter;
import net.minebex.soccer.ui.content.AdObj;
import net.minebex.soccer.ui.content.AdPartnerObj;
import net.minebex.soccer.ui.content.BaseContent;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.TypeContent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Home and navigation jobs B1-B10 and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeNavigationTest.TitledWebView.class)
public class HomeNavigationTest {

    /** A finished page has its own title, as the server's pages do (Robolectric's WebView gives the URL). */
    @Implements(WebView.class)
    public static class TitledWebView extends ShadowWebView {
        @Implementation
        @Override
        protected String getTitle() {
            return "Page";
        }
    }

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host: an
     * empty activity stack, no external intents, and a signed-out session with the FileProvider
     * and Glide caches reset by the AppHost constructor.
     */
    private final AppHost host = new AppHost();

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void b1HomeFeedShowsTheServersPagesAndRefreshReplacesThem() {
        // home() returns only once the list holds the server's six-row first page, so the titles
        // below are read from a full page.
        MainActivity home = home();
        ListView list = homeList(home);
        assertEquals(Arrays.asList("Football News", "Persija vs Persib: all the goals", "Guess the Score",
                "Highlights This Week", "Banner", "Fan Awards"), titles(list));
        // Selecting the last row loads page two; scrollToEnd waits for 6 + 6 = 12 rows and for the
        // paging footer to go.
        scrollToEnd(list, 12);
        // Index 6 is the first row of the second page.
        assertEquals("Editor's Picks", titles(list).get(6));

        // Scrolls back to the top first, since selecting the last row is what triggers the next
        // page.
        list.setSelection(0);
        ((MainScreen) home.getSupportFragmentManager().findFragmentById(R.id.frame_fragment)).onRefresh();
        // idleFor runs delayed posts in 100 ms steps. The wait then checks that the refresh
        // replaced the rows (12 back to 6) instead of adding to them.
        host.idleFor(1000);
        host.waitFor("the first page alone", () -> rows(list).getCount() == 6);
        assertEquals("Football News", titles(list).get(0));
    }

    @Test
    public void b2DrawerOpensServerItemsSubMenusAndFixedItems() {
        MainActivity home = home();
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        // drawerItem also searches submenus, so this waits until the server's entries, nested ones
        // included, are in the drawer.
        host.waitFor("the server's drawer", () -> drawerItem(nav, "Video") != null);
        pick(drawerItem(nav, "Football News"));
        // A list screen opened from the drawer is expected to put the entry's title in its
        // toolbar.
        assertEquals("Football News", toolbarText(host.top(ListMenuActivity.class)));
        host.back();
        pick(drawerItem(nav, "Voting"));
        host.top(VotingActivity.class);
        host.back();

        Menu menu = nav.getMenu();
        // The favourites entry is expected to be hidden while signed out, which the host
        // constructor guarantees by clearing the session.
        assertFalse(menu.findItem(R.id.nav_video_favorite).isVisible());
        // The two arrays are parallel: fixed[i] must open screens[i], so their orders have to
        // match.
        int[] fixed = {R.id.nav_inbox, R.id.nav_signin, R.id.nav_setting, R.id.nav_inmobi};
        Class<?>[] screens = {InboxActivity.class, SignInActivity.class, SettingsActivity.class, FacebookActivity.class};
        for (int i = 0; i < fixed.length; i++) {
            // Calls the selection handler directly instead of through pick. The settle that
            // follows is what opens the activity the handler started.
            home.onNavigationItemSelected(menu.findItem(fixed[i]));
            host.settle();
            assertEquals(screens[i], host.top().getClass());
            host.back();
        }
    }

    @Test
    public void b3DrawerHeaderSignedOutLeadsToSignInAndSignedInShowsTheUser() {
        View header = ((NavigationView) home().findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Guest", text(header, R.id.name_tx));
        assertEquals(View.GONE, header.findViewById(R.id.email_tx).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.points_panel).getVisibility());
        header.findViewById(R.id.avatar).performClick();
        // dialogMessage gives "" when no dialog is showing, so this fails cleanly if the avatar
        // tap opened nothing.
        assertEquals(host.context().getString(R.string.not_signin_alert), dialogMessage());
        // Pressing the dialog's button is expected to start the sign-in screen, which the settle
        // inside clickDialogButton opens.
        clickDialogButton();
        host.top(SignInActivity.class);
        host.back();

        // The deep link has no component. AppHost resolves it through the package manager and
        // opens it only if an activity of this app handles it.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tvone-bc://login/andi/sess-andi-0001")));
        // Signing in ends on a home screen and in the signed-in account state, and the two may
        // arrive in different settle rounds, so both are checked together.
        host.waitFor("home signed in", () -> host.top() instanceof MainActivity && PropertyTable.SIGNIN_ALREADY_STATE.equals(
                PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, host.context().getString(R.string.account_state_prop))));
        MainActivity home = (MainActivity) host.top();
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        View signedIn = nav.getHeaderView(0);
        assertEquals("ANDI PRATAMA", text(signedIn, R.id.name_tx));
        assertEquals("andi@example.com", text(signedIn, R.id.email_tx));
        // The regex needs at least one digit, so an empty points field still counts as not ready.
        host.waitFor("the points", () -> text(signedIn, R.id.points_tx).matches("\\d+"));
        ImageView backdrop = (ImageView) signedIn.findViewById(R.id.nav_img_background);
        // The backdrop is filled only after the photo loads over the network, hence the real-time
        // wait.
        host.waitFor("the photo's blurred backdrop", () -> backdrop.getDrawable() != null);
        assertFalse(nav.getMenu().findItem(R.id.nav_signin).isVisible());
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_video_favorite));
        host.settle();
        host.top(VODFavoriteActivity.class);
    }

    @Test
    public void b4ItemsInTheHomeListOpenTheirScreens() {
        // Readies the upload service's binder before any screen binds to it, so the upload screen
        // reached below can bind.
        host.bindable(FileUploadService.class);
        ListView list = homeList(home());
        // Later entries in the tap table are on page two, so the whole second page has to be
        // loaded first.
        scrollToEnd(list, 12);
        Object[][] taps = {
                {"Football News", ListMenuActivity.class}, {"Persija vs Persib: all the goals", VODDetailsActivity.class},
                {"Guess the Score", QuizDetailsActivity.class}, {"Fan Awards", VotingDetailsActivity.class},
                {"Editor's Picks", CategoryMixActivity.class}, {"Liga 1 Highlights", VODActivity.class},
                {"Send Your Goal Celebration", VideoUpload.class}, {"World Cup", MultiTabActivity.class}};
        for (Object[] tap : taps) {
            tapRow(list, (String) tap[0]);
            // Each failure message names the row title that opened the wrong screen.
            assertEquals((String) tap[0], tap[1], host.top().getClass());
            // Some screens may open further screens. The loop finishes whatever is on top until
            // home is back, and each settle closes the finished activity and resumes the one below
            // it.
            while (!(host.top() instanceof MainActivity)) {
                host.top().finish();
                host.settle();
            }
        }
        // Counts external intents before the tap, so the wait below looks only for a new intent.
        // The link can come after a network answer, so it is not asked for at once.
        int external = host.external.size();
        tapRow(list, "Buy Match Tickets");
        host.waitFor("the ticket app's link", () -> host.external.size() > external);
        assertEquals("ticketapp://match/30", host.external.get(external).getDataString());
    }

    @Test
    public void b5ListMenuPagesToItsEndAndRefreshReplaces() throws Exception {
        ListMenuActivity listMenu = (ListMenuActivity) openFromHome("Football News");
        ListView list = (ListView) listMenu.findViewById(R.id.list_content);
        // Waits for the six-row first page before the list is read.
        host.waitFor("the first page", () -> rows(list).getCount() == 6);
        assertEquals("Match Report: Persija 2-1 Persib", titles(list).get(0));
        // The second page of this list holds a single row, so the list ends at 6 + 1 = 7.
        scrollToEnd(list, 7);
        assertEquals("National Team", titles(list).get(6));

        // The last page has no next_page: a request past it would bring the server's 2000 dialog.
        list.setSelection(0);
        // Scrolls to the top and back to the last row so that any further page request would fire.
        // The real-time sleep lets a network answer come back before the final settle.
        host.idleFor(100);
        list.setSelection(6);
        host.idleFor(100);
        Thread.sleep(300);
        host.settle();
        // No dialog is showing and the count is still 7, so the list asked for no page past the
        // last one.
        assertEquals("", dialogMessage());
        assertEquals(7, rows(list).getCount());

        list.setSelection(0);
        listMenu.onRefresh();
        host.idleFor(1000);
        // The refresh is expected to bring back the first page alone, six rows.
        host.waitFor("the first page alone", () -> rows(list).getCount() == 6);
    }

    @Test
    public void b6CategoryMixShowsItsItemsAndRefreshes() {
        CategoryMixActivity mix = (CategoryMixActivity) openFromHome("Editor's Picks");
        ListView list = (ListView) mix.findViewById(R.id.list_content);
        // The mix has six rows on its single page.
        host.waitFor("the mix", () -> rows(list).getCount() == 6);
        assertEquals("Editor's Picks", toolbarText(mix));
        assertEquals(Arrays.asList("Name the Strikers", "Best Kit", "Send Your Goal Celebration", "Match Tickets",
                "Football Quiz", "Native"), titles(list));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) mix.findViewById(R.id.swipe_container);
        mix.onRefresh();
        // Gives the refresh two seconds of delayed posts. The wait on the spinner then proves the
        // refresh finished, so the count checked after it is the count of the new page.
        host.idleFor(2000);
        host.waitFor("the refreshed mix", () -> !swipe.isRefreshing());
        assertEquals(6, rows(list).getCount());
    }

    @Test
    public void b7MultiTabShowsTabsAndSearchesItsVideoTabIgnoringEmptyAndRepeatedQueries() {
        MultiTabActivity multiTab = (MultiTabActivity) openFromHome("World Cup");
        ViewPager pager = (ViewPager) multiTab.findViewById(R.id.tabs_viewpager);
        // The pager adapter is read inside the wait because the tabs exist only after the server
        // answers.
        host.waitFor("the tabs", () -> pager.getAdapter().getCount() == 3);
        assertEquals("News", ((TabLayout) multiTab.findViewById(R.id.tabs_sliding)).getTabAt(1).getText().toString());
        // Tab 0 is the video tab, the one with search. Its contentList field is the list the
        // search results replace.
        MultiTabFragment videos = ((MultiTabAdapter) pager.getAdapter()).getTabFragment(0);
        ListView list = videos.contentList;
        assertEquals(4, rows(list).getCount());

        MenuItem search = ((Toolbar) multiTab.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        assertTrue(search.isVisible());
        // The action view exists and is wired to the query listener only once the item is
        // expanded.
        search.expandActionView();
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) videos.getView().findViewById(R.id.swipe_container);
        // An empty query is checked right away, without a settle, so the spinner must not have
        // started at all.
        searchView.setQuery("", true);
        assertFalse(spinner.isRefreshing());
        searchView.setQuery("indonesia", true);
        host.waitFor("the search result", () -> rows(list).getCount() == 1);
        assertEquals("Indonesia 2-0 Vietnam: highlights", titles(list).get(0));
        // The same query in other letter case is expected to be treated as a repeat and to send no
        // search.
        searchView.setQuery("INDONESIA", true);
        assertFalse(spinner.isRefreshing());
        // A query with no match is expected to swap the list for the no-video view.
        searchView.setQuery("zzz", true);
        host.waitFor("no video", () -> videos.getView().findViewById(R.id.no_video).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        // Collapsing the search reloads the whole tab. The wait checks both the four rows and that
        // the list is visible again.
        search.collapseActionView();
        host.idleFor(1000);
        host.waitFor("the whole tab again", () -> rows(list).getCount() == 4 && list.getVisibility() == View.VISIBLE);
        pager.setCurrentItem(1);
        host.settle();
        // Search is expected only on the video tab, so it hides once tab 1 is current.
        assertFalse(search.isVisible());
        assertEquals("Match Report: Persija 2-1 Persib",
                titles(((MultiTabAdapter) pager.getAdapter()).getTabFragment(1).contentList).get(0));
        host.back();

        // The drawer's World Cup opens on its second tab, a list tab: no search, and the strip on that tab.
        NavigationView nav = (NavigationView) host.top(MainActivity.class).findViewById(R.id.nav_view);
        // The drawer's World Cup entry is a different endpoint from the home row: two tabs instead
        // of three.
        pick(drawerItem(nav, "World Cup"));
        MultiTabActivity newsFirst = host.top(MultiTabActivity.class);
        ViewPager newsPager = (ViewPager) newsFirst.findViewById(R.id.tabs_viewpager);
        host.waitFor("the tabs", () -> newsPager.getAdapter().getCount() == 2);
        assertEquals(1, newsPager.getCurrentItem());
        assertEquals(1, ((TabLayout) newsFirst.findViewById(R.id.tabs_sliding)).getSelectedTabPosition());
        assertFalse(((Toolbar) newsFirst.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).isVisible());
    }

    @Test
    public void multiTabSearchTakesTheSameQueryAgainOnceTheTabReloaded() {
        // A query is expected to be ignored only while it repeats the last one. After the tab
        // reloads, the same text must search again.
        MultiTabActivity multiTab = (MultiTabActivity) openFromHome("World Cup");
        ViewPager pager = (ViewPager) multiTab.findViewById(R.id.tabs_viewpager);
        host.waitFor("the tabs", () -> pager.getAdapter().getCount() == 3);
        ListView list = ((MultiTabAdapter) pager.getAdapter()).getTabFragment(0).contentList;
        MenuItem search = ((Toolbar) multiTab.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);
        search.expandActionView();
        searchView.setQuery("indonesia", true);
        host.waitFor("the search result", () -> rows(list).getCount() == 1);
        search.collapseActionView();
        host.idleFor(1000);
        // The tab must show all four rows again before the same query is sent a second time.
        host.waitFor("the whole tab again", () -> rows(list).getCount() == 4);
        search.expandActionView();
        searchView.setQuery("indonesia", true);
        host.waitFor("the search result again", () -> rows(list).getCount() == 1);
    }

    @Test
    public void b8AdsShowInListsAsInterstitialAndOnTheTestScreen() {
        CategoryMixActivity mix = (CategoryMixActivity) openFromHome("Editor's Picks");
        ListView mixList = (ListView) mix.findViewById(R.id.list_content);
        host.waitFor("the mix", () -> rows(mixList).getCount() == 6);
        // rowView asks the adapter for a fresh row. Row 3 of the mix carries the web ad.
        WebView webAd = (WebView) rowView(mixList, 3).findViewById(R.id.ad_webview);
        assertEquals(AppHost.serverUrl() + "/ads/2", shadowOf(webAd).getLastLoadedUrl());
        // The web ad stays hidden until its page reports finished, which the next line does by
        // hand through the shadow's client.
        assertEquals(View.GONE, webAd.getVisibility());
        shadowOf(webAd).getWebViewClient().onPageFinished(webAd, shadowOf(webAd).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webAd.getVisibility());
        View nativeAd = rowView(mixList, 5);
        // The native ad fills in through posted work, so it runs before the row is checked.
        host.settle();
        assertEquals(View.VISIBLE, nativeAd.findViewById(R.id.ad_inmobi_native_stream).getVisibility());
        assertEquals("Sponsored", text(nativeAd, R.id.ad_title));
        assertEquals(1, ((FrameLayout) nativeAd.findViewById(R.id.ad_content)).getChildCount());
        host.back();

        MainActivity home = host.top(MainActivity.class);
        // Row 4 of the home page is the banner row.
        View banner = rowView(homeList(home), 4);
        host.settle();
        assertEquals("Ad", ((TextView) ((ViewGroup) banner.findViewById(R.id.ad_inmobi_banner)).getChildAt(0)).getText());
        // Runs five seconds of delayed posts before the real-time wait. Each check then moves the
        // clock another 500 ms, so virtual time keeps pace with the partner's answer. A null
        // latest dialog throws, and waitFor treats that as not yet.
        host.idleFor(5000);
        host.waitFor("the interstitial 4 s after the partner's answer", () -> {
            host.idleFor(500);
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), "Ad");
        });
        ShadowDialog.getLatestDialog().dismiss();

        // The drawer's test-ads entry opens the ad test screen, as b2's table maps it.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_inmobi));
        host.settle();
        FacebookActivity test = host.top(FacebookActivity.class);
        assertTrue(hasText(test.findViewById(R.id.fb_banner_container), "Ad"));
        assertEquals("Sponsored", text(test.findViewById(R.id.fb_native_container), R.id.ad_title));
    }

    @Test
    public void b9WebPageShowsItsTitleAndLoadsItsUrl() {
        NavigationView nav = (NavigationView) home().findViewById(R.id.nav_view);
        // The About entry is one of the server's drawer items, so the test waits for it first.
        host.waitFor("the server's drawer", () -> drawerItem(nav, "About") != null);
        pick(drawerItem(nav, "About"));
        WebviewActivity page = host.top(WebviewActivity.class);
        assertEquals("About", toolbarText(page));
        // The page is expected to load the server's about path.
        assertEquals(AppHost.serverUrl() + "/page/about",
                shadowOf((WebView) page.findViewById(R.id.webview_content)).getLastLoadedUrl());
    }

    @Test
    public void b10ShareAQuizAndAVotingFromHomeThroughTheShareSheet() {
        // Each pair is a home row title and the share path its link must end with.
        String[][] items = {{"Guess the Score", "/share/quiz/view/1/1"}, {"Fan Awards", "/share/voting/view/1/1"}};
        for (String[] item : items) {
            Activity screen = openFromHome(item[0]);
            MenuItem share = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_text);
            // The share item shows only after the screen has its data, hence the wait.
            host.waitFor("the share item", share::isVisible);
            screen.onOptionsItemSelected(share);
            host.settle();
            // The chooser names no activity of this app, so AppHost records it in external instead
            // of opening it. The last entry is therefore the chooser.
            Intent chooser = host.external.get(host.external.size() - 1);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            // The shared text is the server base URL joined to the share path.
            assertEquals(AppHost.serverUrl() + item[1], sent.getStringExtra(Intent.EXTRA_TEXT));
            host.back();
        }
    }

    // ---- rules --------------------------------------------------------------------------------

    @Test
    public void routingSendsEachTypeToItsScreenAndAdsCardsAndNullNowhere() {
        MainActivity home = home();
        // A URL under the server base. Only routing is checked here and nothing is opened.
        String url = AppHost.serverUrl() + "/v7/sdk/x";
        Object[][] routes = {
                {TypeContent.list_menu, ListMenuActivity.class}, {TypeContent.content_mix, CategoryMixActivity.class},
                {TypeContent.multitab, MultiTabActivity.class}, {TypeContent.list_quiz, QuizActivity.class},
                {TypeContent.list_voting, VotingActivity.class}, {TypeContent.list_question_quiz, QuizDetailsActivity.class},
                {TypeContent.list_question_voting, VotingDetailsActivity.class},
                {TypeContent.list_category_video, VODListActivity.class}, {TypeContent.video_category, VODActivity.class},
                {TypeContent.list_video, VODActivity.class}, {TypeContent.video_streaming, VODDetailsActivity.class},
                {TypeContent.upload_menu, VideoUpload.class}, {TypeContent.deeplink, DeepLinkActivity.class},
                {TypeContent.open_browser, WebviewActivity.class}, {TypeContent.text_display, WebviewActivity.class}};
        for (Object[] route : routes) {
            // getIntentActivity builds the intent without starting it, so the component can be
            // checked directly.
            Intent intent = ActivityManager.getInstance().getIntentActivity("Terms",
                    new EndpointAPI((TypeContent) route[0], url, EndpointAPI.GET, false), home);
            // Each assertion is labelled with the content type, so a failure names the route that
            // broke.
            assertEquals(route[0].toString(), ((Class<?>) route[1]).getName(), intent.getComponent().getClassName());
            // Both web types must pass the endpoint URL through the URL extra.
            if (route[1] == WebviewActivity.class) {
                assertEquals(url, intent.getStringExtra(WebviewActivity.URL_EXTRA));
            }
        }

        ListView list = homeList(home);
        // Home rows 3 and 4, plus null, are all expected to start nothing, whether tapped or
        // routed with a null endpoint.
        for (BaseContent nothing : new BaseContent[] {rows(list).getItem(3), rows(list).getItem(4), null}) {
            ActivityManager.getInstance().itemClick(home, nothing);
            ActivityManager.getInstance().startActivity("Terms", null, home);
            // No settle has run, so anything either call started would still be in the shadow's
            // queue.
            assertNull(shadowOf(home).getNextStartedActivity());
        }
    }

    @Test
    public void cachedHomePageShowsFirstAndATabRefreshLeavesIt() throws Exception {
        MultiTabActivity multiTab = (MultiTabActivity) openFromHome("World Cup");
        ViewPager pager = (ViewPager) multiTab.findViewById(R.id.tabs_viewpager);
        host.waitFor("the tabs", () -> pager.getAdapter().getCount() == 3);
        // The URL of tab 1's first page, the key its cache entry must be stored under.
        String tabFirstPage = AppHost.serverUrl() + "/v7/sdk/multitab-tab/1/1/2/1";
        ((MultiTabAdapter) pager.getAdapter()).getTabFragment(1).onRefresh();
        host.idleFor(1000);
        // The tab refresh has to write its own cache entry. The landing page read next must still
        // hold home's first page.
        host.waitFor("the tab's own cache", () -> CacheEndpointManager.getInstance().getByEndpoint(tabFirstPage) != null);
        JSONObject cached = CacheEndpointManager.getInstance().getLandingPage();
        JSONObject first = cached.getJSONObject("results").getJSONArray("list").getJSONObject(0);
        assertEquals("Football News", first.getString("title"));

        // The next start shows the cached page even when the server refuses the stale session.
        first.put("title", "Cached News");
        CacheEndpointTable.getInstance().set(CacheEndpointManager.LANDING_CONTENT_TAG,
                APIManager.getInstance().MAIN_MENU, cached.toString(), 0);
        // Puts in a signed-in state with a session the server rejects, so the restart meets the
        // session dialog.
        setProp(R.string.account_state_prop, PropertyTable.SIGNIN_ALREADY_STATE);
        setProp(R.string.account_username_prop, "andi");
        setProp(R.string.account_session_id_prop, "ended");
        // Pushes a second home screen onto the host's stack above the first one.
        ListView restarted = homeList((MainActivity) host.start(MainActivity.createIntent(host.context())));
        host.waitFor("the session dialog", () -> dialogMessage().equals(host.context().getString(R.string.session_invalid_message)));
        // Even with the session dialog up, the cached page is expected to fill the list, all six
        // rows of it.
        assertEquals("Cached News", titles(restarted).get(0));
        assertEquals(6, rows(restarted).getCount());
    }

    @Test
    public void serverErrorsShowDialogsCode2000ClosesAndNetworkErrorsOfferRetry() {
        home();
        String gone = AppHost.serverUrl() + "/v7/sdk/content-mix-list/1/1/99";
        // Each intent points at an endpoint the server answers with an error. Two share one URL
        // and the multitab one has its own.
        Intent[] intents = {
                ListMenuActivity.createIntent(host.context(), "Gone", new EndpointAPI(TypeContent.list_menu, gone, EndpointAPI.GET, false)),
                CategoryMixActivity.createIntent(host.context(), "Gone", new EndpointAPI(TypeContent.content_mix, gone, EndpointAPI.GET, false)),
                MultiTabActivity.createIntent(host.context(), new EndpointAPI(TypeContent.multitab,
                        AppHost.serverUrl() + "/v7/sdk/multitab/1/99", EndpointAPI.GET, false))};
        // For each intent the test expects an error dialog whose message starts with "This".
        // Pressing its button must finish the screen, and the settle then removes it from the
        // host's stack.
        for (Intent intent : intents) {
            Activity screen = host.start(intent);
            host.waitFor("the error dialog", () -> dialogMessage().startsWith("This"));
            clickDialogButton();
            assertFalse(host.activities().contains(screen));
        }

        // 2015 (nothing live) shows its message and keeps the screen.
        ListMenuActivity live = (ListMenuActivity) host.start(ListMenuActivity.createIntent(host.context(), "Live",
                new EndpointAPI(TypeContent.list_menu, AppHost.serverUrl() + "/v7/sdk/content-mix-list/1/2/3", EndpointAPI.GET, false)));
        // The message is compared in full to the server's text.
        host.waitFor("the live dialog", () -> dialogMessage().equals("Nothing is on air right now"));
        clickDialogButton();
        assertTrue(host.activities().contains(live));

        // The closed port makes the request fail at connect time, which is expected to give the
        // no-connection error view instead of a dialog.
        ListMenuActivity offline = (ListMenuActivity) host.start(ListMenuActivity.createIntent(host.context(), "Offline",
                new EndpointAPI(TypeContent.list_menu, closedPortUrl(), EndpointAPI.GET, false)));
        View listError = offline.findViewById(R.id.error_view);
        host.waitFor("the error view", () -> listError.getVisibility() == View.VISIBLE);
        assertEquals(offline.getString(R.string.no_internet_connection), text(listError, R.id.error_subtitle));

        // Retry after a network failure: the tabs come and the error view goes.
        MultiTabActivity multiTab = (MultiTabActivity) host.start(MultiTabActivity.createIntent(host.context(),
                new EndpointAPI(TypeContent.multitab, closedPortUrl(), EndpointAPI.GET, false)));
        View errorView = multiTab.findViewById(R.id.error_view);
        host.waitFor("the error view", () -> errorView.getVisibility() == View.VISIBLE);
        // Swaps the endpoint in the screen's own intent before retrying. The retry is expected to
        // read the endpoint again, now a working one.
        multiTab.getIntent().putExtra("endpoint",
                new EndpointAPI(TypeContent.multitab, AppHost.serverUrl() + "/v7/sdk/multitab/1/1", EndpointAPI.GET, false));
        errorView.findViewById(R.id.error_retry).performClick();
        ViewPager pager = (ViewPager) multiTab.findViewById(R.id.tabs_viewpager);
        host.waitFor("the tabs", () -> pager.getAdapter().getCount() == 3);
        // The error view must hide once the tabs arrive.
        assertEquals(View.GONE, errorView.getVisibility());
    }

    @Test
    public void partnerAdsFallBackToTheSecondaryPartnerOnce() throws Exception {
        MainActivity home = home();
        // The adapter belongs to the test, not to any list on screen, so its rows are built only
        // by the getView calls below.
        BaseContentAdapter adapter = new BaseContentAdapter(home);
        // All three ads have a primary placement of "0". Row 0 and row 1 have a real secondary
        // placement, and row 2 has none.
        adapter.addContent(new ArrayList<BaseContent>(Arrays.asList(
                partnerAd("ADSBANNER", "inmobi", "0", "facebook", "fb-banner"),
                partnerAd("ADSNATIVEFEED", "facebook", "0", "inmobi", "1473189489298"),
                partnerAd("ADSBANNER", "inmobi", "0", "facebook", "0"))), false);
        ListView parent = new ListView(home);
        // The first getView for each row starts its partner loads. The settle runs them so that
        // the views built afterwards show the outcome.
        for (int i = 0; i < 3; i++) {
            adapter.getView(i, null, parent);
        }
        host.settle();

        // Row 0 is expected to show the secondary partner's banner.
        assertTrue(hasText(adapter.getView(0, null, parent).findViewById(R.id.banner_container), "Ad"));
        View nativeAd = adapter.getView(1, null, parent);
        assertEquals(View.VISIBLE, nativeAd.findViewById(R.id.ad_inmobi_native_stream).getVisibility());
        // Row 1 is expected to fall back to a native ad with an action button.
        assertEquals("Install", text(nativeAd, R.id.ad_action_btn));
        ViewGroup none = (ViewGroup) adapter.getView(2, null, parent).findViewById(R.id.banner_container);
        assertEquals(0, none.getChildCount());
        // Row 2 has no usable placement, so its container is expected to stay empty and hidden.
        assertEquals(View.GONE, none.getVisibility());
    }

    @Test
    public void aPartnerAdOfAnotherPartnerStillHasARow() throws Exception {
        // A plain activity built outside the host is enough, because only the adapter's getView is
        // tested.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseContentAdapter adapter = new BaseContentAdapter(activity);
        // The primary partner name appears nowhere else in these tests. The row must still be
        // built.
        adapter.addContent(new ArrayList<BaseContent>(Arrays.asList(partnerAd("ADSBANNER", "admob", "1", "facebook", "fb-banner"))), false);
        assertNotNull(adapter.getView(0, null, new ListView(activity)));
    }

    @Test
    public void anAdPageShowsThoughOneOfItsImagesFailed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseContentAdapter adapter = new BaseContentAdapter(activity);
        String page = AppHost.serverUrl() + "/ads/2";
        // An ad whose only field is next_url, pointing at the server's ad page.
        adapter.addContent(new ArrayList<BaseContent>(Arrays.asList(AdObj.parse(new JSONObject().put("next_url", page)))), false);
        WebView ad = (WebView) adapter.getView(0, null, new ListView(activity)).findViewById(R.id.ad_webview);
        // The failed URL is an image under the page, not the page itself. The proxied request
        // answers false to every boolean, including whether it is the main frame.
        AppHost.imageFailed(ad, page + "/logo.png");
        shadowOf(ad).getWebViewClient().onPageFinished(ad, page);
        // The ad is expected to show once the page finishes, even after the image error.
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    // ---- helpers ------------------------------------------------------------------------------

    private MainActivity home() {
        // Opens the app through its launch intent and lets 2.5 s of delayed posts run before
        // looking for home.
        host.launch();
        host.idleFor(2500);
        host.waitFor("the home screen", () -> host.top() instanceof MainActivity);
        ListView list = homeList((MainActivity) host.top());
        // A full first page is six rows starting with "Football News". The tests that call this
        // rely on that shape.
        host.waitFor("the server's first page", () -> rows(list).getCount() == 6 && "Football News".equals(titles(list).get(0)));
        return (MainActivity) host.top();
    }

    private static ListView homeList(MainActivity home) {
        return (ListView) home.findViewById(R.id.home_list_content);
    }

    /** Opens a row of the home feed, loading the second page when the row is there. */
    private Activity openFromHome(String title) {
        ListView list = homeList(home());
        // Scrolls only when the title is not on the first page. Scrolling always would load page
        // two for every test.
        if (!titles(list).contains(title)) {
            scrollToEnd(list, 12);
        }
        tapRow(list, title);
        return host.top();
    }

    private void tapRow(ListView list, String title) {
        // indexOf gives -1 for a title not present. The position doubles as the row id, and the
        // settle opens whatever the click started.
        int position = titles(list).indexOf(title);
        list.performItemClick(null, position, position);
        host.settle();
    }

    /** Scrolls to the last row, which loads the next page. */
    private void scrollToEnd(ListView list, int expected) {
        // Selecting the last row is what makes the list ask for the next page.
        list.setSelection(rows(list).getCount() - 1);
        host.idleFor(100);
        // Waits until the list has exactly the expected count of rows and the paging footer is
        // gone, because the footer stays while a page is loading.
        host.waitFor(expected + " rows", () -> rows(list).getCount() == expected && list.getFooterViewsCount() == 0);
    }

    /** The row the list shows at a position. */
    private static View rowView(ListView list, int position) {
        // With a null convertView the adapter builds a new view on each call, so this is not the
        // view attached to the list.
        return rows(list).getView(position, null, list);
    }

    /** The list's own rows, without the paging footer. */
    private static BaseContentAdapter rows(ListView list) {
        // The list wraps its adapter in a HeaderViewListAdapter once headers or footers are added.
        // Unwrapping it keeps the footer out of counts and positions.
        ListAdapter adapter = list.getAdapter();
        return (BaseContentAdapter) (adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(list).getCount(); i++) {
            Object content = rows(list).getItem(i);
            try {
                // Rows come from several content classes, so the title is read through any public
                // getTitle. A null row or a missing method fails the test as an AssertionError.
                titles.add((String) content.getClass().getMethod("getTitle").invoke(content));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return titles;
    }

    private static MenuItem drawerItem(NavigationView nav, String title) {
        // Breadth-first over the menu tree: submenus are added to the list being walked.
        List<Menu> menus = new ArrayList<>(Arrays.asList(nav.getMenu()));
        for (int m = 0; m < menus.size(); m++) {
            for (int i = 0; i < menus.get(m).size(); i++) {
                MenuItem item = menus.get(m).getItem(i);
                // Hidden items never match, but their submenus are still searched. The method
                // returns null when nothing matches, which the waits above treat as not ready.
                if (item.isVisible() && title.equals(item.getTitle().toString())) {
                    return item;
                }
                if (item.hasSubMenu()) {
                    menus.add(item.getSubMenu());
                }
            }
        }
        return null;
    }

    /** Taps a drawer entry as the drawer does. */
    private void pick(MenuItem item) {
        ((MenuItemImpl) item).invoke();
        // The settle opens whatever the drawer entry started.
        host.settle();
    }

    private static AdPartnerObj partnerAd(String type, String primary, String primaryId, String secondary,
                                          String secondaryId) throws Exception {
        // Builds a partner ad of the given type with one primary and one secondary partner. A
        // placement id of "0" is how the tests above mark a partner with no usable placement.
        return AdPartnerObj.parse(new JSONObject()
                .put("item_id", "9").put("type_item", type).put("title", "Ad").put("template_mode", "DEFAULT")
                .put("sdk_partner_primary", new JSONObject().put("partner_id", "1").put("partner_name", primary)
                        .put("placement_id", primaryId))
                .put("sdk_partner_secondary", new JSONObject().put("partner_id", "2").put("partner_name", secondary)
                        .put("placement_id", secondaryId)));
    }

    /** A URL on a port nobody listens on: the request fails as with no network. */
    private static String closedPortUrl() {
        // Port 0 asks for a free port. The socket closes when the try block ends, so the returned
        // URL points at a port nobody is listening on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/v7/sdk/none";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String toolbarText(Activity activity) {
        // The toolbar's title sits in its own text view, text_bar.
        return text(activity.findViewById(R.id.toolbar), R.id.text_bar);
    }

    private static String text(View parent, int id) {
        // A missing view throws. Inside waitFor that counts as not yet, and elsewhere it fails the
        // test.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean hasText(View view, String text) {
        // Depth-first through the view tree. It returns true at the first TextView whose whole
        // text equals the given text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private void clickDialogButton() {
        // Presses the close button of the most recent dialog, then settles so any screen it
        // finishes or starts is handled.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_action_btn).performClick();
        host.settle();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when there is no dialog, when it is not showing, or when it has no message
        // view, so callers can compare it without null checks.
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.message_tx);
        return message == null ? "" : message.getText().toString();
    }

    private static void setProp(int key, String value) {
        // Properties are keyed by the resource string's text, so the key is looked up through the
        // application before it is written.
        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(key), value);
    }
}
