/*
 * Drives the app's video screens end to end under Robolectric against the test server reached
 * through AppHost. Job tests start at the home screen, tap through as a user would, and poll
 * conditions with host.waitFor or waitShown before asserting on list adapters, tab labels and
 * dialogs. Rule tests build an adapter or fragment on a bare activity to check row recycling and
 * empty related content. The helper post() queries the server directly, so counts read from it
 * before a change are compared with what the screen and the server show afterwards.
 */
package net.minebex.soccer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.ui.DeepLinkHTTPActivity;
import net.minebex.soccer.ui.MainActivity;
import net.minebex.soccer.ui.SignInActivity;
import net.minebex.soccer.ui.VODActivity;
import net.minebex.soccer.ui.VODDetailsActivity;
import net.minebex.soccer.ui.VODFavoriteActivity;
import net.minebex.soccer.ui.VODListActivity;
import net.minebex.soccer.ui.VODRelatedFragment;
import net.minebex.soccer.ui.adapter.CommentAdapter;
import net.minebex.soccer.ui.adapter.VideoAdapter;
import net.minebex.soccer.ui.content.BaseContent;
import net.minebex.soccer.ui.content.CommentObj;
import net.minebex.soccer.ui.content.RelatedContentObj;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.ui.helper.TypeContent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/** Video jobs D1-D5 (lists, category tabs, details, favourites, comments) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class VideoTest {

    /**
     * JUnit builds a new test instance for each test method, so each test drives its own host;
     * server state, such as comments, is only compared against totals read during the same test.
     */
    private final AppHost host = new AppHost();

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void d1CategoryListPagesSearchesAndRefreshes() {
        // The list comes from the home feed's card, so it carries the card's endpoint and no
        // category.
        VODActivity list = openCardMore();
        ListView rows = (ListView) list.findViewById(R.id.video_list_content);
        // Liga 1 has seven videos, six to a page: the second page comes as the end of the list shows.
        waitShown("both pages", () -> rows.getAdapter().getCount() == 7 && rows.getFooterViewsCount() == 0);
        assertEquals("Liga 1 Highlights", text(list, R.id.text_bar));

        // A list opened from an endpoint has no category: the search covers every video.
        search(list, "goals");
        // Three results fit on one page of six, so no paging is needed and plain waitFor is enough
        // here.
        host.waitFor("the search results", () -> rows.getAdapter().getCount() == 3);
        assertEquals("Persija vs Persib: all the goals", ((VideoObj) rows.getItemAtPosition(0)).getTitle());
        assertEquals("Young Garuda: U-23 goals", ((VideoObj) rows.getItemAtPosition(1)).getTitle());

        // Pulling to refresh reloads the list itself.
        list.onRefresh();
        // The list still shows the three search results at this point, so waiting on a count of
        // seven tells the reload apart from the filtered list.
        host.idleFor(1000);
        waitShown("the list again", () -> rows.getAdapter().getCount() == 7);
        // The first row after the reload differs from the first search result, which shows that
        // the unfiltered list replaced the results and was not appended to them.
        assertEquals("LIVE: Matchday 30 studio", ((VideoObj) rows.getItemAtPosition(0)).getTitle());
    }

    @Test
    public void d2CategoryTabsSwitchTheList() {
        // Waits, inside the helper, for three categories and a settled first list.
        VODListActivity tabs = openVideoTabs();
        ViewGroup panel = (ViewGroup) tabs.findViewById(R.id.vod_menu_panel);
        ListView rows = (ListView) tabs.findViewById(R.id.video_list_content);
        // Each child of the panel is one category tab, in server order; child 0 is the category
        // shown first.
        assertEquals("Liga 1 Highlights", ((TextView) panel.getChildAt(0).findViewById(R.id.title_tx)).getText().toString());

        // The click goes to the inner menu_panel view, which holds the click handler, rather than
        // to the panel child itself.
        panel.getChildAt(1).findViewById(R.id.menu_panel).performClick();
        // Four rows distinguish the second category's list from the first one, which has more.
        host.waitFor("the National Team list", () -> rows.getAdapter().getCount() == 4);
        // National Team sorts by views: the most watched first.
        assertEquals("Indonesia 2-0 Vietnam: highlights", ((VideoObj) rows.getItemAtPosition(0)).getTitle());
    }

    @Test
    public void d3VideoFromTheHomeFeedPlaysWithDetailsCommentsAndRelated() throws Exception {
        // The details screen receives the tapped video through the "videoobj" extra, so the test
        // reads its expected values from the same object.
        VODDetailsActivity details = openHomeVideo();
        VideoObj video = (VideoObj) details.getIntent().getSerializableExtra("videoobj");
        ShadowVideoView player = shadowOf((VideoView) details.findViewById(R.id.vod_video_view));
        // The player is pointed at the video's file URL as soon as the screen opens.
        assertEquals(video.getFileContentUrl(), player.getVideoURIString());
        // Calling the prepared listener by hand stands for the player finishing preparation; the
        // app's listener then starts playback, which the shadow records as START.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals("Persija vs Persib: all the goals", text(details, R.id.text_bar));
        // Selecting the share item directly avoids needing a laid-out toolbar menu.
        details.onOptionsItemSelected(((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_text));
        host.settle();
        // The last intent sent outside the app is a chooser wrapper, so the actual share intent is
        // read from its EXTRA_INTENT.
        Intent shared = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(video.getShareUrl(), shared.getStringExtra(Intent.EXTRA_TEXT));

        // The pager's pages are found by their fragment tags: vod_details, vod_comment and
        // vod_related.
        View info = fragmentView(details, "vod_details");
        assertEquals(video.getTotalView() + " views", text(info, R.id.views_total_tx));
        ViewGroup relatedVideos = (ViewGroup) info.findViewById(R.id.related_content_panel);
        // The details page shows two related videos, loaded separately from the screen itself.
        host.waitFor("the related videos", () -> relatedVideos.getChildCount() == 2);
        assertEquals("Save of the month: April", text(relatedVideos.getChildAt(0), R.id.title_tx));

        // The tab helper numbers tabs from 1, so 2 is the comments tab at index 1.
        tab(details, 2);
        ListView comments = (ListView) fragmentView(details, "vod_comment").findViewById(R.id.list_content);
        // The server's total is read before the list loads, so the tab label can be checked
        // against it.
        int total = commentTotal(video.getContentId());
        // More than one row is required because the list holds a header row besides the comments.
        host.waitFor("the comments", () -> comments.getAdapter().getCount() > 1);
        assertEquals("Comments (" + total + ")", tabText(details, 2));

        tab(details, 3);
        ViewGroup related = (ViewGroup) fragmentView(details, "vod_related").findViewById(R.id.related_content_panel);
        // The related tab holds five related items, a larger set than the details page shows.
        assertEquals(5, related.getChildCount());
        assertEquals("Guess the Score", text(related.getChildAt(0), R.id.title_tx));
    }

    @Test
    public void d4LikedVideoFillsFavouritesAndIsRemovedThere() throws Exception {
        // A fresh user starts with no favourites, so exactly one row is expected after a single
        // like.
        String session = signInFreshUser();
        VODDetailsActivity details = openHomeVideo();
        TextView like = (TextView) details.findViewById(R.id.vod_like_btn);
        int likes = ((VideoObj) details.getIntent().getSerializableExtra("videoobj")).getTotalLike();
        like.performClick();
        // The label counts the like at once: for 12 likes it reads "Liked (13)".
        host.waitFor("the like", () -> like.getText().toString().equals("Liked (" + (likes + 1) + ")"));
        // Going back returns to the home screen that opened the video.
        host.back();

        MainActivity home = host.top(MainActivity.class);
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_video_favorite));
        host.settle();
        VODFavoriteActivity favourites = host.top(VODFavoriteActivity.class);
        ListView rows = (ListView) favourites.findViewById(R.id.video_list_content);
        // Favourites load after the screen opens, so the single row is waited for.
        host.waitFor("the favourite", () -> rows.getAdapter().getCount() == 1);
        assertEquals("Favourite Videos (1)", text(favourites, R.id.likes_bar_tx));
        assertEquals("Persija vs Persib: all the goals", ((VideoObj) rows.getItemAtPosition(0)).getTitle());

        // Idling lets the list lay out, so getChildAt(0) returns a real row view.
        host.idleFor(100);
        ((Spinner) rows.getChildAt(0).findViewById(R.id.menu_item_spinner)).setSelection(1);
        // Picking the spinner's second entry removes the video, and the list must empty without a
        // reload.
        host.waitFor("the row to go", () -> rows.getAdapter().getCount() == 0);
        assertEquals("Favourite Videos (0)", text(favourites, R.id.likes_bar_tx));
        // The server must agree that the favourite is gone, not just the screen.
        assertEquals(0, post("/v7/sdk/my-favorite-video", "{\"session_id\":\"" + session + "\"}")
                .getJSONObject("results").getJSONArray("list").length());
    }

    @Test
    public void d5CommentsPostEditSortAndDelete() throws Exception {
        // Posting, editing and deleting need a signed-in user who owns the comment.
        signInFreshUser();
        VODDetailsActivity details = openHomeVideo();
        tab(details, 2);
        View tab = fragmentView(details, "vod_comment");
        ListView comments = (ListView) tab.findViewById(R.id.list_content);
        host.waitFor("the comments", () -> comments.getAdapter().getCount() > 1);
        // The total is read after the list loads, so it matches what the tab label shows before
        // posting.
        int total = commentTotal("x6abc101");

        // Posting: the new comment goes on top and the count goes up.
        String text = "Great derby " + System.nanoTime();
        ((EditText) tab.findViewById(R.id.message_ed)).setText(text);
        tab.findViewById(R.id.send_btn).performClick();
        // A new comment is expected at data position 0, directly under the list's header.
        host.waitFor("the posted comment", () -> text.equals(message(comments, 0)));
        // With 40 comments before posting, the label must read "Comments (41)".
        assertEquals("Comments (" + (total + 1) + ")", tabText(details, 2));

        // Editing the own comment.
        host.idleFor(100);
        // The same row view is reused for the later edit check because the list is not rebuilt by
        // an edit.
        View row = row(comments, 0);
        // The first click on edit opens the inline editor; the second click, after the text
        // changes, saves it.
        row.findViewById(R.id.edit_tx).performClick();
        ((EditText) row.findViewById(R.id.comment_message_ed)).setText(text + " edited");
        row.findViewById(R.id.edit_tx).performClick();
        // The row's own message view must show the saved text without a reload.
        host.waitFor("the edit", () -> (text + " edited").equals(text(row, R.id.message_tx)));

        // Sorting: oldest first, then newest first again, where the edited comment shows its label.
        sort(tab, R.id.oldest);
        // Oldest first brings the oldest comment to the top.
        host.waitFor("oldest first", () -> "What a goal in the 89th minute!".equals(message(comments, 0)));
        sort(tab, R.id.newest);
        // Newest first puts the edited comment back on top, which proves the edit was saved on the
        // server.
        host.waitFor("newest first", () -> (text + " edited").equals(message(comments, 0)));
        // Idling lets the reloaded list draw its rows before the top one is read.
        host.idleFor(100);
        View edited = row(comments, 0);
        // The reloaded row marks the comment as edited.
        assertEquals(View.VISIBLE, edited.findViewById(R.id.edited_tx).getVisibility());

        // Deleting it: the row goes and the count comes down.
        edited.findViewById(R.id.delete_tx).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The check uses startsWith, so it fails on both the original and the edited text.
        host.waitFor("the delete", () -> !message(comments, 0).startsWith(text));
        // After one post and one delete, the label returns to the total read at the start.
        assertEquals("Comments (" + total + ")", tabText(details, 2));
        assertEquals(total, commentTotal("x6abc101"));
    }

    // ---- rules --------------------------------------------------------------------------------

    @Test
    public void aRecycledCommentRowShowsItsOwnEditedLabel() throws Exception {
        // The adapter is built on a bare activity, so no server or screen is involved.
        CommentAdapter adapter = new CommentAdapter(Robolectric.buildActivity(Activity.class).setup().get());
        adapter.addAll(Arrays.asList(comment(true), comment(false)), false);
        // With no row to reuse, getView inflates a fresh row.
        View row = adapter.getView(0, null, null);
        // A comment edited by an admin shows the admin label, not the plain one.
        assertEquals(host.context().getString(R.string.edited_comment_by_admin), text(row, R.id.edited_tx));
        // Passing the row back as the recycled view must return that same view, so the next checks
        // are about reuse.
        assertEquals(row, adapter.getView(1, row, null));
        // The second comment was edited by its writer, so the reused row must replace the admin
        // label.
        assertEquals("Edited", text(row, R.id.edited_tx));
        // The message view stays shown after reuse.
        assertEquals(View.VISIBLE, row.findViewById(R.id.message_tx).getVisibility());
    }

    @Test
    public void aRecycledCommentRowClosesTheEditorOpenedOnItsEarlierComment() throws Exception {
        CommentAdapter adapter = new CommentAdapter(Robolectric.buildActivity(Activity.class).setup().get());
        // An edit action with use_session, sent as next_edit together with is_me, marks the first
        // comment as the user's own and editable.
        JSONObject edit = new JSONObject().put("type_item", "TEXTDISPLAY").put("url", "/edit").put("method", "POST").put("use_session", true);
        adapter.addAll(Arrays.asList(CommentObj.parseFrom(commentJson("").put("is_me", true).put("next_edit", edit)), comment(false)), false);
        View row = adapter.getView(0, null, null);
        // Opening the editor on the first comment shows the edit field in that row.
        row.findViewById(R.id.edit_tx).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.comment_message_ed).getVisibility());
        // The row is reused for a comment the user does not own.
        adapter.getView(1, row, null);
        // The editor opened earlier must not carry over to the reused row.
        assertEquals(View.GONE, row.findViewById(R.id.comment_message_ed).getVisibility());
    }

    /** A row reused while its pictures load shows none of them once they come (the next comment's come from memory). */
    @Test
    public void aRecycledCommentRowKeepsNoLatePicturesOfItsEarlierComment() throws Exception {
        CommentAdapter adapter = new CommentAdapter(Robolectric.buildActivity(Activity.class).setup().get());
        // The first comment's avatar and screenshot are not loaded beforehand, so they arrive
        // after the row has been reused.
        String avatar = AppHost.serverUrl() + "/images/rina/icon.png", shot = AppHost.serverUrl() + "/images/rina-shot/medium.png";
        String later = AppHost.serverUrl() + "/images/budi/icon.png";
        // The second comment's picture is fetched first, so its row is filled at once while the
        // first row's pictures are still on their way.
        host.image(later);
        adapter.addAll(Arrays.asList(CommentObj.parseFrom(commentJson(avatar).put("data_screenshot", shot)),
                CommentObj.parseFrom(commentJson(later).put("data_screenshot", later))), false);
        // The first comment starts both picture loads on this row.
        View row = adapter.getView(0, null, null);
        // Reusing the row right away means the first loads finish on a row that now belongs to the
        // second comment.
        adapter.getView(1, row, null);
        // assertNotSame compares identity against the image the host holds for that URL, so a late
        // load showing in the row fails the test.
        assertNotSame(host.image(avatar), AppHost.shown(row.findViewById(R.id.icon_iv)));
        assertNotSame(host.image(shot), AppHost.shown(row.findViewById(R.id.data_additional_iv)));
    }

    @Test
    public void aRecycledVideoRowKeepsNoLateThumbnailOfItsEarlierVideo() throws Exception {
        // Built with the default row template on a bare activity, as with the comment adapter.
        VideoAdapter adapter = new VideoAdapter(Robolectric.buildActivity(Activity.class).setup().get(), VideoAdapter.DEFAULT_TEMPLATE);
        String thumbnail = AppHost.serverUrl() + "/images/derby/medium.png";
        // The first video's JSON holds every field parse reads, with the same URL for each
        // thumbnail size.
        adapter.addItems(Arrays.<BaseContent>asList(VideoObj.parse(new JSONObject().put("type_item", "VIDEOSTREAMING")
                .put("item_id", 1).put("title", "Derby").put("description", "").put("image_small", thumbnail)
                .put("image_medium", thumbnail).put("image_large", thumbnail).put("content_source_name", "")
                .put("channel", "").put("file_content_type", "").put("file_content_url", "").put("private_status", false)),
                new VideoObj(TypeContent.video_streaming, "No thumbnail", null)), false);
        // The first video's thumbnail starts loading on this row.
        View row = adapter.getView(0, null, null);
        // The row is reused right away for the second video, which has no thumbnail.
        adapter.getView(1, row, null);
        // The first video's thumbnail must not end up in the reused row.
        assertNotSame(host.image(thumbnail), AppHost.shown(row.findViewById(R.id.photo_iv)));
    }

    @Test
    public void emptyAndRepeatedSearchesSendNothing() {
        VODActivity list = openCardMore();
        ListView rows = (ListView) list.findViewById(R.id.video_list_content);
        waitShown("the list", () -> rows.getAdapter().getCount() == 7 && rows.getFooterViewsCount() == 0);
        // The baseline count lets the test ignore searches sent by earlier tests.
        int searches = AppHost.server().calls("video-search");
        // An empty query must not reach the server, so the count stays the same.
        search(list, "");
        host.settle();
        assertEquals(searches, AppHost.server().calls("video-search"));
        // The first real search sends one request and finds one video.
        search(list, "save");
        host.waitFor("the search", () -> rows.getAdapter().getCount() == 1);
        // The same words in another case count as a repeat: starting at 5 calls, "" leaves 5,
        // "save" makes 6 and "SAVE" still leaves 6.
        search(list, "SAVE");
        host.settle();
        assertEquals(searches + 1, AppHost.server().calls("video-search"));
    }

    @Test
    public void theSameSearchAfterClosingTheSearchIsSentAgain() {
        VODActivity list = openCardMore();
        ListView rows = (ListView) list.findViewById(R.id.video_list_content);
        waitShown("the list", () -> rows.getAdapter().getCount() == 7 && rows.getFooterViewsCount() == 0);
        search(list, "save");
        host.waitFor("the search", () -> rows.getAdapter().getCount() == 1);
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).collapseActionView();
        waitShown("the list again", () -> rows.getAdapter().getCount() == 7 && rows.getFooterViewsCount() == 0);
        // After closing the search, the same query must be sent again rather than skipped as a
        // repeat.
        search(list, "save");
        host.waitFor("the search again", () -> rows.getAdapter().getCount() == 1);
    }

    @Test
    public void aFailedListLoadStopsTheSpinner() {
        VODListActivity tabs = openVideoTabs();
        View error = tabs.findViewById(R.id.error_view);
        // The failure is switched off in finally, so later tests find the server working even if
        // the wait times out.
        AppHost.server().fail("video-list", true);
        try {
            // A manual refresh starts the spinner and a reload that fails.
            tabs.onRefresh();
            // Idling gives the failed reload time to run before the error view is polled.
            host.idleFor(1000);
            host.waitFor("the error view", () -> error.getVisibility() == View.VISIBLE);
        } finally {
            AppHost.server().fail("video-list", false);
        }
        // The refresh spinner must stop once the failed reload has shown the error view.
        assertFalse(((SwipeRefreshLayout) tabs.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void retryAfterAFailedListShowsEachCategoryOnce() {
        VODListActivity tabs = openVideoTabs();
        ViewGroup panel = (ViewGroup) tabs.findViewById(R.id.vod_menu_panel);
        View error = tabs.findViewById(R.id.error_view);
        AppHost.server().fail("video-list", true);
        try {
            // Choosing the second category while the server fails leaves the error view shown.
            panel.getChildAt(1).findViewById(R.id.menu_panel).performClick();
            host.waitFor("the error view", () -> error.getVisibility() == View.VISIBLE);
        } finally {
            AppHost.server().fail("video-list", false);
        }
        // The retry runs after the server works again.
        error.findViewById(R.id.error_retry).performClick();
        host.waitFor("the list after the retry", () -> error.getVisibility() == View.GONE);
        // After the retry there are still three categories, not a second set added to the first.
        assertEquals(3, panel.getChildCount());
    }

    @Test
    public void favouritesLoadedOnRetryHideTheErrorView() throws Exception {
        signInFreshUser();
        MainActivity home = home();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        // Favourites fail from the start, so the screen opens on the error view.
        AppHost.server().fail("my-favorite-video", true);
        VODFavoriteActivity favourites;
        try {
            home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_video_favorite));
            host.settle();
            favourites = host.top(VODFavoriteActivity.class);
            host.waitFor("the error view", () -> favourites.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        } finally {
            AppHost.server().fail("my-favorite-video", false);
        }
        favourites.findViewById(R.id.error_retry).performClick();
        // A fresh user's retried favourites show zero.
        host.waitFor("the favourites", () -> "Favourite Videos (0)".equals(text(favourites, R.id.likes_bar_tx)));
        // A successful retry must also hide the error view, not only fill the header.
        assertEquals(View.GONE, favourites.findViewById(R.id.error_view).getVisibility());
    }

    @Test
    public void relatedTabWithAMissingListIsBuilt() {
        RelatedContentObj related = new RelatedContentObj();
        // A null quiz list stands for related content with the list missing altogether.
        related.setQuizObjList(null);
        View tab = addRelated(related).getView();
        // With no items the tab shows its empty message instead of failing.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.no_content).getVisibility());
    }

    @Test
    public void relatedTabShownAgainFillsItsNewView() {
        // Empty related content is enough to show the empty message.
        VODRelatedFragment related = addRelated(new RelatedContentObj());
        FragmentManager manager = related.getFragmentManager();
        // Detaching destroys the fragment's view; attaching creates a new one, which must be
        // filled again.
        manager.beginTransaction().detach(related).commitNow();
        manager.beginTransaction().attach(related).commitNow();
        // The new view, not the old one, must show the empty message.
        assertEquals(View.VISIBLE, related.getView().findViewById(R.id.no_content).getVisibility());
    }

    @Test
    public void commentNeedsTextAndSignInBeforeItIsPosted() throws Exception {
        // The user is signed out, so sending a comment must first ask for a sign-in.
        VODDetailsActivity details = openHomeVideo();
        tab(details, 2);
        View tab = fragmentView(details, "vod_comment");
        ListView comments = (ListView) tab.findViewById(R.id.list_content);
        host.waitFor("the comments", () -> comments.getAdapter().getCount() > 1);
        EditText box = (EditText) tab.findViewById(R.id.message_ed);
        View send = tab.findViewById(R.id.send_btn);

        // Blank text hides the send button; sending empty text only shows the alert.
        box.setText("  \n ");
        assertEquals(View.GONE, send.getVisibility());
        box.setText("");
        // The button is hidden but still takes a click, so empty text must be refused inside its
        // handler too.
        send.performClick();
        assertEquals("Please write your comment first.", dialogMessage());
        // Dismissing the alert keeps dialogMessage from reading it again later.
        ShadowDialog.getLatestDialog().dismiss();

        // Signed out, sending asks for a sign-in first, then the comment goes out.
        int total = commentTotal("x6abc101");
        String text = "After signing in " + System.nanoTime();
        box.setText(text);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        host.settle();
        // Tapping the sign-in button on the sign-in screen completes the sign-in that was asked
        // for.
        host.top(SignInActivity.class).findViewById(R.id.login_fb).performClick();
        // The comment written before the sign-in goes out once the user is back on the details
        // screen.
        host.waitFor("the comment after the sign-in", () -> host.top() == details && text.equals(message(comments, 0)));
        assertEquals("Comments (" + (total + 1) + ")", tabText(details, 2));
        assertEquals(total + 1, commentTotal("x6abc101"));

        // Saving an own comment emptied shows the error on the field and sends nothing.
        host.idleFor(100);
        View row = row(comments, 0);
        row.findViewById(R.id.edit_tx).performClick();
        ((EditText) row.findViewById(R.id.comment_message_ed)).setText("");
        row.findViewById(R.id.edit_tx).performClick();
        // Saving an empty own comment sets an error on the field.
        assertEquals("Comment cannot be empty", ((EditText) row.findViewById(R.id.comment_message_ed)).getError().toString());
        // The comment keeps its text, so nothing was sent.
        assertEquals(text, message(comments, 0));
    }

    @Test
    public void deepLinkOpensTheFetchedVideoAndAnUnknownOneCloses() {
        // The link names an existing video, which the app fetches before showing it.
        host.start(link("x6abc108"));
        // Idling lets the deep link screen hand over to the details screen before polling starts.
        host.idleFor(2500);
        host.waitFor("the fetched video", () -> host.top() instanceof VODDetailsActivity
                && "Indonesia 2-0 Vietnam: highlights".equals(text(host.top(), R.id.text_bar)));
        VODDetailsActivity details = (VODDetailsActivity) host.top();
        // A video opened from a link gets the same like button and comments tab as one opened from
        // the feed.
        assertEquals(View.VISIBLE, details.findViewById(R.id.vod_like_btn).getVisibility());
        assertNotNull(details.getSupportFragmentManager().findFragmentByTag("vod_comment"));

        // A link to an unknown video still opens the details screen, which shows an error.
        host.start(link("nosuchvideo"));
        host.waitFor("the error", () -> "This video does not exist".equals(dialogMessage()));
        VODDetailsActivity missing = (VODDetailsActivity) host.top();
        // The dialog's close button must finish the screen, not just close the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_action_btn).performClick();
        host.settle();
        assertTrue(missing.isFinishing());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A shared video link as the browser hands it to the app (named explicitly: Robolectric does not match its path filter). */
    private Intent link(String contentId) {
        // The path ends with the content id, which picks the video to fetch.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(AppHost.serverUrl() + "/share/video/view/1/" + contentId))
                .setClass(host.context(), DeepLinkHTTPActivity.class);
    }

    /** Waits as host.waitFor does, letting frames run so lists lay out (and page as their end shows). */
    private void waitShown(String what, AppHost.Check check) {
        // Each poll idles 50 ms first, so frames run between checks.
        host.waitFor(what, () -> {
            host.idleFor(50);
            return check.ok();
        });
    }

    private MainActivity home() {
        // Starts the app from its launcher intent.
        host.launch();
        // Idles 2.5 s before polling, so the first screens have time to pass.
        host.idleFor(2500);
        host.waitFor("the home screen", () -> host.top() instanceof MainActivity);
        return (MainActivity) host.top();
    }

    /** The home feed's first video (Persija vs Persib), opened as a user taps it. */
    private VODDetailsActivity openHomeVideo() {
        ListView feed = (ListView) home().findViewById(R.id.home_list_content);
        host.waitFor("the home feed", () -> feed.getAdapter().getCount() > 1);
        // The item click is sent at position 1 with id 1, which the test takes as the feed's first
        // video.
        feed.performItemClick(null, 1, 1);
        host.settle();
        return host.top(VODDetailsActivity.class);
    }

    /** The "More" of the home feed's highlights card: all Liga 1 videos. */
    private VODActivity openCardMore() {
        ListView feed = (ListView) home().findViewById(R.id.home_list_content);
        // Waits for at least four laid-out rows and for a More link on row 3 before tapping it.
        host.waitFor("the card", () -> feed.getChildCount() > 3 && row(feed, 3).findViewById(R.id.more_tx) != null);
        row(feed, 3).findViewById(R.id.more_tx).performClick();
        host.settle();
        return host.top(VODActivity.class);
    }

    /** The drawer's Video item: the category tabs, with the first category's list shown. */
    private VODListActivity openVideoTabs() {
        MainActivity home = home();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        host.waitFor("the drawer's Video item", () -> item(drawer, "Video") != null);
        ((MenuBuilder) drawer.getMenu()).performItemAction(item(drawer, "Video"), 0);
        host.settle();
        VODListActivity tabs = host.top(VODListActivity.class);
        ListView rows = (ListView) tabs.findViewById(R.id.video_list_content);
        // Three categories, a filled list with no paging footer and a stopped spinner together
        // mean the first list is final.
        waitShown("the categories and the first list", () -> ((ViewGroup) tabs.findViewById(R.id.vod_menu_panel)).getChildCount() == 3
                && rows.getAdapter().getCount() > 0 && rows.getFooterViewsCount() == 0
                // A list shown from the cache waits for the server's answer too.
                && !((SwipeRefreshLayout) tabs.findViewById(R.id.swipe_container)).isRefreshing());
        return tabs;
    }

    /** The related tab of a video, on a screen of its own. */
    private static VODRelatedFragment addRelated(RelatedContentObj content) {
        // The video argument is null; only the related content is tested.
        VODRelatedFragment related = VODRelatedFragment.newInstance(null, content);
        // commitNow adds the fragment at once, so its view exists when this returns.
        Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager()
                .beginTransaction().add(android.R.id.content, related).commitNow();
        return related;
    }

    private void search(VODActivity list, String query) {
        Toolbar toolbar = (Toolbar) list.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        // The search view exists only once the action is expanded.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        host.settle();
    }

    private void tab(VODDetailsActivity details, int number) {
        ((TabLayout) details.findViewById(R.id.vod_tabs)).getTabAt(number - 1).select();
        host.idleFor(100);
    }

    private static String tabText(VODDetailsActivity details, int number) {
        return ((TabLayout) details.findViewById(R.id.vod_tabs)).getTabAt(number - 1).getText().toString();
    }

    private static View fragmentView(VODDetailsActivity details, String tag) {
        return details.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private void sort(View tab, int id) {
        // The sort icon opens a sheet dialog listing the sort choices.
        tab.findViewById(R.id.comment_sort_iv).performClick();
        host.settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The choices are the first AdapterView found in the sheet's view tree.
        AdapterView<?> items = findAdapterView(sheet.getWindow().getDecorView());
        for (int i = 0; i < items.getCount(); i++) {
            // Each entry is a MenuItem, matched by its id rather than by its position.
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id) {
                // The menu id is also passed as the row id.
                items.performItemClick(null, i, id);
            }
        }
        host.settle();
    }

    /**
     * Searches depth first, in child order, and returns the first AdapterView found, or null if
     * there is none.
     */
    private static AdapterView<?> findAdapterView(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = findAdapterView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown row of the list's data position (header rows counted by the list). */
    private static View row(ListView list, int position) {
        // getFirstVisiblePosition counts header rows, so with one header and nothing scrolled,
        // data position 0 is child 1; scrolled to first visible 3, data position 5 is child 3.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private static String message(ListView comments, int position) {
        // getItemAtPosition counts headers, so the header count is added to reach the data row.
        return ((CommentObj) comments.getItemAtPosition(position + comments.getHeaderViewsCount())).getMessage();
    }

    /** A comment by someone else, edited by its writer, or by an admin. */
    private static CommentObj comment(boolean byAdmin) throws Exception {
        // An admin edit sets only edited_by_admin, and a writer's edit sets only has_edited, so
        // exactly one flag is true.
        return CommentObj.parseFrom(commentJson("").put("has_edited", !byAdmin).put("edited_by_admin", byAdmin));
    }

    /** A comment by someone else with that avatar, as the server sends it. */
    private static JSONObject commentJson(String avatar) throws Exception {
        // The same fixed user, text and date go into each test comment; only the avatar changes.
        return new JSONObject().put("comment_date_utc", "1500000000").put("user_fullname", "Rina")
                .put("user_url_picture", avatar).put("comment_text", "Nice save").put("comment_date_string", "2017-07-14 02:40:00")
                .put("is_me", false);
    }

    private static MenuItem item(NavigationView drawer, String title) {
        for (int i = 0; i < drawer.getMenu().size(); i++) {
            // getTitle returns a CharSequence, so contentEquals compares text rather than equals.
            if (title.contentEquals(drawer.getMenu().getItem(i).getTitle())) {
                return drawer.getMenu().getItem(i);
            }
        }
        // Returns null while the menu is still loading, which the caller polls on.
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The message of the latest one-button dialog (DialogView) shown, or "". */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog has been shown or the dialog has no message view.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.message_tx);
        return message == null ? "" : message.getText().toString();
    }

    /** Signs in a new Facebook user through the app's session deep link; returns the session. */
    private String signInFreshUser() throws Exception {
        // The token is made unique with nanoTime, so the server creates a new user each time.
        JSONObject user = post("/v7/sdk/login-by-facebook", "{\"oauth_token\":\"fb-token-" + System.nanoTime() + "\"}")
                .getJSONObject("results");
        String session = user.getString("session_id");
        // The deep link carries the user name and session, which the app stores as its sign-in.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tvone-bc://login/" + user.getString("username") + "/" + session)));
        // The sign-in counts as done only once the app's stored account state reads signed in.
        host.waitFor("the sign-in", () -> PropertyTable.SIGNIN_ALREADY_STATE.equals(PropertyTable.getInstance().get(
                PropertyTable.GLOBAL_PROPERTY, host.context().getString(R.string.account_state_prop), "")));
        return session;
    }

    private static int commentTotal(String contentId) throws Exception {
        // The video id is sent as -1 and the content id picks the video; the first page's answer
        // carries the total.
        return post("/v7/sdk/video-comment-list/1", "{\"video_id\":\"-1\",\"content_id\":\"" + contentId + "\"}")
                .getJSONObject("results").getInt("total_comment");
    }

    private static JSONObject post(String path, String body) throws Exception {
        // Each call opens a new connection to the test server.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.serverUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        // setDoOutput is needed to send a request body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The request body is written and closed before the answer is read.
            out.write(body.getBytes(UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at the end of the stream; a zero-length read cannot
            // happen with this buffer.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
        }
        // The whole answer is decoded as UTF-8 and parsed as one JSON object.
        return new JSONObject(new String(answer.toByteArray(), UTF_8));
    }
}
