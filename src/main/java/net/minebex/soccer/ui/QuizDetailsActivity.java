/*
 * Shows one page of a quiz fetched from a server endpoint, lets the user pick answers, posts the
 * chosen answer ids back, and lists related quizzes, votings, files and videos below. onCreate
 * reads the endpoint from the intent and calls loadContent. Its response handler parses a
 * QuizDetailsObj and calls showQuestionContent(0), which may load an InMobi interstitial, sets the
 * live and answer-button state, starts or stops the countdown, builds the question and answer
 * views, and requests related content. Answer taps fill currentAnswer, and the answer button calls
 * submitAnswer, which either asks for sign-in (finished in onActivityResult) or sends the picks;
 * after a successful multi-question submit, the next page goes through loadContent again.
 * quizDetailsObj, currentQuestion, currentAnswer and answerViewColl are replaced on each load and
 * read by the click handlers, and the countdown value is written from a background Timer thread.
 */
package net.minebex.soccer.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.common.collect.ImmutableMap;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.AnalitycsManager;
import net.minebex.soccer.ui.content.AdPartnerObj;
import net.minebex.soccer.ui.content.AnswerObj;
import net.minebex.soccer.ui.content.AnswerPart;
import net.minebex.soccer.ui.content.FileObj;
import net.minebex.soccer.ui.content.QuestionObj;
import net.minebex.soccer.ui.content.QuestionPart;
import net.minebex.soccer.ui.content.QuizDetailsObj;
import net.minebex.soccer.ui.content.QuizObj;
import net.minebex.soccer.ui.content.RelatedContentObj;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.ui.content.VotingObj;
import net.minebex.soccer.ui.helper.DataType;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

/**
 * Screen for one quiz page; it also handles the answer button itself through View.OnClickListener.
 */
public class QuizDetailsActivity extends ManagedActivity implements View.OnClickListener {

    /**
     * Used both as the log tag and as the request tag passed to every APIManager call made here.
     */
    private static String TAG = QuizDetailsActivity.class.getSimpleName();

    /**
     * Intent extra key for the serialized EndpointAPI that onCreate reads as the first page to
     * load; the same endpoint is reused for retries and for the reload after sign-in.
     */
    public static String QUESTION_URL_EXTRA = "quiz.extra";
    public static String TITLE_EXTRA = "title.extra";
    /**
     * Optional extra read in onCreate; createIntent never sets it, and showQuestionContent later
     * overwrites the schedule text with the server value anyway.
     */
    public static String SCHEDULE_EXTRA = "schedule.extra";

    /**
     * Request code for sign-in started from a load error; in onActivityResult, RESULT_OK reloads
     * the first page and RESULT_CANCELED logs out locally and closes the screen.
     */
    private final int OPEN_LOGIN_RESULT = 100;
    /**
     * Request code for sign-in started from submitAnswer; RESULT_OK resubmits without repeating
     * the session check, and RESULT_CANCELED logs out locally but keeps the screen open.
     */
    private final int OPEN_LOGIN_NO_RELOAD_RESULT = 101;

    private ErrorView errorView;
    private TextView timerTx;
    private ViewGroup questionsPanel;
    private TextView answerTypeTx;
    private ViewGroup timerPanel;
    private LayoutInflater layoutInflater;
    private Toolbar toolbar;
    private MenuItem shareMenu;
    /**
     * Endpoint of the first page only; later pages come from quizDetailsObj.getNextPage(), so
     * retry and post-login reload always restart from this page.
     */
    private EndpointAPI firstQuestion;
    /**
     * Page number shown in the count label; it starts at 1 and is replaced with the page number of
     * each parsed response.
     */
    private int page = 1;

    private TextView titleTx;
    private TextView countQuestionTx;
    private TextView liveNowTx;
    private TextView scheduleTx;
    private Button answerBtn;
    private View relatedContainerView;
    private LinearLayout relatedContentView;

    /**
     * Number of questions in the latest page response, rewritten on every successful load.
     */
    private int countQuestion;

    private Timer timeTimer;
    /**
     * Lock object taken by both startTimer and stopTimer while they cancel and clear timeTimer.
     */
    private final Integer timerSync = 1;
    /**
     * Remaining countdown in milliseconds; startTimer sets it from the server's maximum in
     * seconds, and each background tick subtracts the wall-clock time that has actually elapsed.
     */
    private int time = 30000;
    /**
     * Wall-clock milliseconds of the previous tick, used as the baseline for the next subtraction.
     */
    private double lastCurrentTime;
    private boolean timerIsStarted = false;

    /**
     * Answer container views of the page on screen; it is recreated in the load response before
     * rendering. Single-choice taps clear all of them, and a successful multi-question submit
     * repaints them before the next page loads.
     */
    private List<View> answerViewColl;
    /**
     * Parsed response of the latest successful load; it is null until then, and
     * showQuestionContent(int) does nothing while it is null.
     */
    private QuizDetailsObj quizDetailsObj;
    /**
     * Question currently rendered; submitAnswer does nothing while it is null and posts to its
     * answer endpoint otherwise.
     */
    private QuestionObj currentQuestion;
    /**
     * Selected answer ids keyed by question title; rendering a question replaces it with an empty
     * map, so picks never carry over between pages.
     */
    private Map<String, List<String>> currentAnswer;

    /**
     * A null title becomes an empty string, so onCreate always gets non-null text for the title
     * view; the endpoint is stored as a Serializable extra to match getSerializableExtra in
     * onCreate.
     */
    public static Intent createIntent(Context context, EndpointAPI endpoint, String title) {
        Intent intent = new Intent(context, QuizDetailsActivity.class);
        intent.putExtra(QUESTION_URL_EXTRA, endpoint);
        intent.putExtra(TITLE_EXTRA, title == null ? "" : title);
        return intent;
    }

    public QuizDetailsActivity() {
    }

    /**
     * Binds the views, sets up the toolbar, shows the title passed in the intent, and starts
     * loading the first page; the answer button and retry listeners are wired after the request is
     * sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz_details);

        titleTx = (TextView) findViewById(R.id.title_tx);
        scheduleTx = (TextView) findViewById(R.id.update_tx);
        liveNowTx = (TextView) findViewById(R.id.live_now_tx);
        countQuestionTx = (TextView) findViewById(R.id.count_question_tx);
        questionsPanel = (ViewGroup) findViewById(R.id.questions_panel);
        answerTypeTx = (TextView) findViewById(R.id.answer_type_tx);
        timerTx = (TextView) findViewById(R.id.timer_tx);
        timerPanel = (ViewGroup) findViewById(R.id.timer_panel);
        errorView = (ErrorView) findViewById(R.id.error_view);
        answerBtn = (Button) findViewById(R.id.answer_btn);
        relatedContainerView = findViewById(R.id.related_container_panel);
        relatedContentView = (LinearLayout) findViewById(R.id.related_content_panel);

        // The toolbar acts as the action bar, but its own title is hidden because titleTx shows
        // the quiz title.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        // The navigation arrow behaves like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // One inflater from the application context builds every question, answer and
        // related-content row on this screen.
        layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Read once; this endpoint is what loadContent, the retry listener and the post-login
        // reload all use.
        firstQuestion = (EndpointAPI) getIntent().getSerializableExtra(QUESTION_URL_EXTRA);

        // The intent title is shown while loading and is replaced by the server title once
        // showQuestionContent runs.
        titleTx.setText(getIntent().getStringExtra(TITLE_EXTRA));
        if (getIntent().getStringExtra(SCHEDULE_EXTRA) != null) {
            scheduleTx.setText(getIntent().getStringExtra(SCHEDULE_EXTRA));
        }

        loadContent(firstQuestion);

        answerBtn.setOnClickListener(this);

        // Retry after a network failure reloads the first page, not whichever page failed.
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                loadContent(firstQuestion);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancels the background Timer before the activity goes away, so ticks stop posting UI updates
     * and the timeout dialog for this screen.
     */
    @Override
    protected void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    /**
     * Keeps a reference to the share item so the load response can show or hide it depending on
     * whether a share URL came back.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_screen, menu);
        shareMenu = menu.findItem(R.id.menu_text);
        shareMenu.setIcon(R.drawable.ic_share_menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Home closes the screen; share sends the quiz title and share URL through the application and
     * records an analytics share event labelled "quiz". Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_text:
                Application.getInstance().shareIntent(quizDetailsObj.getTitle(), quizDetailsObj.getShareUrl());

                AnalitycsManager.getInstance().hit(AnalitycsManager.EVENT_CATEGORY, AnalitycsManager.EVENT_SHARE_ACTION,
                        "quiz", -1);
                break;
        }
        return true;
    }


    /**
     * The only view registered here is the answer button; submitAnswer(true) makes it check the
     * session before sending.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.answer_btn:
                submitAnswer(true);
                break;
            default:
        }
    }

    /**
     * Completes the two sign-in flows; any other request code is ignored, as are result codes
     * other than OK and CANCELED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OPEN_LOGIN_RESULT) {
            if (resultCode == RESULT_OK) {
                loadContent(firstQuestion);
            }
            if (resultCode == RESULT_CANCELED) {
                Application.getInstance().forceLocalLogout();
                finish();
            }
        }

        if (requestCode == OPEN_LOGIN_NO_RELOAD_RESULT) {
            if (resultCode == RESULT_OK) {
                // Passing false skips the session check, because the sign-in just succeeded and
                // quizDetailsObj still holds the pre-login session state.
                submitAnswer(false);
            }
            if (resultCode == RESULT_CANCELED) {
                Application.getInstance().forceLocalLogout();
            }
        }
    }

    /**
     * Requests one quiz page from the given endpoint, sending the stored account fields and asking
     * for interstitial ad data. The success listener renders the page or shows the server error,
     * and the error listener fills the retry view. A progress dialog stays up until either
     * listener runs.
     */
    private void loadContent(EndpointAPI questionUrl) {

        Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    // Only "ok" and "error" are acted on; any other status just reaches the
                    // finally block, which hides the progress dialog and the error view.
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        JSONObject results = response.getJSONObject("results");
                        quizDetailsObj = QuizDetailsObj.parse(results);
                        countQuestion = quizDetailsObj.getQuestionObjs().size();

                        // The container list is reset before rendering so single-choice clearing
                        // and post-submit repainting only touch this page's answers.
                        answerViewColl = new ArrayList<>();
                        page = quizDetailsObj.getPage();
                        // Always renders the first question of the returned page; index 0 needs at
                        // least one question in the response.
                        showQuestionContent(0);

                        // The share item is shown only when the server sent a share URL, so the
                        // share handler has one to send.
                        if (quizDetailsObj.getShareUrl() != null) {
                            shareMenu.setVisible(true);
                        } else {
                            shareMenu.setVisible(false);
                        }

                    } else if (status.equalsIgnoreCase("error")) {
                        final JSONObject error = response.getJSONObject("error");
                        final String message = error.getString("message");

                        DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull DialogView dialog) {
                                try {
                                    dialog.dismiss();
                                    // Error code 2002 opens sign-in with OPEN_LOGIN_RESULT and
                                    // 2004 closes the screen; other codes only dismiss the dialog.
                                    // The dialog is dismissed before the code is read, so the
                                    // catch below never leaves it open.
                                    if (error.getInt("code") == 2002) {
                                        startActivityForResult(SignInActivity.createIntent(QuizDetailsActivity.this, true),
                                                OPEN_LOGIN_RESULT);
                                    } else if (error.getInt("code") == 2004) {
                                        finish();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        };
                        openErrorDialog(message, listener);

                    }
                } catch (Exception e) {
                    // Parse or rendering exceptions are only printed; finally still hides the
                    // progress dialog and the retry view whatever the status was.
                    e.printStackTrace();
                } finally {
                    Application.getInstance().hideProgressDialog(QuizDetailsActivity.this);
                    errorView.setVisibility(View.GONE);
                }
            }
        };

        // Picks the retry message in this order: the timeout string, the no-connection string for
        // NoConnectionError or NetworkError (Volley's NoConnectionError extends NetworkError),
        // then Volley's own message, then "Unknown Error!".
        Response.ErrorListener errorResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                Application.getInstance().hideProgressDialog(QuizDetailsActivity.this);
                String messageError = "Unknown Error!";
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.no_internet_connection);
                } else {
                    if (error.getMessage() != null) {
                        messageError = error.getMessage();
                    }
                }
                errorView.setErrorSubtitle(messageError);
                // Shows the retry view with that message; its retry listener reloads the first
                // page.
                errorView.setVisibility(View.VISIBLE);
            }
        };

        String url = questionUrl.getUrl();

        // Account fields default to empty strings when nothing is stored, and they are sent even
        // for a user who has not signed in.
        final String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_username_prop), "");
        final String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_user_id_prop), "");
        final String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_session_id_prop), "");

        // Guava's ImmutableMap builder rejects duplicate keys at build time; the three keys here
        // are distinct.
        ImmutableMap.Builder<String, String> build = ImmutableMap.<String, String>builder()
                .put("username", username)
                .put("user_id", userId)
                .put("session_id", sessionId);
        Map<String, String> paramBody = build.build();

        Application.getInstance().showProgressDialog(QuizDetailsActivity.this, null);

        // ask the server to include interstitial ads in the response
        Uri uri = Uri.parse(url);
        // The flag is appended only when absent, with "?" if the URL has no query yet and "&"
        // otherwise; for example, ".../quiz?page=2" becomes ".../quiz?page=2&adsinterstitial=1",
        // and ".../quiz" becomes ".../quiz?adsinterstitial=1".
        if (uri.getQueryParameter("adsinterstitial") == null) {
            url += (uri.getQueryParameterNames().size() == 0 ? "?" : "&") + "adsinterstitial=1";
        }

        // The success listener is wrapped in a ResponseAPIListener bound to this activity before
        // being handed to APIManager.
        APIManager.getInstance().detailQuiz(TAG, url, new ResponseAPIListener(QuizDetailsActivity.this, response),
                errorResponse, paramBody);

    }

    /**
     * Renders the page held in quizDetailsObj: ad, header, live and answer-button state,
     * countdown, the question at the given index, and related content.
     */
    private void showQuestionContent(int index) {
        if (quizDetailsObj != null) {
            // Both panels are emptied first so that reloading or moving to the next page replaces
            // the views instead of stacking them.
            questionsPanel.removeAllViews();
            relatedContentView.removeAllViews();

            // show interstitial ads
            if (quizDetailsObj.getAdPartnerPrimaryObj() != null) {
                // Only the primary ad of the ad partner object is considered.
                final AdPartnerObj.AdPartner adInterstitial = quizDetailsObj.getAdPartnerPrimaryObj().getPrimaryAd();

                // Only a partner named "inmobi" (any case) is handled; any other partner name
                // loads no ad.
                if (adInterstitial.getPartnerName().equalsIgnoreCase("inmobi")) {
                    // The placement id arrives as a string and must parse as a long; a
                    // NumberFormatException ends rendering and surfaces in the load response's
                    // catch.
                    long placementId = Long.parseLong(adInterstitial.getPlacementId());

                    // init Inmobi
                    final InMobiInterstitial inMobiInterstitial = new InMobiInterstitial(this, placementId,
                            new InMobiInterstitial.InterstitialAdListener2() {
                                // Runs after the interstitial loads; if it is ready, the ad is
                                // shown five seconds later, otherwise it is only logged.
                                @Override
                                public void onAdLoadSucceeded(final InMobiInterstitial inMobiInterstitial) {
                                    Log.d(TAG, "[inmobi interstitial] onAdLoadSuccessful");

                                    if (inMobiInterstitial.isReady()) {
                                        Log.d(TAG, "[inmobi interstitial] onAdLoadSuccessful inMobiInterstitial is ready");

                                        // A 5000 ms countdown with 1000 ms ticks is used purely as
                                        // a delay: onTick is empty and only onFinish shows the ad.
                                        new CountDownTimer(5000, 1000) {
                                            @Override
                                            public void onTick(long l) {

                                            }

                                            @Override
                                            public void onFinish() {
                                                try {
                                                    // show() is wrapped so a failure to display never
                                                    // propagates out of the timer callback.
                                                    inMobiInterstitial.show();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }.start();

                                    } else {
                                        Log.d(TAG, "[inmobi interstitial] onAdLoadSuccessful inMobiInterstitial not ready");
                                    }

                                }

                                // The remaining InMobi callbacks only log; load failures, display
                                // failures and dismissals do not change the screen.
                                @Override
                                public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial,
                                                           InMobiAdRequestStatus inMobiAdRequestStatus) {
                                    Log.d(TAG, "[inmobi interstitial] Unable to load interstitial ad (error message: " + inMobiAdRequestStatus.getMessage());
                                }

                                @Override
                                public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
                                    Log.d(TAG, "[inmobi interstitial] onAdReceived");
                                }

                                @Override
                                public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial,
                                                                      Map<Object, Object> map) {
                                    Log.d(TAG, "[inmobi interstitial] onAdRewardActionCompleted " + map.size());
                                }

                                @Override
                                public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
                                    Log.d(TAG, "[inmobi interstitial] onAdDisplayFailed FAILED");
                                }

                                @Override
                                public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
                                    Log.d(TAG, "[inmobi interstitial] onAdWillDisplay " + inMobiInterstitial);
                                }

                                @Override
                                public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
                                    Log.d(TAG, "[inmobi interstitial] onAdDisplayed " + inMobiInterstitial);
                                }

                                @Override
                                public void onAdInteraction(InMobiInterstitial inMobiInterstitial,
                                                            Map<Object, Object> map) {
                                    Log.d(TAG, "[inmobi interstitial] onAdInteraction " + inMobiInterstitial);
                                }

                                @Override
                                public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                                    Log.d(TAG, "[inmobi interstitial] onAdDismissed " + inMobiInterstitial);
                                }

                                @Override
                                public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
                                    Log.d(TAG, "[inmobi interstitial] onUserWillLeaveApplication " + inMobiInterstitial);
                                }
                            });

                    // The logged placement id helps match log lines to the ad configuration.
                    Log.d(TAG, "[inmobi interstitial] load placement id - " + placementId);

                    // load
                    inMobiInterstitial.load();
                }

            }

            // show others
            titleTx.setText(quizDetailsObj.getTitle());
            scheduleTx.setText(quizDetailsObj.getSchedule());

            // check on live state
            if (quizDetailsObj.isOnLive()) {
                liveNowTx.setVisibility(View.VISIBLE);

                // check allowed submit answer
                if (quizDetailsObj.isAllowedSubmitAnswer()) {
                    answerBtn.setVisibility(View.VISIBLE);
                } else if (quizDetailsObj.getReasonCode() != 1107) {

                    answerBtn.setVisibility(View.GONE);

                    final String reason = quizDetailsObj.getReasonNotAllowed();

                    DialogMessage dialogMessage = new DialogMessage(1,
                            Application.getInstance().getString(R.string.dialog_title_alert), reason);
                    Application.getInstance().showSingleButtonDialog(QuizDetailsActivity.this,
                            dialogMessage, getString(R.string.dialog_ok_btn));


                } else {
                    answerBtn.setVisibility(View.VISIBLE);
                    // Uses the overload that takes this activity, unlike the no-argument logout in
                    // onActivityResult.
                    Application.getInstance().forceLocalLogout(QuizDetailsActivity.this);
                }
            } else {
                answerBtn.setVisibility(View.GONE);
                liveNowTx.setVisibility(View.GONE);
            }

            // check on timer
            if (quizDetailsObj.isUseTimer()) {
                timerPanel.setVisibility(View.VISIBLE);

                // start timer
                startTimer();

            } else {
                timerPanel.setVisibility(View.GONE);
                // Untimed pages still call stopTimer, which also resets the label to "0:00" and
                // cancels a countdown left over from a previous page.
                stopTimer();
            }

            // Shows the page number rather than a question count; for example, page 2 produces "2
            // Question".
            countQuestionTx.setText(page + " Question");
            showQuestionContent(quizDetailsObj.getQuestionObjs().get(index));

            // Related items are requested only when a URL is present; otherwise the list stays
            // empty and the container keeps whatever visibility it already had.
            if (quizDetailsObj.getRelatedContentUrl() != null) {
                setRelatedContent(quizDetailsObj.getRelatedContentUrl());
            }

        }

    }

    /**
     * Builds one question view (its text and image parts plus one selectable row per answer) and
     * appends it to questionsPanel. It resets currentQuestion and currentAnswer, so this must run
     * before any answer tap or submit for the page.
     */
    private void showQuestionContent(final QuestionObj questionObj) {
        currentQuestion = questionObj;
        // Selections are keyed by the question title captured below, so the map holds at most this
        // one key.
        currentAnswer = new HashMap<>();

        final String nameQuestion = questionObj.getTitle();
        // The sign-in state is read once here and captured by every answer click handler, so
        // signing in or out later is seen only after the next render.
        final String signinState = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_state_prop), PropertyTable.SIGNIN_NOT_YET_STATE);

        // Only the two known answer types set the label; any other type leaves the previous page's
        // label text in place.
        if (questionObj.getAnswerType().equalsIgnoreCase(DataType.TYPE_ANSWER_SINGLE_CHOICE)) {
            answerTypeTx.setText("Single Choice");
        } else if (questionObj.getAnswerType().equalsIgnoreCase(DataType.TYPE_ANSWER_MULTIPLE_CHOICE)) {
            // For example, a maximum of 3 gives "Multiple 3 Choice".
            answerTypeTx.setText("Multiple " + questionObj.getMaxMultipleChoice() + " Choice");
        }

        final List<QuestionPart> parts = questionObj.getQuestionParts();

        // Inflated without a parent; layout params are supplied when the view is finally added to
        // questionsPanel.
        View vq = layoutInflater.inflate(R.layout.question_item, null);
        final ViewGroup questionPanel = (ViewGroup) vq.findViewById(R.id.questions_panel);
        final ViewGroup answerPanel = (ViewGroup) vq.findViewById(R.id.answers_panel);

        // add question
        for (final QuestionPart part : parts) {

            // Parts are matched by type ignoring case; parts of any other type add no view.
            if (part.getType().equalsIgnoreCase(DataType.DATA_TYPE_IMAGE)) {

                // specified view for image
                View questionImage = layoutInflater.inflate(R.layout.question_image, null);
                final ImageView descIv = (ImageView) questionImage.findViewById(R.id.desc_iv);

                // Glide decodes the image as a bitmap and the target copies it into the image view
                // when ready.
                Glide.with(QuizDetailsActivity.this)
                        .load(part.getValue())
                        .asBitmap()
                        .error(R.drawable.placeholder900)
                        .placeholder(R.drawable.placeholder900)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                descIv.setImageBitmap(bitmap);
                            }
                        });

                questionPanel.addView(questionImage);

            } else if (part.getType().equalsIgnoreCase(DataType.DATA_TYPE_TEXT)) {

                // specified view for text
                View questionText = layoutInflater.inflate(R.layout.question_text, null);
                TextView descTx = (TextView) questionText.findViewById(R.id.desc_tx);
                descTx.setText(part.getValue());

                questionPanel.addView(questionText);
            }
        }

        // add answer
        for (final AnswerObj answerObj : questionObj.getAnswerObjs()) {

            View va = layoutInflater.inflate(R.layout.answer_item, null);
            final View answerContainer = va.findViewById(R.id.answer_container);
            ViewGroup answerGroup = (ViewGroup) va.findViewById(R.id.answer_group);
            final TextView answerNoTx = (TextView) va.findViewById(R.id.answer_no_tx);

            // The answer number label is hidden when the server sends an empty string.
            if (!answerObj.getNo().isEmpty()) {
                answerNoTx.setText(answerObj.getNo());
            } else {
                answerNoTx.setVisibility(View.GONE);
            }

            // Answer parts follow the same rule as question parts: text and image are rendered,
            // other types are skipped.
            for (final AnswerPart answerPart : answerObj.getAnswerParts()) {

                if (answerPart.getType().equalsIgnoreCase(DataType.DATA_TYPE_TEXT)) {
                    View answerText = layoutInflater.inflate(R.layout.answer_text, null);
                    final TextView answerTx = (TextView) answerText.findViewById(R.id.answer_tx);
                    answerTx.setText(answerPart.getValue());

                    answerGroup.addView(answerText);

                } else if (answerPart.getType().equalsIgnoreCase(DataType.DATA_TYPE_IMAGE)) {
                    View answerImage = layoutInflater.inflate(R.layout.answer_image, null);
                    final ImageView answerIv = (ImageView) answerImage.findViewById(R.id.answer_iv);

                    Glide.with(QuizDetailsActivity.this)
                            .load(answerPart.getValue())
                            .asBitmap()
                            .error(R.drawable.placeholder200)
                            .placeholder(R.drawable.placeholder200)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    answerIv.setImageBitmap(bitmap);
                                }
                            });

                    answerGroup.addView(answerImage);
                }

            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the 10 px top and bottom gap does not scale with screen
            // density.
            params.setMargins(0, 10, 0, 10);
            // The second argument of addView is the child index; MATCH_PARENT equals -1, which
            // ViewGroup treats as "append at the end".
            answerPanel.addView(va, ViewGroup.LayoutParams.MATCH_PARENT, params);
            // Registered so that a single-choice tap can clear every row's highlight before
            // marking the new one.
            answerViewColl.add(answerContainer);


            // set answer listener behavior
            answerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // answers can be picked when not signed in, or when the account may submit answers
                    if (!signinState.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)
                            || quizDetailsObj.isAllowedSubmitAnswer()) {

                        // Worked example for single choice: tapping A gives [A]; tapping B gives
                        // [B] and moves the highlight; tapping B again gives [] and clears it.
                        // With multiple choice and a maximum of 2, A then B gives [A, B], C leaves
                        // the list and highlights unchanged, and tapping A again gives [B].
                        List<String> putAnswer;
                        boolean isCancel = false;
                        boolean isAllow = false;
                        String toastMessage = "Something wrong with answer type!!";

                        // A key already present means this question has picks (possibly an emptied
                        // list after cancelling).
                        if (currentAnswer.containsKey(nameQuestion)) {
                            putAnswer = currentAnswer.get(nameQuestion);

                            // Tapping an already chosen answer always removes it, whatever the
                            // answer type.
                            if (putAnswer.contains(answerObj.getId())) {
                                putAnswer.remove(answerObj.getId());

                                isCancel = true;
                                toastMessage = "You cancel the answer: " + answerObj.getId();

                            } else {
                                if (questionObj.getAnswerType().equalsIgnoreCase(
                                        DataType.TYPE_ANSWER_SINGLE_CHOICE)) {

                                    putAnswer.clear();
                                    putAnswer.add(answerObj.getId());

                                    isAllow = true;
                                    toastMessage = "You cancel the previous answer and choose the other one: "
                                            + answerObj.getId();

                                } else if (questionObj.getAnswerType().equalsIgnoreCase(
                                        DataType.TYPE_ANSWER_MULTIPLE_CHOICE)) {

                                    // Once the list holds getMaxMultipleChoice() ids, further new
                                    // picks are refused and isAllow stays false, so the tapped row
                                    // keeps its background.
                                    if (putAnswer.size() >= questionObj.getMaxMultipleChoice()) {
                                        toastMessage = "Reach max limit for this question";

                                    } else {
                                        putAnswer.add(answerObj.getId());

                                        isAllow = true;
                                        toastMessage = "You put other answer: " + answerObj.getId();
                                    }

                                }

                            }
                        } else {
                            // The first pick is recorded for every answer type, including unknown
                            // ones; only the log message depends on the type.
                            putAnswer = new ArrayList<>();
                            putAnswer.add(answerObj.getId());

                            isAllow = true;
                            if (questionObj.getAnswerType().equalsIgnoreCase(
                                    DataType.TYPE_ANSWER_SINGLE_CHOICE)) {

                                toastMessage = "Your answer: " + answerObj.getId();

                            } else if (questionObj.getAnswerType().equalsIgnoreCase(
                                    DataType.TYPE_ANSWER_MULTIPLE_CHOICE)) {

                                toastMessage = "Your first answer: " + answerObj.getId();
                            }

                        }

                        // Stores the list back; on later taps this is the same list object that
                        // was just modified.
                        currentAnswer.put(nameQuestion, putAnswer);


                        // Clearing all rows first leaves at most one highlighted row for single
                        // choice; multiple choice keeps earlier highlights.
                        if (questionObj.getAnswerType().equalsIgnoreCase(
                                DataType.TYPE_ANSWER_SINGLE_CHOICE)) {
                            for (View v : answerViewColl) {
                                v.setBackgroundResource(android.R.color.transparent);
                            }
                        }

                        // A cancel makes the tapped row transparent, an accepted pick highlights
                        // it, and a refused pick leaves it unchanged.
                        if (!isCancel) {
                            if (isAllow) {
                                answerContainer.setBackgroundResource(R.drawable.bg_rounded_answer_active);
                            }
                        } else {
                            answerContainer.setBackgroundResource(android.R.color.transparent);
                        }

                        // The message text is only logged; nothing is shown to the user.
                        Log.d(TAG, toastMessage);
                        Log.d(TAG, nameQuestion + " " + answerObj.getId() + " " + answerObj.getNo());
                    }
                }
            });
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        // As with the answer rows, -1 appends the question view after anything already in
        // questionsPanel.
        questionsPanel.addView(vq, ViewGroup.LayoutParams.MATCH_PARENT, params);

    }

    /**
     * Replaces any running countdown with a new Timer that ticks every 1000 ms starting
     * immediately; each tick updates the label, and a final tick below one second shows a timeout
     * dialog and stops the timer. quizDetailsObj must already be set.
     */
    public void startTimer() {

        timerIsStarted = true;
        try {
            // Cancelling under the shared lock ensures that at most one Timer keeps ticking after
            // the restart.
            synchronized (timerSync) {
                if (timeTimer != null) {
                    timeTimer.cancel();
                    timeTimer = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

        timerTx.setText("0:30");
        // The server maximum is in seconds; for example, 45 becomes 45000 ms.
        time = quizDetailsObj.getMaxTimer()*1000;
        // Baseline for the first tick, which runs at once and subtracts almost nothing.
        lastCurrentTime = System.currentTimeMillis();
        timeTimer = new Timer();

        // The task runs on the Timer's own thread, so it only does the arithmetic there and posts
        // the label or dialog work to the main thread.
        timeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                double currentTime = System.currentTimeMillis();
                // Subtracting the measured gap, rather than a fixed 1000 ms, keeps the countdown
                // tied to wall-clock time when ticks run late; for example, a tick 1200 ms after
                // the previous one removes 1200 ms.
                double diff = currentTime - lastCurrentTime;

                // The cast truncates any fraction of a millisecond.
                time = (int) (time - diff);
                lastCurrentTime = currentTime;

                Application.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Formats whole seconds as minutes and zero-padded seconds; for example,
                        // 75400 ms gives 75 s, m = 1, s = 15, "1:15". Anything below 1000 ms
                        // counts as timed out.
                        if (time >= 1000) {
                            int m = (time / 1000) / 60;
                            int s = (time / 1000) - (m * 60);

                            timerTx.setText(String.format("%d:%02d", m, s));
                        } else {
                            DialogMessage dialogMessage = new DialogMessage(1,
                                    getString(R.string.dialog_title_info),
                                    getString(R.string.timeout_question));
                            DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull DialogView dialog) {
                                    finish();
                                }
                            };

                            // Confirming the timeout dialog closes the screen, discarding any
                            // unsubmitted picks.
                            Application.getInstance().showSingleButtonDialog(QuizDetailsActivity.this,
                                    dialogMessage, getString(R.string.dialog_ok_btn), listener);

                            // Cancels the Timer so no further ticks are scheduled after the
                            // timeout.
                            stopTimer();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Resets the label to "0:00" and cancels the countdown if one is running; calling it with no
     * timer is harmless.
     */
    public void stopTimer() {
        timerTx.setText("0:00");
        try {
            synchronized (timerSync) {
                if (timeTimer != null) {
                    timeTimer.cancel();
                    timeTimer = null;
                }
            }
        } catch (Exception e) {
            if (e.getMessage().length() != 0) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * submit answer
     */
    private void submitAnswer(boolean needSession) {
        // Only runs once a question has been rendered. With needSession set and an invalid session
        // it asks for sign-in instead of sending; otherwise it sends the picked ids, or asks the
        // user to pick one when none were chosen.
        if (currentQuestion != null) {

            // The session flag comes from the last loaded page, so it stays unchanged until the
            // page is reloaded; that is why the post-login path passes false.
            if (needSession && !quizDetailsObj.isSessionValid()) {
                final String message = getString(R.string.login_first_to_answer);
                DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull DialogView dialog) {
                        // Uses the no-reload request code, so a successful sign-in resubmits the
                        // current picks instead of reloading the page and losing them.
                        startActivityForResult(SignInActivity.createIntent(QuizDetailsActivity.this, true),
                                OPEN_LOGIN_NO_RELOAD_RESULT);
                        dialog.dismiss();
                    }
                };
                openErrorDialog(message, listener);

            } else {
                Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        try {
                            String status = response.getString("status");
                            // On "ok", the server message is shown and confirming it decides what
                            // happens next; any other status shows an alert with the server's
                            // error message or a default text.
                            if (status.equalsIgnoreCase("ok")) {
                                JSONObject results = response.getJSONObject("results");
                                final String message = results.getString("message");
                                DialogMessage dialogMessage = new DialogMessage(1,
                                        getString(R.string.dialog_title_info), message);

                                DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull DialogView dialog) {
                                        // A single-question quiz closes after confirmation. A
                                        // multi-question quiz loads its next page, or closes when
                                        // there is none; other question types only confirm.
                                        if (quizDetailsObj.getTypeQuestion().equalsIgnoreCase(
                                                DataType.TYPE_QUESTION_SINGLE_QUESTION)) {

                                            finish();

                                        } else if (quizDetailsObj.getTypeQuestion().equalsIgnoreCase(
                                                DataType.TYPE_QUESTION_MULTIPE_QUESTION)) {

                                            if (quizDetailsObj.getNextPage() != null) {

                                                // The current rows are repainted before loadContent
                                                // replaces them with the next page's rows.
                                                for (View v : answerViewColl) {
                                                    v.setBackgroundColor(getResources().getColor(R.color.white_smoke));
                                                }
                                                // Loading the next page resets answerViewColl,
                                                // currentQuestion and currentAnswer through the
                                                // normal render path, and restarts the countdown for
                                                // timed pages.
                                                loadContent(quizDetailsObj.getNextPage());

                                            } else {
                                                finish();
                                            }
                                        }

                                    }
                                };

                                Application.getInstance().showSingleButtonDialog(QuizDetailsActivity.this,
                                        dialogMessage, getString(R.string.dialog_ok_btn), listener);

                            } else {

                                String message = getString(R.string.default_alert);
                                if (response.getJSONObject("error") != null) {
                                    message = response.getJSONObject("error").getString("message");
                                }

                                DialogMessage dialogMessage = new DialogMessage(1,
                                        getString(R.string.dialog_title_alert), message);

                                Application.getInstance().showSingleButtonDialog(QuizDetailsActivity.this,
                                        dialogMessage, getString(R.string.dialog_ok_btn));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The progress dialog is hidden whatever the outcome, including parse
                            // exceptions.
                            Application.getInstance().hideProgressDialog(QuizDetailsActivity.this);
                        }
                    }
                };

                // Network failures on submit are only logged and the progress dialog hidden; the
                // user gets no message and the picks stay in place for another attempt.
                Response.ErrorListener errorResponse = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                        Application.getInstance().hideProgressDialog(QuizDetailsActivity.this);
                    }
                };

                // values().size() counts map keys, so it is zero only until the first tap on any
                // answer of this question.
                if (currentAnswer.values().size() == 0) {
                    DialogMessage dialogMessage = new DialogMessage(1,
                            getString(R.string.dialog_title_info),
                            getString(R.string.select_your_answer));
                    Application.getInstance().showSingleButtonDialog(QuizDetailsActivity.this,
                            dialogMessage, getString(R.string.dialog_ok_btn));

                } else {
                    final String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                            getString(R.string.account_username_prop), "");
                    final String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                            getString(R.string.account_user_id_prop), "");
                    final String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                            getString(R.string.account_session_id_prop), "");

                    // Every picked id from every key is flattened into one JSON array; for
                    // example, picks A1 and A3 send "answer_id": ["A1", "A3"] together with an
                    // empty "answer_text".
                    try {
                        JSONArray answerArrayObj = new JSONArray();
                        for (List<String> answerIds : currentAnswer.values()) {
                            for (String answer : answerIds) {
                                answerArrayObj.put(answer);
                            }
                        }

                        JSONObject params = new JSONObject();
                        params.put("username", username);
                        params.put("user_id", userId);
                        params.put("session_id", sessionId);

                        params.put("answer_id", answerArrayObj);
                        params.put("answer_text", "");

                        Log.d(TAG, "Param: " + answerArrayObj.toString());

                        // Answers are posted to the endpoint carried by the current question, not
                        // to the page endpoint.
                        String url = currentQuestion.getAnswerEndpoint().getUrl();
                        // The progress dialog is shown only once the request is about to be sent,
                        // so a JSON error above leaves no dialog up.
                        Application.getInstance().showProgressDialog(QuizDetailsActivity.this, null);
                        APIManager.getInstance().submitQuiz(TAG, url, new ResponseAPIListener(QuizDetailsActivity.this, response),
                                errorResponse, params);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Fetches the related-content list and renders it when the status is "ok" and parsing yields
     * an object; parse exceptions and network errors are dropped without any message.
     */
    private void setRelatedContent(String urlRelatedContent) {
        Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        JSONObject results = response.getJSONObject("results");
                        RelatedContentObj relatedContentObj = RelatedContentObj.parseFrom(results);

                        if (relatedContentObj != null) {
                            setRelatedContent(relatedContentObj);

                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        Response.ErrorListener errorResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        APIManager.getInstance().relatedContent(TAG, urlRelatedContent,
                new ResponseAPIListener(QuizDetailsActivity.this, response), errorResponse);
    }

    /**
     * Appends related quizzes, votings, files and videos to relatedContentView in that order, all
     * sharing one layout params object, and counts them to decide whether the section is shown.
     */
    private void setRelatedContent(RelatedContentObj relatedContentObj) {

        // set parent layout
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The negative 15 px side margins let each row extend slightly past the panel's edges.
        params.setMargins(-15, 0, -15, 0);

        int counterRelatedContent = 0;

        // add live quiz list
        if (relatedContentObj.getQuizObjList() != null && relatedContentObj.getQuizObjList().size() > 0) {
            for (final QuizObj obj : relatedContentObj.getQuizObjList()) {

                View view = layoutInflater.inflate(R.layout.base_item_default, null);
                View clickableVi = view.findViewById(R.id.clickable_panel);
                TextView titleTx = (TextView) view.findViewById(R.id.title_tx);
                TextView descTx = (TextView) view.findViewById(R.id.desc_tx);
                TextView scheduleTx = (TextView) view.findViewById(R.id.update_tx);
                TextView liveNowTx = (TextView) view.findViewById(R.id.live_now_tx);
                final ImageView photoIv = (ImageView) view.findViewById(R.id.photo_iv);
                ImageView playIv = (ImageView) view.findViewById(R.id.video_play_iv);

                // Opens another instance of this screen for the related quiz; a quiz without an
                // endpoint ignores the tap.
                clickableVi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (obj.getQuestionEndpoint() != null) {
                            startActivity(createIntent(QuizDetailsActivity.this, obj.getQuestionEndpoint(),
                                    obj.getTitle()));
                        }
                    }
                });
                titleTx.setText(obj.getTitle());
                playIv.setVisibility(View.GONE);

                // The live label gets its text only when live; otherwise it is hidden.
                if (obj.isLiveNow()) {
                    liveNowTx.setText(getString(R.string.live_text));
                    liveNowTx.setVisibility(View.VISIBLE);
                } else {
                    liveNowTx.setVisibility(View.GONE);
                }

                // A null schedule hides the label instead of showing empty text.
                if (obj.getSchedule() != null) {
                    scheduleTx.setText(obj.getSchedule());
                    scheduleTx.setVisibility(View.VISIBLE);
                } else {
                    scheduleTx.setVisibility(View.GONE);
                }

                // The description is shown only when it is non-null and non-empty.
                if (obj.getDescription() != null && !obj.getDescription().isEmpty()) {
                    descTx.setText(obj.getDescription());
                    descTx.setVisibility(View.VISIBLE);
                } else {
                    descTx.setVisibility(View.GONE);
                }

                // The large image is loaded into the row's photo view once Glide delivers the
                // bitmap.
                Glide.with(QuizDetailsActivity.this)
                        .load(obj.getImageBigUrl())
                        .asBitmap()
                        .error(R.drawable.placeholder200)
                        .placeholder(R.drawable.placeholder200)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                photoIv.setImageBitmap(bitmap);
                            }
                        });

                counterRelatedContent++;
                relatedContentView.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, params);
            }
        }

        // add voting list
        if (relatedContentObj.getVotingObjList() != null && relatedContentObj.getVotingObjList().size() > 0) {
            // Voting rows use the same layout and rules as quiz rows but open the voting details
            // screen.
            for (final VotingObj obj : relatedContentObj.getVotingObjList()) {

                View view = layoutInflater.inflate(R.layout.base_item_default, null);
                View clickableVi = view.findViewById(R.id.clickable_panel);
                TextView titleTx = (TextView) view.findViewById(R.id.title_tx);
                TextView descTx = (TextView) view.findViewById(R.id.desc_tx);
                TextView scheduleTx = (TextView) view.findViewById(R.id.update_tx);
                TextView liveNowTx = (TextView) view.findViewById(R.id.live_now_tx);
                final ImageView photoIv = (ImageView) view.findViewById(R.id.photo_iv);
                ImageView playIv = (ImageView) view.findViewById(R.id.video_play_iv);

                clickableVi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (obj.getQuestionEndpoint() != null) {
                            startActivity(VotingDetailsActivity.createIntent(QuizDetailsActivity.this, obj.getQuestionEndpoint(),
                                    obj.getTitle()));
                        }
                    }
                });
                titleTx.setText(obj.getTitle());
                playIv.setVisibility(View.GONE);

                if (obj.isLiveNow()) {
                    liveNowTx.setText(getString(R.string.live_text));
                    liveNowTx.setVisibility(View.VISIBLE);
                } else {
                    liveNowTx.setVisibility(View.GONE);
                }

                if (obj.getSchedule() != null) {
                    scheduleTx.setText(obj.getSchedule());
                    scheduleTx.setVisibility(View.VISIBLE);
                } else {
                    scheduleTx.setVisibility(View.GONE);
                }

                if (obj.getDescription() != null && !obj.getDescription().isEmpty()) {
                    descTx.setText(obj.getDescription());
                    descTx.setVisibility(View.VISIBLE);
                } else {
                    descTx.setVisibility(View.GONE);
                }

                Glide.with(QuizDetailsActivity.this)
                        .load(obj.getImageBigUrl())
                        .asBitmap()
                        .error(R.drawable.placeholder200)
                        .placeholder(R.drawable.placeholder200)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                photoIv.setImageBitmap(bitmap);
                            }
                        });

                counterRelatedContent++;
                relatedContentView.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, params);
            }
        }

        // add files list
        if (relatedContentObj.getFileObjList() != null && relatedContentObj.getFileObjList().size() > 0) {
            // File rows open the upload screen with the whole FileObj, with no endpoint check
            // before starting it.
            for (final FileObj obj : relatedContentObj.getFileObjList()) {

                View view = layoutInflater.inflate(R.layout.base_item_default, null);
                View clickableVi = view.findViewById(R.id.clickable_panel);
                TextView titleTx = (TextView) view.findViewById(R.id.title_tx);
                TextView descTx = (TextView) view.findViewById(R.id.desc_tx);
                TextView scheduleTx = (TextView) view.findViewById(R.id.update_tx);
                TextView liveNowTx = (TextView) view.findViewById(R.id.live_now_tx);
                final ImageView photoIv = (ImageView) view.findViewById(R.id.photo_iv);
                ImageView playIv = (ImageView) view.findViewById(R.id.video_play_iv);

                clickableVi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(VideoUpload.createIntent(QuizDetailsActivity.this, obj));
                    }
                });
                titleTx.setText(obj.getTitle());
                playIv.setVisibility(View.GONE);

                if (obj.isLiveNow()) {
                    liveNowTx.setText(getString(R.string.live_text));
                    liveNowTx.setVisibility(View.VISIBLE);
                } else {
                    liveNowTx.setVisibility(View.GONE);
                }

                if (obj.getSchedule() != null) {
                    scheduleTx.setText(obj.getSchedule());
                    scheduleTx.setVisibility(View.VISIBLE);
                } else {
                    scheduleTx.setVisibility(View.GONE);
                }

                if (obj.getDescription() != null && !obj.getDescription().isEmpty()) {
                    // Long descriptions are cut by Util.limitNWords to at most 10 words before
                    // display.
                    String shortDesc = Util.limitNWords(obj.getDescription(), 10);
                    descTx.setText(shortDesc);
                    descTx.setVisibility(View.VISIBLE);
                } else {
                    descTx.setVisibility(View.GONE);
                }

                Glide.with(QuizDetailsActivity.this)
                        .load(obj.getImageBigUrl())
                        .asBitmap()
                        .error(R.drawable.placeholder200)
                        .placeholder(R.drawable.placeholder200)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                photoIv.setImageBitmap(bitmap);
                            }
                        });

                counterRelatedContent++;
                relatedContentView.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, params);
            }
        }

        // add videos list
        if (relatedContentObj.getVideoObjList() != null && relatedContentObj.getVideoObjList().size() > 0) {
            // Video rows use a dedicated thumbnail layout with owner, view count, duration and
            // likes.
            for (final VideoObj obj : relatedContentObj.getVideoObjList()) {

                View view = layoutInflater.inflate(R.layout.base_video_thumb_side, null);
                View clickableVi = view.findViewById(R.id.clickable_panel);
                TextView titleTx = (TextView) view.findViewById(R.id.title_tx);
                TextView descTx = (TextView) view.findViewById(R.id.desc_tx);
                TextView channelTx = (TextView) view.findViewById(R.id.channel_tx);
                TextView totalViewTx = (TextView) view.findViewById(R.id.views_total_tx);
                TextView scheduleTx = (TextView) view.findViewById(R.id.update_tx);
                View liveNowPanel = view.findViewById(R.id.live_now_panel);
                TextView liveNowTx = (TextView) view.findViewById(R.id.live_now_tx);
                final ImageView photoIv = (ImageView) view.findViewById(R.id.photo_iv);
                ImageView playIv = (ImageView) view.findViewById(R.id.video_play_iv);
                View likesVi = view.findViewById(R.id.panel_likes);
                TextView durationTx = (TextView) view.findViewById(R.id.duration_tx);
                View totalPanel = view.findViewById(R.id.total_panel);

                clickableVi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Streaming items open the VOD details screen and category items open the
                        // VOD list; any other type ignores the tap.
                        if (obj.getTypeItem() == TypeContent.video_streaming) {

                            Intent intent = VODDetailsActivity.createIntent(QuizDetailsActivity.this, obj);
                            startActivity(intent);

                        } else if (obj.getTypeItem() == TypeContent.video_category) {

                            Intent intent = VODActivity.createIntent(QuizDetailsActivity.this, obj);
                            startActivity(intent);
                        }
                    }
                });
                titleTx.setText(obj.getTitle());
                playIv.setVisibility(View.GONE);
                likesVi.setVisibility(View.VISIBLE);
                totalViewTx.setVisibility(View.VISIBLE);

                // A "live" video (any case) shows the live panel and hides the duration and
                // totals; every other type does the reverse.
                if (obj.getVideoType().equalsIgnoreCase("live")) {
                    liveNowPanel.setVisibility(View.VISIBLE);
                    liveNowTx.setVisibility(View.VISIBLE);
                    durationTx.setVisibility(View.GONE);
                    totalPanel.setVisibility(View.GONE);
                } else {
                    liveNowPanel.setVisibility(View.GONE);
                    liveNowTx.setVisibility(View.GONE);
                    durationTx.setVisibility(View.VISIBLE);
                    totalPanel.setVisibility(View.VISIBLE);
                }

                if (obj.getOwnerName() != null) {
                    channelTx.setVisibility(View.VISIBLE);
                    channelTx.setText(obj.getOwnerName());
                } else {
                    channelTx.setVisibility(View.GONE);
                }

                // The creation time is in seconds and is multiplied by 1000L into long
                // milliseconds for Date; for example, 1000000000 s becomes 1000000000000 ms. Zero
                // hides the label.
                if (obj.getCreatedTimeUtc() != 0) {
                    String when = Util.getFormatTime(new Date(obj.getCreatedTimeUtc() * 1000L));
                    scheduleTx.setText(when);
                    scheduleTx.setVisibility(View.VISIBLE);
                } else {
                    scheduleTx.setVisibility(View.GONE);
                }

                if (obj.getDesc() != null && !obj.getDesc().isEmpty()) {
                    String shortDesc = Util.limitNWords(obj.getDesc(), 10);
                    descTx.setText(shortDesc);
                    descTx.setVisibility(View.VISIBLE);
                } else {
                    descTx.setVisibility(View.GONE);
                }

                // Duration text comes from Util.getDurationFormat using the item's length in
                // seconds.
                String duration = Util.getDurationFormat(obj.getDurationSeconds());
                durationTx.setText(duration);
                // For example, a total of 1200 gives "1200 views".
                totalViewTx.setText(obj.getTotalView() + " views");

                Glide.with(QuizDetailsActivity.this)
                        .load(obj.getImageLarge())
                        .asBitmap()
                        .error(R.drawable.placeholder200)
                        .placeholder(R.drawable.placeholder200)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                photoIv.setImageBitmap(bitmap);
                            }
                        });

                counterRelatedContent++;
                relatedContentView.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, params);

            }

        }

        // The section is shown, with its title underlined, only when at least one row was added;
        // an empty response hides it.
        if (counterRelatedContent > 0) {
            TextView relatedTx = (TextView)findViewById(R.id.related_title_tx);
            relatedTx.setPaintFlags(relatedTx.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            relatedContainerView.setVisibility(View.VISIBLE);
        } else {
            relatedContainerView.setVisibility(View.GONE);
        }

    }

    /**
     * Shows an alert dialog; without a listener, confirming it closes the screen.
     */
    private void openErrorDialog(String message, @Nullable DialogView.SingleButtonCallback listener) {

        // Both callers in this class pass their own listener, so this close-on-confirm fallback is
        // used only for a null listener.
        if (listener == null) {
            listener = new DialogView.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull DialogView dialog) {
                    finish();
                }
            };
        }
        DialogMessage dialogMessage = new DialogMessage(1,
                getString(R.string.dialog_title_alert), message);
        Application.getInstance().showSingleButtonDialog(QuizDetailsActivity.this, dialogMessage,
                getString(R.string.dialog_ok_btn), listener);
    }

}
