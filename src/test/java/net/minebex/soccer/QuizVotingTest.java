/*
 * Robolectric tests that drive the quiz and voting screens the way a user would, through the home
 * feed, the drawer or a start intent, and check lists, answers, tallies, dialogs and timers
 * against the server that AppHost serves. AppHost launches the app, reports the top activity, runs
 * the main looper (settle, idleFor) and polls a check until it holds (waitFor). until and
 * scrollUntil wrap that polling so that each try first advances the clock by 50 ms, which lets
 * network results, layout and short delays land. Readers such as items, answers, picked, bars and
 * dialog only inspect the view tree and the latest dialog. ok closes that dialog and settles.
 */
package net.minebex.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.minebex.soccer.ui.MainActivity;
import net.minebex.soccer.ui.QuizActivity;
import net.minebex.soccer.ui.QuizDetailsActivity;
import net.minebex.soccer.ui.SignInActivity;
import net.minebex.soccer.ui.VODDetailsActivity;
import net.minebex.soccer.ui.VideoUpload;
import net.minebex.soccer.ui.VotingActivity;
import net.minebex.soccer.ui.VotingDetailsActivity;
import net.minebex.soccer.ui.adapter.QuizAdapter;
import net.minebex.soccer.ui.adapter.VotingAdapter;
import net.minebex.soccer.ui.content.AdObj;
import net.minebex.soccer.ui.content.BaseContent;
import net.minebex.soccer.ui.content.FileObj;
import net.minebex.soccer.ui.content.QuizObj;
import net.minebex.soccer.ui.content.VotingObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.ui.widget.DialogView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs E1-E5 (quiz and voting) against the stand-in server, then the rules they rest on. The server keeps one
 * answer per user and page, so each test answers with its own user and quiz (Facebook: Budi, Google: Sari).
 * QuizDetailsActivity is instrumented so that its countdown reads Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.minebex.soccer.ui.QuizDetailsActivity")
public class QuizVotingTest {

    /**
     * JUnit makes a new instance of the class for each test method, so every test gets its own
     * AppHost and no test sees the activities of another.
     */
    private final AppHost host = new AppHost();

    @Test
    public void quizListFromDrawerPagesRefreshesAndOpensAQuiz() {
        // home() launches the app and waits for the feed before the drawer is opened, so the
        // drawer's menu exists by then.
        drawer(home(), "Quiz");
        QuizActivity screen = host.top(QuizActivity.class);
        ListView rows = (ListView) screen.findViewById(R.id.program_list_content);
        // Scrolled to the end, the list asks for the second page (one ad).
        scrollUntil(rows, "two pages", () -> items(rows).size() == 7);
        // The screen must be titled and hold 7 items, with an AdObj at indices 2 and 6.
        assertEquals("Football Quiz", text(screen, R.id.text_bar));
        assertTrue(items(rows).get(2) instanceof AdObj && items(rows).get(6) instanceof AdObj);

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
        // onRefresh is called directly, as a swipe would. The wait accepts 7 or more, so the exact
        // 7 below fails if the refresh appended its page to the old rows (14) instead of replacing
        // them.
        screen.onRefresh();
        scrollUntil(rows, "refreshed", () -> !swipe.isRefreshing() && items(rows).size() >= 7);
        assertEquals(7, items(rows).size());

        click(rows, "Garuda Trivia");
        QuizDetailsActivity quiz = host.top(QuizDetailsActivity.class);
        // This is checked before waiting for the page, so the text must already be set when the
        // details screen opens.
        assertEquals("Until the qualifier", text(quiz, R.id.update_tx));
        until("the first page", () -> answers(quiz).size() == 3);
        assertEquals("Garuda Trivia", text(quiz, R.id.title_tx));
        assertEquals("1 Question", text(quiz, R.id.count_question_tx));
    }

    @Test
    public void listsOpenedByCategoryRefreshToTheirFirstPage() {
        home();
        // The list is opened by intent with a category rather than from the drawer. It must page
        // and refresh the same way.
        QuizActivity quizzes = (QuizActivity) host.start(QuizActivity.createIntent(host.context(), 4));
        ListView quizRows = (ListView) quizzes.findViewById(R.id.program_list_content);
        scrollUntil(quizRows, "two pages", () -> items(quizRows).size() == 7);
        SwipeRefreshLayout quizSwipe = (SwipeRefreshLayout) quizzes.findViewById(R.id.swipe_container);
        quizzes.onRefresh();
        scrollUntil(quizRows, "refreshed", () -> !quizSwipe.isRefreshing() && items(quizRows).size() >= 7);
        assertEquals(7, items(quizRows).size());

        VotingActivity votings = (VotingActivity) host.start(new Intent(host.context(), VotingActivity.class)
                .putExtra(VotingActivity.CATEGORY_ID_EXTRA, 5));
        ListView votingRows = (ListView) votings.findViewById(R.id.program_list_content);
        until("the votings", () -> items(votingRows).size() == 3);
        SwipeRefreshLayout votingSwipe = (SwipeRefreshLayout) votings.findViewById(R.id.swipe_container);
        votings.onRefresh();
        until("refreshed", () -> !votingSwipe.isRefreshing());
        // The count stays at 3 after the refresh, so the reload replaced the rows and did not add
        // to them.
        assertEquals(3, items(votingRows).size());
    }

    @Test
    public void votingListFromHomeFeedOpensAVoting() {
        fromHome("Fan Voting");
        VotingActivity screen = host.top(VotingActivity.class);
        ListView rows = (ListView) screen.findViewById(R.id.program_list_content);
        until("the votings", () -> items(rows).size() == 3);
        assertEquals("Fan Voting", text(screen, R.id.text_bar));
        // In the voting list, the ad sits at index 1 among the three items.
        assertTrue(items(rows).get(1) instanceof AdObj);

        click(rows, "Best Kit");
        VotingDetailsActivity voting = host.top(VotingDetailsActivity.class);
        until("the voting", () -> answers(voting).size() == 3);
        assertEquals("Best Kit", text(voting, R.id.title_tx));
        assertEquals("Multiple 2 Choice", text(voting, R.id.answer_type_tx));
    }

    @Test
    public void aRecycledQuizRowKeepsNoLatePictureOfItsEarlierQuiz() {
        // Only the titles differ. The pictures are given later through setImage, which
        // assertNoLatePicture calls.
        QuizObj earlier = new QuizObj("Earlier", "", "", 0, 0, false, "SINGLE", null);
        QuizObj later = new QuizObj("Later", "", "", 0, 0, false, "SINGLE", null);
        QuizAdapter adapter = new QuizAdapter(Robolectric.buildActivity(Activity.class).setup().get());
        adapter.addContent(new ArrayList<BaseContent>(Arrays.asList(earlier, later)), false);
        assertNoLatePicture(adapter, earlier::setImage, later::setImage);
    }

    @Test
    public void aRecycledVotingRowKeepsNoLatePictureOfItsEarlierVoting() {
        VotingObj earlier = new VotingObj("Earlier", "", "", 0, 0, false, "SINGLE", null);
        VotingObj later = new VotingObj("Later", "", "", 0, 0, false, "SINGLE", null);
        VotingAdapter adapter = new VotingAdapter(Robolectric.buildActivity(Activity.class).setup().get());
        adapter.addContent(new ArrayList<BaseContent>(Arrays.asList(earlier, later)), false);
        assertNoLatePicture(adapter, earlier::setImage, later::setImage);
    }

    @Test
    public void quizAndVotingAdsShowThoughOneOfTheirImagesFailed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String page = AppHost.serverUrl() + "/ads/2";
        // The ad is built from JSON holding only next_url, which points at the server's second ad
        // page. The same one-item list goes to both adapters.
        ArrayList<BaseContent> ad = new ArrayList<BaseContent>(Arrays.asList(AdObj.parse(new JSONObject().put("next_url", page))));
        QuizAdapter quizzes = new QuizAdapter(activity);
        quizzes.addContent(ad, false);
        VotingAdapter votings = new VotingAdapter(activity);
        votings.addContent(ad, false);
        for (BaseAdapter adapter : new BaseAdapter[] {quizzes, votings}) {
            // Both adapters are built on the same activity. getView(0) with no recycled view
            // inflates a fresh ad row each time.
            WebView view = (WebView) adapter.getView(0, null, null).findViewById(R.id.ad_webview);
            // The logo load is reported as failed before the page finishes, so the page-finished
            // handler runs with one image already failed.
            AppHost.imageFailed(view, page + "/logo.png");
            shadowOf(view).getWebViewClient().onPageFinished(view, page);
            assertEquals(View.VISIBLE, view.getVisibility());
        }
    }

    @Test
    public void retryAfterAFailedReloadShowsTheListOnce() {
        fromHome("Fan Voting");
        VotingActivity screen = host.top(VotingActivity.class);
        ListView rows = (ListView) screen.findViewById(R.id.program_list_content);
        until("the votings", () -> items(rows).size() == 3);
        // The network is gone for the reload.
        screen.getIntent().putExtra(VotingActivity.ENDPOINT_EXTRA,
                new EndpointAPI(TypeContent.list_voting, closedPortUrl(), EndpointAPI.GET, false));
        screen.onRefresh();
        View error = screen.findViewById(R.id.error_view);
        until("the error view", () -> error.getVisibility() == View.VISIBLE);
        error.findViewById(R.id.error_retry).performClick();
        // The retry is only clicked after the error view is visible. The count of exactly 3
        // afterwards shows that the rows kept from before the failed reload were not added a
        // second time.
        until("the list again", () -> error.getVisibility() == View.GONE);
        assertEquals(3, items(rows).size());
    }

    @Test
    public void answerAQuizSigningInWhenAsked() {
        fromHome("Guess the Score");
        QuizDetailsActivity quiz = host.top(QuizDetailsActivity.class);
        until("the question", () -> answers(quiz).size() == 3);
        // The second answer is picked before any sign-in. The pick must survive the sign-in round
        // trip, since the message that follows starts with "Correct!".
        answers(quiz).get(1).performClick();

        quiz.findViewById(R.id.answer_btn).performClick();
        // Not signed in yet, so sending shows the login prompt instead of sending. Closing it with
        // ok leads to the sign-in screen that signIn expects on top.
        assertEquals(quiz.getString(R.string.login_first_to_answer), dialog());
        ok();
        signIn(R.id.login_fb);
        until("the server's message", () -> dialog() != null);
        assertTrue(dialog(), dialog().startsWith("Correct! You earned 10 points."));
        ok();
        // Closing the server's message finishes the quiz and leaves MainActivity on top.
        assertTrue(quiz.isFinishing());
        host.top(MainActivity.class);
    }

    @Test
    public void voteThenSeeTheBarsOfTheTallies() {
        fromHome("Fan Awards");
        VotingDetailsActivity voting = host.top(VotingDetailsActivity.class);
        until("the questions", () -> answers(voting).size() == 5);
        // The first question has 12+7+1 = 20 votes and the second has 3+1 = 4. 12/20 gives 60%,
        // 7/20 gives 35%, and 3/4 gives 75%.
        assertEquals(Arrays.asList("60% 12", "35% 7", "5% 1", "75% 3", "25% 1"), bars(voting));
        assertEquals("4 Participants", text(voting, R.id.participants_tx));

        // One pick per question; picking in the second question keeps the first one's pick.
        List<View> answers = answers(voting);
        answers.get(0).performClick();
        answers.get(4).performClick();
        // Answers 0 to 2 belong to the first question and 3 to 4 to the second, so indices 0 and 4
        // are one pick in each.
        assertEquals(Arrays.asList(true, false, false, false, true), picked(answers));

        voting.findViewById(R.id.answer_btn).performClick();
        // This closes the dialog that sending brings up before signing in.
        ok();
        signIn(R.id.login_google);
        until("the server's message", () -> dialog() != null);
        assertEquals("Thank you for voting! You earned 5 points.", dialog());
        ok();
        host.top(MainActivity.class);

        fromHome("Fan Awards");
        VotingDetailsActivity again = host.top(VotingDetailsActivity.class);
        until("the questions", () -> answers(again).size() == 5);
        // After this vote the tallies are 13, 7 and 1 of 21, and 3 and 2 of 5. 13/21 = 61.9 shows
        // as 62%, 7/21 = 33.3 as 33%, 1/21 = 4.8 as 5%, then 60% and 40%. The results are
        // consistent with rounding to the nearest percent.
        assertEquals(Arrays.asList("62% 13", "33% 7", "5% 1", "60% 3", "40% 2"), bars(again));
        assertEquals("5 Participants", text(again, R.id.participants_tx));
        // Reopening an answered voting shows its tallies together with a notice that it was
        // already answered.
        assertEquals("You have already answered this voting", dialog());
    }

    @Test
    public void relatedContentOpensItsItems() {
        fromHome("Guess the Score");
        QuizDetailsActivity quiz = host.top(QuizDetailsActivity.class);
        ViewGroup related = (ViewGroup) quiz.findViewById(R.id.related_content_panel);
        until("related rows", () -> related.getChildCount() == 3);

        // In this quiz, related row 0 opens a voting, row 1 a video upload and row 2 a video on
        // demand. The voting's first related row opens another quiz.
        related.getChildAt(0).findViewById(R.id.clickable_panel).performClick();
        host.settle();
        VotingDetailsActivity voting = host.top(VotingDetailsActivity.class);
        ViewGroup votingRelated = (ViewGroup) voting.findViewById(R.id.related_content_panel);
        until("related rows", () -> votingRelated.getChildCount() == 2);
        votingRelated.getChildAt(0).findViewById(R.id.clickable_panel).performClick();
        host.settle();
        QuizDetailsActivity other = host.top(QuizDetailsActivity.class);
        assertEquals("Name the Strikers", text(other, R.id.title_tx));
        // Two backs leave the second quiz and the voting, returning to the first quiz. The
        // assertion below checks it is the same instance.
        host.back();
        host.back();

        assertEquals(quiz, host.top());
        related.getChildAt(2).findViewById(R.id.clickable_panel).performClick();
        host.settle();
        host.top(VODDetailsActivity.class);
        host.back();

        assertEquals(quiz, host.top());
        related.getChildAt(1).findViewById(R.id.clickable_panel).performClick();
        // peekNextStartedActivity only reads the intent that was fired. No settle follows, so the
        // upload screen is not run here and only its class and file extra are checked.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(VideoUpload.class.getName(), upload.getComponent().getClassName());
        assertEquals("Send Your Goal Celebration",
                ((FileObj) upload.getSerializableExtra(VideoUpload.FILE_UPLOAD_EXTRA)).getTitle());
    }

    @Test
    public void singleChoiceReplacesAndATapOnThePickedAnswerCancelsIt() {
        fromHome("Guess the Score");
        QuizDetailsActivity quiz = host.top(QuizDetailsActivity.class);
        until("the question", () -> answers(quiz).size() == 3);
        List<View> answers = answers(quiz);
        answers.get(0).performClick();
        answers.get(1).performClick();
        assertEquals(Arrays.asList(false, true, false), picked(answers));
        // A second tap on the picked answer clears it, leaving nothing picked. The tap after that
        // picks it again.
        answers.get(1).performClick();
        assertEquals(Arrays.asList(false, false, false), picked(answers));
        answers.get(1).performClick();

        quiz.findViewById(R.id.answer_btn).performClick();
        ok();
        signIn(R.id.login_google);
        // Only B (right) went out: A as well would be wrong.
        until("the server's message", () -> dialog() != null);
        assertTrue(dialog(), dialog().startsWith("Correct!"));
    }

    @Test
    public void multipleChoiceStopsAtItsLimit() {
        QuizDetailsActivity quiz = fromQuizList("Name the Strikers");
        until("the question", () -> answers(quiz).size() == 4);
        assertEquals("Multiple 2 Choice", text(quiz, R.id.answer_type_tx));
        List<View> answers = answers(quiz);
        answers.get(0).performClick();
        // "Multiple 2 Choice" allows two picks, so the third tap is ignored and the first two stay
        // picked.
        answers.get(1).performClick();
        answers.get(2).performClick();
        assertEquals(Arrays.asList(true, true, false, false), picked(answers));

        quiz.findViewById(R.id.answer_btn).performClick();
        ok();
        signIn(R.id.login_fb);
        until("the server's message", () -> dialog() != null);
        assertTrue(dialog(), dialog().startsWith("Correct! You earned 20 points."));
    }

    @Test
    public void theNextPageReplacesTheFirstAndNothingPickedIsNotSent() {
        // Garuda Trivia has three pages of one question each. Each answer moves to the next page
        // in the same activity.
        QuizDetailsActivity quiz = fromQuizList("Garuda Trivia");
        ViewGroup questions = (ViewGroup) quiz.findViewById(R.id.questions_panel);
        ViewGroup related = (ViewGroup) quiz.findViewById(R.id.related_content_panel);
        until("the first page", () -> answers(quiz).size() == 3 && related.getChildCount() == 1);
        View firstRelated = related.getChildAt(0);
        answers(quiz).get(0).performClick();
        quiz.findViewById(R.id.answer_btn).performClick();
        ok();
        // Signing in happens only on the first answer. Later pages send straight away, without
        // signIn.
        signIn(R.id.login_google);
        until("the server's message", () -> dialog() != null);
        assertTrue(dialog(), dialog().startsWith("Correct! You earned 5 points."));
        ok();

        until("the second page", () -> "2 Question".equals(text(quiz, R.id.count_question_tx)));
        // The panel holds only the new page's question. The first page's question is gone rather
        // than kept above it.
        assertEquals(1, questions.getChildCount());
        assertTrue(texts(questions).contains("What is the national team's nickname?"));
        assertFalse(texts(questions).contains("In which city is the national stadium?"));
        // The related rows are rebuilt for the new page, so a different view instance must appear
        // at index 0.
        until("its related rows", () -> related.getChildCount() > 0 && related.getChildAt(0) != firstRelated);
        assertEquals(1, related.getChildCount());

        quiz.findViewById(R.id.answer_btn).performClick();
        // With nothing picked, the app shows select_your_answer at once and no request goes out.
        // The dialog is read without waiting.
        assertEquals(quiz.getString(R.string.select_your_answer), dialog());
        ok();
        answers(quiz).get(0).performClick();
        quiz.findViewById(R.id.answer_btn).performClick();
        until("the server's message", () -> dialog() != null);
        assertTrue(dialog(), dialog().startsWith("Correct!"));
        ok();

        until("the last page", () -> "3 Question".equals(text(quiz, R.id.count_question_tx)));
        answers(quiz).get(1).performClick();
        quiz.findViewById(R.id.answer_btn).performClick();
        until("the server's message", () -> dialog() != null);
        ok();
        // The message for the last page finishes the quiz.
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void theTimerRunningOutClosesTheQuiz() {
        QuizDetailsActivity quiz = fromQuizList("Beat the Clock");
        // Either 0:30 or 0:29 is accepted, depending on whether the first tick has run by the time
        // the check is made.
        until("the countdown", () -> text(quiz, R.id.timer_tx).matches("0:(30|29)"));

        // This advances Robolectric's clock, which the instrumented countdown reads. After 15
        // seconds the timer shows 0:1x and no time-out dialog has appeared yet.
        host.idleFor(15000);
        until("half the time", () -> text(quiz, R.id.timer_tx).matches("0:1\\d"));
        assertNull(dialog());
        host.idleFor(15000);
        until("the time-out", () -> dialog() != null);
        assertEquals(quiz.getString(R.string.timeout_question), dialog());
        ok();
        // Closing the time-out dialog leaves the quiz list on top.
        host.top(QuizActivity.class);
    }

    @Test
    public void leavingATimedQuizStopsItsCountdown() throws Exception {
        QuizDetailsActivity quiz = fromQuizList("Beat the Clock");
        until("the countdown", () -> text(quiz, R.id.timer_tx).matches("0:(30|29)"));
        host.back();
        host.top(QuizActivity.class);
        // The timer text is read after leaving, then time is advanced both on Robolectric's clock
        // (3 s) and in real time (1.5 s). The text must not change, whichever clock a countdown
        // followed.
        String left = text(quiz, R.id.timer_tx);
        host.idleFor(3000);
        // The countdown ticks once a second.
        Thread.sleep(1500);
        host.settle();
        assertEquals(left, text(quiz, R.id.timer_tx));
    }

    // ---- how a user gets there and what they see ------------------------------------------------

    private interface Images {
        /**
         * Matches the argument order of setImage on QuizObj and VotingObj: small, medium, big.
         */
        void set(String small, String medium, String big);
    }

    /**
     * A list row is bound to the earlier item and at once reused for the later one (its picture shown before, so it
     * comes from memory): once the earlier picture has loaded, the row must not show it.
     */
    private void assertNoLatePicture(BaseAdapter adapter, Images earlier, Images later) {
        String earlierUrl = AppHost.serverUrl() + "/images/earlier/large.png", laterUrl = AppHost.serverUrl() + "/images/later/large.png";
        earlier.set(earlierUrl, earlierUrl, earlierUrl);
        later.set(laterUrl, laterUrl, laterUrl);
        // The later picture is loaded first, so when the row is rebound to it, the picture can
        // come from memory while the earlier one may still be on its way.
        host.image(laterUrl);
        View row = adapter.getView(0, null, null);
        // Passing the first row as convertView recycles it for the later item.
        adapter.getView(1, row, null);
        // The shown picture is compared with the earlier one by identity.
        assertNotSame(host.image(earlierUrl), AppHost.shown(row.findViewById(R.id.photo_iv)));
    }

    private MainActivity home() {
        host.launch();
        // The clock is advanced 2.5 seconds so that delayed work at launch runs before polling for
        // MainActivity. The feed counts as loaded once it has more than 3 items.
        host.idleFor(2500);
        host.waitFor("the home screen", () -> host.top() instanceof MainActivity);
        MainActivity main = (MainActivity) host.top();
        ListView rows = (ListView) main.findViewById(R.id.home_list_content);
        host.waitFor("the home feed", () -> items(rows).size() > 3);
        return main;
    }

    /** Scrolls the home feed (it pages as it scrolls) down to the row and taps it. */
    private void fromHome(String title) {
        ListView rows = (ListView) home().findViewById(R.id.home_list_content);
        // position is -1 until a page holding the title has arrived.
        scrollUntil(rows, title + " in the feed", () -> position(rows, title) >= 0);
        click(rows, title);
    }

    /** Scrolls the list to its end (which loads the next page) until the check holds. */
    private void scrollUntil(ListView rows, String what, AppHost.Check check) {
        until(what, () -> {
            // Each poll selects the last row again, so every newly appended page is reached in
            // turn and asks for the next one.
            rows.setSelection(rows.getCount() - 1);
            return check.ok();
        });
    }

    /** Opens the quiz list from the drawer and taps the quiz. */
    private QuizDetailsActivity fromQuizList(String title) {
        drawer(home(), "Quiz");
        ListView rows = (ListView) host.top(QuizActivity.class).findViewById(R.id.program_list_content);
        until("the quizzes", () -> position(rows, title) >= 0);
        click(rows, title);
        return host.top(QuizDetailsActivity.class);
    }

    private void drawer(MainActivity main, String title) {
        NavigationView navigation = (NavigationView) main.findViewById(R.id.nav_view);
        // The drawer's menu may be filled late, so the item is polled for before it is fired.
        host.waitFor("the drawer's menu", () -> item(navigation.getMenu(), title) != null);
        ((MenuBuilder) navigation.getMenu()).performItemAction(item(navigation.getMenu(), title), 0);
        host.settle();
    }

    /**
     * Searches depth first, submenus included, and returns the first item whose title matches.
     * contentEquals compares the title's text whatever CharSequence type it has. It returns null
     * when nothing matches, which keeps waitFor polling.
     */
    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                return item;
            }
            MenuItem inner = item.hasSubMenu() ? item(item.getSubMenu(), title) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Signs in on the sign-in screen the app opened, with the stand-in Facebook or Google account. */
    private void signIn(int button) {
        host.top(SignInActivity.class).findViewById(button).performClick();
        host.settle();
        // Sign-in is done once the sign-in screen is no longer on top.
        host.waitFor("the sign-in", () -> !(host.top() instanceof SignInActivity));
    }

    /** Waits for the network while letting frames (layout, scrolling) and short delays run. */
    private void until(String what, AppHost.Check check) {
        host.waitFor(what, () -> {
            // Each poll advances the clock by 50 ms before checking, so a check waiting on a
            // posted result can come true.
            host.idleFor(50);
            return check.ok();
        });
    }

    private static List<Object> items(ListView rows) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Positions whose item is null are left out, so the counts asserted in the tests cover
            // only real items.
            if (rows.getItemAtPosition(i) != null) {
                items.add(rows.getItemAtPosition(i));
            }
        }
        return items;
    }

    private static int position(ListView rows, String title) {
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            try {
                // The items are of different classes, so getTitle is looked up by reflection. An
                // item without that method throws and is skipped.
                if (item != null && title.equals(item.getClass().getMethod("getTitle").invoke(item))) {
                    return i;
                }
            } catch (ReflectiveOperationException ignored) {
                // a row without a title
            }
        }
        return -1;
    }

    private void click(ListView rows, String title) {
        int position = position(rows, title);
        assertTrue("no row " + title, position >= 0);
        // The view is null and the id equals the position. The click is then settled so the opened
        // screen is on top.
        rows.performItemClick(null, position, position);
        host.settle();
    }

    /** A URL on a port nobody listens on: the request fails as with no network. */
    private static String closedPortUrl() {
        // Port 0 binds any free port. The socket is closed when the try ends, before the URL is
        // used, so nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/v7/sdk/none";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Collects depth first the text of the view and of every TextView below it, in layout order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The answer rows of the page, in order. */
    private static List<View> answers(Activity activity) {
        List<View> answers = new ArrayList<>();
        collect(activity.findViewById(R.id.questions_panel), answers);
        return answers;
    }

    private static void collect(View view, List<View> answers) {
        // Walks depth first through all the questions on the page, so answers of later questions
        // follow those of earlier ones.
        if (view.getId() == R.id.answer_container) {
            answers.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), answers);
        }
    }

    /** Which answers show the picked background. */
    private static List<Boolean> picked(List<View> answers) {
        List<Boolean> picked = new ArrayList<>();
        for (View answer : answers) {
            // An answer counts as picked only when its background was created from
            // bg_rounded_answer_active. A missing background counts as not picked.
            picked.add(answer.getBackground() != null
                    && shadowOf(answer.getBackground()).getCreatedFromResId() == R.drawable.bg_rounded_answer_active);
        }
        return picked;
    }

    /** Each answer's result bar as "percentage% votes". */
    private static List<String> bars(Activity activity) {
        List<String> bars = new ArrayList<>();
        for (View answer : answers(activity)) {
            View bar = answer.findViewById(R.id.stat_bar);
            // Each bar must also be visible, so calling bars on an answer whose results are hidden
            // fails.
            assertEquals(View.VISIBLE, bar.getVisibility());
            bars.add(((ProgressBar) bar.findViewById(R.id.progress_package)).getProgress() + "% "
                    + ((TextView) bar.findViewById(R.id.total_minutes)).getText());
        }
        return bars;
    }

    /** The message of the app's dialog on screen, or null. */
    private static String dialog() {
        Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only a showing DialogView counts. Any other dialog, or a dismissed one, gives null,
        // which keeps the until polls waiting.
        if (!(dialog instanceof DialogView) || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.message_tx)).getText().toString();
    }

    private void ok() {
        // This takes the latest dialog as it is, so a dialog must be showing when ok is called.
        // The settle afterwards runs whatever the close button starts.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.close_action_btn).performClick();
        host.settle();
    }
}
