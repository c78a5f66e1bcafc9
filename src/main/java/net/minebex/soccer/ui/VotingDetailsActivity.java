/*
 * Shows one page of a voting or poll and sends the user's choices back to the server. loadContent
 * fetches the page from an endpoint and parses it into votingDetailsObj. showVotingContent then
 * starts the optional InMobi interstitial, the countdown and the related-content request, and
 * calls showQuestionContent once per question to inflate question and answer rows. Tapping an
 * answer row records its id in the shared currentAnswer map. submitAnswer posts those ids to the
 * answer endpoint of currentQuestion; for multi-question votings a successful answer loads the
 * next page through loadContent again. Sign-in results come back through onActivityResult, and
 * error dialogs go through openErrorDialog.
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
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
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
import net.minebex.soccer.ui.content.QuizObj;
import net.minebex.soccer.ui.content.RelatedContentObj;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.ui.content.VotingDetailsObj;
import net.minebex.soccer.ui.content.VotingObj;
import net.minebex.soccer.ui.helper.DataType;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.ui.widget.PackageBarView;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

public class VotingDetailsActivity extends ManagedActivity implements View.OnClickListener {
    /**
     * Log tag, also passed as the request tag to APIManager for every request started here.
     */
    private static String TAG = VotingDetailsActivity.class.getSimpleName();

    /**
     * Extra key for a Serializable EndpointAPI. onCreate reads it back as the first page to load.
     */
    public static String QUESTION_URL_EXTRA = "voting.extra";
    public static String TITLE_EXTRA = "title.extra";
    /**
     * Optional schedule text. createIntent never sets it, so it is shown only when a caller adds
     * it to the intent itself.
     */
    public static String SCHEDULE_EXTRA = "schedule.extra";

    /**
     * Request code for sign-in after the server rejects a page load. A successful sign-in reloads
     * the first page, and cancelling logs out and closes this screen.
     */
    private final int OPEN_LOGIN_RESULT = 100;
    /**
     * Request code for sign-in started from submitAnswer. A successful sign-in resubmits the
     * current selection without reloading the page.
     */
    private final int OPEN_LOGIN_NO_RELOAD_RESULT = 101;

    /**
     * Header, timer and statistics views. answerTypeTx and participantsNumberTx are single views,
     * so when a page has several questions they end up showing the values of the last question
     * rendered.
     */
    private TextView titleTx, scheduleTx, answerTypeTx, liveNowTx, countQuestionTx, participantsNumberTx, timerTx;

    private int countQuestion;
    private LayoutInflater layoutInflater;
    /**
     * Parsed server response for the current page. The menu, submit and timer code read it, so it
     * must be set by loadContent before those paths run.
     */
    private VotingDetailsObj votingDetailsObj;
    /**
     * Last question passed to showQuestionContent. submitAnswer sends the answers to this
     * question's answer endpoint, and showResultChart reads its statistics URL.
     */
    private QuestionObj currentQuestion;
    /**
     * Endpoint taken from the starting intent. Retry and a successful OPEN_LOGIN_RESULT sign-in
     * always reload this one, even after the screen has moved on to a later page.
     */
    private EndpointAPI firstQuestion, nextQuestion;
    private Button showResultBtn, answerBtn;
    private ImageView chartIv;
    private ViewGroup questionsPanel, timerPanel;
    private ErrorView errorView;
    private Toolbar toolbar;
    private boolean timerIsStarted;
    /**
     * Answer container views of every question on the current page. loadContent recreates it
     * before rendering, and submitAnswer repaints them before moving to the next page.
     */
    private List<View> answerViewColl;
    /**
     * Selected answer ids keyed by question title. showQuestionContent replaces it for each
     * question, and the click listeners read the field at tap time. As a result, every question on
     * a page records into the map created by the last question rendered.
     */
    private Map<String, List<String>> currentAnswer;
    /**
     * Page number reported by the server, shown in countQuestionTx.
     */
    private int page = 1;
    private Timer timeTimer;
    /**
     * Lock object for cancelling and clearing timeTimer in startTimer and stopTimer.
     */
    private final Integer timerSync = 1;
    /**
     * Remaining countdown in milliseconds. startTimer overwrites it from the voting's maximum
     * time, and each timer tick decreases it.
     */
    private int time = 30 * 1000;
    /**
     * Wall-clock time of the previous tick in milliseconds, so each tick subtracts the real
     * elapsed time rather than assuming exactly 1000 ms.
     */
    private double lastCurrentTime;

    /**
     * Share item. It is found in onCreateOptionsMenu and shown or hidden by loadContent depending
     * on whether the page has a share URL.
     */
    private MenuItem shareMenu;

    /**
     * Builds the launch intent. A null title is stored as an empty string, so onCreate always sets
     * non-null text on titleTx.
     */
    public static Intent createIntent(Context context, EndpointAPI url, String title) {
        Intent intent = new Intent(context, VotingDetailsActivity.class);
        intent.putExtra(QUESTION_URL_EXTRA, url);
        intent.putExtra(TITLE_EXTRA, title == null ? "" : title);
        return intent;
    }

    /**
     * Binds views and sets up the toolbar, then starts loading the endpoint passed in the intent.
     * The title and schedule from the intent are shown until the server response replaces them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voting_details);

        titleTx = (TextView) findViewById(R.id.title_tx);
        scheduleTx = (TextView) findViewById(R.id.update_tx);
        liveNowTx = (TextView) findViewById(R.id.live_now_tx);
        countQuestionTx = (TextView) findViewById(R.id.count_question_tx);
        questionsPanel = (ViewGroup) findViewById(R.id.questions_panel);

        answerTypeTx = (TextView) findViewById(R.id.answer_type_tx);
        participantsNumberTx = (TextView) findViewById(R.id.participants_tx);
        timerTx = (TextView) findViewById(R.id.timer_tx);
        timerPanel = (ViewGroup) findViewById(R.id.timer_panel);
        showResultBtn = (Button) findViewById(R.id.show_result_btn);
        chartIv = (ImageView) findViewById(R.id.chart_iv);
        errorView = (ErrorView) findViewById(R.id.error_view);
        answerBtn = (Button) findViewById(R.id.answer_btn);

        relatedContainerView = findViewById(R.id.related_container_panel);
        relatedContentView = (LinearLayout) findViewById(R.id.related_content_panel);

        //setup toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // The inflater comes from the application context, and every question, answer and
        // related-content row is inflated from it with a null parent.
        layoutInflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        showResultBtn.setOnClickListener(this);
        //from now on the first question is taken from the sending intent
        firstQuestion = (EndpointAPI) getIntent().getSerializableExtra(QUESTION_URL_EXTRA);
        titleTx.setText(getIntent().getStringExtra(TITLE_EXTRA));
        // Replaces the layout's schedule text only when the extra is present.
        if(getIntent().getStringExtra(SCHEDULE_EXTRA) != null){
            scheduleTx.setText(getIntent().getStringExtra(SCHEDULE_EXTRA));
        }
        // The request runs asynchronously, so the click listeners set up below are in place before
        // any response can render answer rows.
        loadContent(firstQuestion);

        answerBtn.setOnClickListener(this);
        // The error view is shown only by loadContent's network error listener. Retry loads the
        // intent's endpoint again.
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
     * Cancels the countdown so no further ticks update views or open the timeout dialog once the
     * screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    /**
     * Closes the screen directly, without any back-stack handling in the base class.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Uses the shared options menu, reusing its text item as a share button with a share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu_screen, menu);
        shareMenu = menu.findItem(R.id.menu_text);
        shareMenu.setIcon(R.drawable.ic_share_menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_text:
                // Shares the title and share URL of the loaded page and records a share event with
                // the "voting" label. loadContent makes this item visible only when the share URL
                // is non-null.
                Application.getInstance().shareIntent(votingDetailsObj.getTitle(),
                        votingDetailsObj.getShareUrl());
                AnalitycsManager.getInstance().hit(AnalitycsManager.EVENT_CATEGORY,
                        AnalitycsManager.EVENT_SHARE_ACTION, "voting", -1);
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    /**
     * Routes the two buttons registered in onCreate. The answer button always checks the session
     * first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.answer_btn:
                submitAnswer(true);
                break;
            case R.id.show_result_btn:
                showResultChart();
                break;
        }

    }

    /**
     * Handles the two sign-in request codes. Result codes other than OK or CANCELED are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OPEN_LOGIN_RESULT) {
            if (resultCode == RESULT_OK) {
                // After signing in, the first page is fetched again so the server response
                // reflects the new session.
                loadContent(firstQuestion);
            }
            if (resultCode == RESULT_CANCELED) {
                // A cancelled sign-in after a rejected load clears the local session and closes
                // the screen, since no page could be shown.
                Application.getInstance().forceLocalLogout();
                finish();

            }
        }
        if (requestCode == OPEN_LOGIN_NO_RELOAD_RESULT) {
            if (resultCode == RESULT_OK) {
                // Passes false so the session check is skipped. votingDetailsObj still holds the
                // pre-login page, whose session flag would otherwise ask for sign-in again.
                submitAnswer(false);
            }
            if (resultCode == RESULT_CANCELED) {
                // Here the screen stays open after a local logout, keeping the page and the user's
                // selections.
                Application.getInstance().forceLocalLogout();
            }
        }
    }

    /**
     * Requests a voting page with the stored username, user id and session id as body parameters,
     * which default to empty strings. It shows a progress dialog while waiting. On success the
     * page is parsed and rendered, on a server "error" status a dialog is shown, and on a network
     * failure the ErrorView is shown with a message.
     */
    private void loadContent(EndpointAPI endpointAPI) {
        // Every exception thrown while parsing or rendering is caught below, so a malformed
        // response leaves the old views in place. The finally block still hides the progress
        // dialog and the error view.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());
                try {
                    String status = jsonObject.getString("status");
                    if(status.equalsIgnoreCase("ok")){
                        final JSONObject results = jsonObject.getJSONObject("results");
                        // Page state is reset before showVotingContent runs, because
                        // showQuestionContent appends to answerViewColl and the counter text reads
                        // page.
                        votingDetailsObj = VotingDetailsObj.parseFrom(results);
                        countQuestion = votingDetailsObj.getQuestionObjs().size();
                        answerViewColl = new ArrayList<>();
                        page = votingDetailsObj.getPage();

                        // Rendering must come after answerViewColl is recreated, or the answer
                        // containers would be added to the previous page's list.
                        showVotingContent();

                        // shareMenu is looked up in onCreateOptionsMenu, so this depends on the
                        // menu having been created before the response arrives.
                        if(votingDetailsObj.getShareUrl() != null) {
                            shareMenu.setVisible(true);
                        }else{
                            shareMenu.setVisible(false);
                        }

                    }else if(status.equalsIgnoreCase("error")){
                        // Server-reported failure. The dialog's callback decides what happens next
                        // based on the error code.
                        final JSONObject error = jsonObject.getJSONObject("error");
                        String message = error.getString("message");
                        DialogView.SingleButtonCallback buttonCallback = new DialogView.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull DialogView dialog) {
                                try {
                                    dialog.dismiss();
                                    // Code 2002 opens sign-in with OPEN_LOGIN_RESULT, and code
                                    // 2004 closes the screen. Any other code only dismisses the
                                    // dialog, because a non-null callback replaces
                                    // openErrorDialog's default finish.
                                    if(error.getInt("code") == 2002) {
                                        startActivityForResult(SignInActivity.createIntent(VotingDetailsActivity.this, true),
                                                OPEN_LOGIN_RESULT);
                                    } else if(error.getInt("code") == 2004){
                                        finish();
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        };
                        // A status other than "ok" or "error" falls through to the finally block
                        // without any message.
                        openErrorDialog(message, buttonCallback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Application.getInstance().hideProgressDialog(VotingDetailsActivity.this);
                    errorView.setVisibility(View.GONE);
                }
            }
        };
        // Network-level failure. It hides the progress dialog and shows the retry view with a
        // message chosen by error class.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, volleyError.toString());
                Application.getInstance().hideProgressDialog(VotingDetailsActivity.this);
                // Timeout errors use the timeout string, connection and network errors use the
                // no-connection string, and any other error uses its own message. Only when that
                // message is null does the fixed "Unknown Error!" text remain.
                String errorMsg = "Unknown Error!";
                if (volleyError instanceof TimeoutError) {
                    errorMsg = Application.getInstance().getString(R.string.error_timeout);
                } else if (volleyError instanceof NoConnectionError ||
                        volleyError instanceof NetworkError) {
                    errorMsg = Application.getInstance().getString(R.string.no_internet_connection);
                } else if(volleyError.getMessage() != null){
                    errorMsg = volleyError.getMessage();
                }
                errorView.setErrorSubtitle(errorMsg);
                errorView.setVisibility(View.VISIBLE);
            }
        };
        String url = endpointAPI.getUrl();
        // Session values are read from the global property table. Missing values are sent as empty
        // strings rather than left out.
        String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_username_prop), "");
        String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_user_id_prop), "");
        String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_session_id_prop), "");
        // ImmutableMap keeps the three keys in insertion order, and the built map cannot be
        // changed afterwards.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                .put("username", username)
                .put("user_id", userId)
                .put("session_id", sessionId);
        Map<String, String> paramBody = builder.build();
        Application.getInstance().showProgressDialog(VotingDetailsActivity.this, null);
        // The ad flag is appended only when the URL does not already carry it. A URL without query
        // parameters gets "?adsinterstitial=1", and one with any parameter gets
        // "&adsinterstitial=1".
        Uri uri = Uri.parse(url);
        if(uri.getQueryParameter("adsinterstitial") == null){//Ads Interstitial
            url += (uri.getQueryParameterNames().size() == 0 ? "?" : "&") + "adsinterstitial=1";
        }
        // ResponseAPIListener wraps the success listener together with this activity before the
        // request is handed to APIManager.
        APIManager.getInstance().detailVoting(TAG, url,
                new ResponseAPIListener(this, responseListener), errorListener, paramBody);
    }

    /**
     * Renders the whole page from votingDetailsObj, doing nothing while it is null. In order, it
     * clears the old views, starts the optional InMobi interstitial, sets header and live state,
     * starts or stops the countdown, then adds each question and requests related content.
     */
    private void showVotingContent(){
        if (votingDetailsObj != null) {
            // Both panels are emptied first, so loading the next page replaces the content rather
            // than appending to it.
            questionsPanel.removeAllViews();
            relatedContentView.removeAllViews();
            // The interstitial is set up only when the primary ad partner's name is "inmobi" (case
            // ignored). Other partner names are ignored.
            if (votingDetailsObj.getAdPartnerPrimaryObj() != null) {
                AdPartnerObj.AdPartner adInterstitial = votingDetailsObj.getAdPartnerPrimaryObj().getPrimaryAd();
                //inmobi
                if (adInterstitial.getPartnerName().equalsIgnoreCase("inmobi")) {
                    // The placement id must parse as a long. Otherwise NumberFormatException
                    // leaves this method, and loadContent's catch stops the rest of the page from
                    // rendering.
                    long adId = Long.parseLong(adInterstitial.getPlacementId());
                    final InMobiInterstitial inMobiInterstitial = new InMobiInterstitial(this, adId,
                            new InMobiInterstitial.InterstitialAdListener2() {
                                @Override
                                public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial,
                                                           InMobiAdRequestStatus inMobiAdRequestStatus) {
                                    Log.d(TAG, "[inmobi interstitial] Unable to load interstitial ad " +
                                            "(error message: "+ inMobiAdRequestStatus.getMessage());
                                }

                                @Override
                                public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
                                    Log.d(TAG, "[inmobi interstitial] onAdReceived");
                                }

                                @Override
                                public void onAdLoadSucceeded(final InMobiInterstitial inMobiInterstitial) {
                                    Log.d(TAG, "[inmobi interstitial] onAdLoadSuccessful");
                                    // A loaded ad is shown only if it reports ready. Display is
                                    // delayed by a 5000 ms CountDownTimer whose ticks do nothing,
                                    // and any exception from show() is only printed.
                                    if (inMobiInterstitial.isReady()) {
                                        Log.d(TAG, "[inmobi interstitial] onAdLoadSuccessful " +
                                                "inMobiInterstitial is ready");
                                        new CountDownTimer(5000, 1000) {

                                            public void onTick(long millisUntilFinished) {}

                                            public void onFinish() {
                                                try {
                                                    inMobiInterstitial.show();
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        }.start();
                                    }else{
                                        Log.d(TAG, "[inmobi interstitial] onAdLoadSuccessful inMobiInterstitial not ready");
                                    }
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
                                    Log.d(TAG, "[inmobi interstitial] onUserWillLeaveApplication " +
                                            inMobiInterstitial);
                                }
                            });
                    Log.d(TAG, "[inmobi interstitial] load placement id - " + adId);
                    // Loading is asynchronous. The listener above receives the result, and the
                    // code below renders the page without waiting for the ad.
                    inMobiInterstitial.load();
                }
            }

            titleTx.setText(votingDetailsObj.getTitle());
            scheduleTx.setText(votingDetailsObj.getSchedule());

            //is on live.
            if (votingDetailsObj.isOnLive()) {
                liveNowTx.setVisibility(View.VISIBLE);
                // When the voting is live, the answer button is visible if the user may submit.
                // The reason-code check decides between showing a reason dialog and forcing a
                // logout.
                if (votingDetailsObj.isAllowedSubmitAnswer()) {
                    answerBtn.setVisibility(View.VISIBLE);
                } else if (votingDetailsObj.getReasonCode() != 1107) {
                    // When submitting is not allowed for any reason code other than 1107, the
                    // answer button is hidden and the server's reason text is shown in an alert.
                    answerBtn.setVisibility(View.GONE);
                    String message = votingDetailsObj.getReasonNotAllowed();
                    DialogMessage dialogMessage = new DialogMessage(1,
                            Application.getInstance().getString(R.string.dialog_title_alert), message);
                    Application.getInstance().showSingleButtonDialog(VotingDetailsActivity.this, dialogMessage, getString(R.string.dialog_ok_btn));
                } else {
                    // Reason code 1107 keeps the button visible and forces a local logout through
                    // Application, with no reason dialog.
                    answerBtn.setVisibility(View.VISIBLE);
                    Application.getInstance().forceLocalLogout(VotingDetailsActivity.this);
                }

            } else {
                // Outside the live window both the live badge and the answer button are hidden, so
                // nothing can be submitted.
                answerBtn.setVisibility(View.GONE);
                liveNowTx.setVisibility(View.GONE);
            }

            // The countdown only runs when the voting asks for it. Otherwise the panel stays
            // hidden and a countdown left from an earlier page is stopped.
            if (votingDetailsObj.isUseTimer()) {
                timerPanel.setVisibility(View.VISIBLE);
                startTimer();
            } else {
                timerPanel.setVisibility(View.GONE);
                stopTimer();
            }

            // Shows the server page number, not the question count. Page 2 reads "2 Question".
            countQuestionTx.setText(String.valueOf(page) + " Question");
            showResultBtn.setVisibility(View.VISIBLE);
            // Each question is appended before its separator, and the separator is added only for
            // index 1 onward. Three questions therefore give: question 0, question 1, separator,
            // question 2, separator.
            for (int i = 0; i < votingDetailsObj.getQuestionObjs().size(); i++) {
                showQuestionContent(i);
                if(i > 0) {
                    View separator = layoutInflater.inflate(R.layout.question_separator, null);
                    questionsPanel.addView(separator);
                }
            }
            // Related content is requested on every render, and its rows are appended to
            // relatedContentView, which was cleared above.
            if (votingDetailsObj.getRelatedContentUrl() != null) {
                setRelatedContent(votingDetailsObj.getRelatedContentUrl());
            }
        }

    }

    /**
     * Index-based overload used by showVotingContent. It does nothing while no page is loaded.
     */
    private void showQuestionContent(int index) {
        if (votingDetailsObj != null) {
            this.showQuestionContent(votingDetailsObj.getQuestionObjs().get(index));
        }
    }

    /**
     * Inflates one question card with its text and image parts and one row per answer, adds up the
     * vote counts, and appends the card to questionsPanel. The method also sets currentQuestion
     * and replaces currentAnswer, so the last question rendered on a page decides both.
     */
    private void showQuestionContent(final QuestionObj questionObj) {
        currentQuestion = questionObj;
        currentAnswer =  new HashMap<>();
        final String nameQuestion = questionObj.getTitle();
        // The sign-in state is read once when the question is rendered and captured by the answer
        // listeners. A sign-in completed later is not seen by taps on these rows.
        final String signinState = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_state_prop),
                PropertyTable.SIGNIN_NOT_YET_STATE);
        // Only single and multiple choice set the label. A multiple-choice question with a maximum
        // of 3 shows "Multiple 3 Choice", and any other type leaves the previous text.
        if (questionObj.getAnswerType().equalsIgnoreCase(DataType.TYPE_ANSWER_SINGLE_CHOICE)) {
            answerTypeTx.setText("Single Choice");
        } else if (questionObj.getAnswerType().equalsIgnoreCase(DataType.TYPE_ANSWER_MULTIPLE_CHOICE)) {
            answerTypeTx.setText("Multiple " + questionObj.getMaxMultipleChoice() + " Choice");
        }

        //question
        List<QuestionPart> questionParts = questionObj.getQuestionParts();
        // A question card has its own inner questions_panel and answers_panel. The outer
        // questionsPanel field is the list that holds the cards.
        View questionItem = layoutInflater.inflate(R.layout.question_item, null);
        final ViewGroup questionPanel = (ViewGroup) questionItem.findViewById(R.id.questions_panel);
        ViewGroup answerPanel = (ViewGroup) questionItem.findViewById(R.id.answers_panel);
        for (final QuestionPart questionPart : questionParts) {
            // Parts are added in the order the server sends them. Image parts load through Glide
            // with a placeholder and error drawable, text parts get a TextView, and any other part
            // type is skipped.
            if (questionPart.getType().equalsIgnoreCase(DataType.DATA_TYPE_IMAGE)) {
                View questionImage = layoutInflater.inflate(R.layout.question_image, null);
                final ImageView descIv = (ImageView) questionImage.findViewById(R.id.desc_iv);
                Glide.with(this).load(questionPart.getValue()).asBitmap()
                        .error(R.drawable.placeholder900)
                        .placeholder(R.drawable.placeholder900).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        descIv.setImageBitmap(bitmap);
                    }
                });
                questionPanel.addView(questionImage);
            } else if (questionPart.getType().equalsIgnoreCase(DataType.DATA_TYPE_TEXT)) {
                View questionText = layoutInflater.inflate(R.layout.question_text, null);
                TextView descTx = (TextView) questionText.findViewById(R.id.desc_tx);
                descTx.setText(questionPart.getValue());
                questionPanel.addView(questionText);
            }
        }

        // Sum of the vote counters of answers that carry statistics. For example, counters 12 and
        // 8 show "20 Participants".
        int numberOfParticipants = 0;
        // Answer containers of this question only, used to clear the highlight of the other
        // answers when a single-choice answer is tapped.
        final List<View> questionAnswerViews = new ArrayList<>();
        //answer lists
        for (final AnswerObj answerObj : questionObj.getAnswerObjs()) {
            View answerItem = layoutInflater.inflate(R.layout.answer_item, null);
            final View answerContainer = answerItem.findViewById(R.id.answer_container);

            ViewGroup answerGroup = (ViewGroup) answerItem.findViewById(R.id.answer_group);
            TextView answerNoTx = (TextView) answerItem.findViewById(R.id.answer_no_tx);
            // An empty answer number hides the number view, so unnumbered answers take no space
            // for it.
            if (!answerObj.getNo().isEmpty()) {
                answerNoTx.setText(answerObj.getNo());
            } else {
                answerNoTx.setVisibility(View.GONE);
            }

            View answerVoting = layoutInflater.inflate(R.layout.answer_voting, null);
            TextView answerTx = (TextView) answerVoting.findViewById(R.id.answer_tx);
            final ImageView answerIv = (ImageView) answerVoting.findViewById(R.id.answer_iv);
            PackageBarView answerPb = (PackageBarView) answerVoting.findViewById(R.id.stat_bar);

            // Each answer row has one text view and one image view. With several parts of the same
            // type, the later part overwrites the earlier one.
            for (AnswerPart answerPart : answerObj.getAnswerParts()) {
                if (answerPart.getType().equalsIgnoreCase(DataType.DATA_TYPE_TEXT)) {
                    answerTx.setText(answerPart.getValue());
                    answerTx.setVisibility(View.VISIBLE);
                    // A row with only a text part aligns it left, since no image sits beside it.
                    if (answerObj.getAnswerParts().size() == 1) {
                        answerTx.setGravity(Gravity.LEFT);
                    }
                } else if (answerPart.getType().equalsIgnoreCase(DataType.DATA_TYPE_IMAGE) ){
                    // SimpleTarget(300, 300) asks Glide for a 300 by 300 bitmap. The image view is
                    // made visible at once, so the placeholder shows while loading.
                    Glide.with(this).load(answerPart.getValue())
                            .asBitmap()
                            .error(R.drawable.placeholder200)
                            .placeholder(R.drawable.placeholder200)
                            .into(new SimpleTarget<Bitmap>(300, 300) {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                    answerIv.setImageBitmap(resource);
                                }
                            });
                    answerIv.setVisibility(View.VISIBLE);
                }
            }

            // A percentage of -1 marks an answer without statistics. Its bar is hidden and its
            // votes are not counted toward the participants total.
            if (answerObj.getPercentage() != -1) {
                numberOfParticipants += answerObj.getCounterVote();
                answerPb.setPBColor(getResources().getColor(R.color.background_slide_bar_active));
                answerPb.setPBProgress(answerObj.getPercentage());
                answerPb.setStartText("");
                answerPb.setEndText(String.valueOf(answerObj.getCounterVote()));
                answerPb.setVisibility(View.VISIBLE);
            } else {
                answerPb.setVisibility(View.GONE);
            }
            answerGroup.addView(answerVoting);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels: 10 above and below each answer row.
            params.setMargins(0, 10, 0, 10);
            // Index -1 appends the row at the end of the answers panel.
            answerPanel.addView(answerItem, -1, params);

            // Every answer container of the page is collected here so page changes can reset their
            // backgrounds; single-choice taps reset only this question's answers.
            answerViewColl.add(answerContainer);
            // Only this question's containers, used for the single-choice reset inside the
            // listener below.
            questionAnswerViews.add(answerContainer);
            //Add Answer
            answerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //do not Allowed submit answer.
                    if (signinState.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE) &&
                            !votingDetailsObj.isAllowedSubmitAnswer()) {
                        // A signed-in user whose page forbids submitting cannot change the
                        // selection. Users who are not signed in can still select, and are asked
                        // to sign in at submit time.
                        return;
                    }

                    // Updates the selection for this question, keyed by title. Tapping a selected
                    // answer removes it. In single choice a new answer replaces the old one. In
                    // multiple choice an answer is added only while fewer than the maximum are
                    // selected: with a maximum of 2 and A and B chosen, tapping C changes nothing,
                    // and tapping A again leaves only B.
                    boolean isCancel = false;
                    boolean isAllow = false;
                    String messageToast = "Something wrong with answer type!!";

                    List<String> listAnswer;
                    if (currentAnswer.containsKey(nameQuestion)) {
                        // Questions that share the same title also share this entry.
                        listAnswer = currentAnswer.get(nameQuestion);
                        if (listAnswer.contains(answerObj.getId())) {
                            listAnswer.remove(answerObj.getId());
                            isCancel = true;
                            messageToast = "You cancel the answer: " + answerObj.getId();
                        } else {
                            // Single choice clears the list before adding, so the list never holds
                            // more than one id.
                            if (questionObj.getAnswerType().equalsIgnoreCase(DataType.TYPE_ANSWER_SINGLE_CHOICE)) {
                                // replace the previous selection
                                listAnswer.clear();
                                listAnswer.add(answerObj.getId());
                                isAllow = true;
                                messageToast = "You cancel the previous answer and choose the other one: " + answerObj.getId();
                            } else if (questionObj.getAnswerType().equalsIgnoreCase(DataType.TYPE_ANSWER_MULTIPLE_CHOICE)) {
                                // At the limit the list, the entry and the backgrounds stay as
                                // they are. Only the log message changes.
                                if (listAnswer.size() >= questionObj.getMaxMultipleChoice()) {
                                    //max pilihan telah dilakukan.
                                    messageToast = "Reach max limit for this question";
                                } else {
                                    listAnswer.add(answerObj.getId());
                                    isAllow = true;
                                    messageToast = "You put other answer: " + answerObj.getId();
                                }
                            }
                        }
                    } else {
                        // First tap on this question, so a new list is created with the tapped id.
                        listAnswer = new ArrayList<>();
                        listAnswer.add(answerObj.getId());
                        isAllow = true;

                        if (questionObj.getAnswerType().equalsIgnoreCase(DataType.TYPE_ANSWER_SINGLE_CHOICE)) {
                            messageToast = "Your answer: " + answerObj.getId();
                        } else if (questionObj.getAnswerType().equalsIgnoreCase(DataType.TYPE_ANSWER_MULTIPLE_CHOICE)) {
                            messageToast = "Your first answer: " + answerObj.getId();
                        }
                    }
                    // The entry stays in the map even when cancelling has emptied its list.
                    currentAnswer.put(nameQuestion, listAnswer);
                    // For single choice every answer container of this question is cleared before
                    // the tapped one is highlighted.
                    if (questionObj.getAnswerType().equalsIgnoreCase(DataType.TYPE_ANSWER_SINGLE_CHOICE)) {
                        // Single choice clears all of this question's answer backgrounds first, so
                        // at most one stays highlighted.
                        for (View v : questionAnswerViews) {
                            v.setBackgroundResource(android.R.color.transparent);
                        }
                    }
                    // Highlights the tapped row when an id was added, and clears it on cancel. A
                    // rejected multiple-choice tap leaves it unchanged.
                    if (!isCancel) {
                        if (isAllow) {
                            answerContainer.setBackgroundResource(R.drawable.bg_rounded_answer_active);
                        }
                    } else {
                        answerContainer.setBackgroundResource(android.R.color.transparent);
                    }

                    // The message built above only goes to the log. It is not shown to the user.
                    Log.d(TAG, messageToast);

                    Log.d(TAG, nameQuestion + " " + answerObj.getId() + " " + answerObj.getNo());
                }
            });
        }
        //set number of participants
        participantsNumberTx.setText(String.valueOf(numberOfParticipants) + " Participants");
        // participantsNumberTx is shared by all questions, so after the loop it shows the last
        // question's total.
        participantsNumberTx.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        // Zero margins and index -1 append the finished card below any cards already in the list.
        questionsPanel.addView(questionItem, -1, params);
    }

    /**
     * Restarts the countdown from votingDetailsObj's maximum time in seconds. A java.util.Timer
     * fires every 1000 ms starting at once, and each tick subtracts the real elapsed time and
     * posts the display update. Once less than one second is left, it shows a timeout dialog whose
     * button closes the screen.
     */
    public void startTimer() {
        timerIsStarted = true;
        try {
            // Any earlier Timer is cancelled first, so a page reload does not leave two countdowns
            // running.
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
        // The maximum time is in seconds and the countdown in milliseconds: a maximum of 45 gives
        // 45000, which the first tick shows as "0:45".
        time = votingDetailsObj.getMaxTimer() * 1000;
        lastCurrentTime = System.currentTimeMillis();
        timeTimer = new Timer();
        timeTimer.schedule(new TimerTask() {
            public void run() {
                // Runs on the Timer's background thread. time and lastCurrentTime are updated here
                // and read by the posted Runnable.
                double currentTime = System.currentTimeMillis();
                double diff = currentTime - lastCurrentTime;
                time = (int) (time - diff);
                lastCurrentTime = currentTime;

                Application.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        // Splits the remaining time into minutes and seconds. For 90500 ms,
                        // minutes = 90500 / 1000 / 60 = 1 and seconds = 90 - 60 = 30, shown as
                        // "1:30".
                        if (time >= 1000) {
                            int minutes = time / 1000 / 60;
                            int seconds = (time / 1000) - minutes * 60;
                            timerTx.setText(String.format("%d:%02d", minutes, seconds));
                        } else {
                            // Under 1000 ms the dialog's only button closes the screen, so the
                            // voting ends when time runs out.
                            DialogMessage dialogMessage = new DialogMessage(1,
                                    getString(R.string.dialog_title_info),
                                    getString(R.string.timeout_question));
                            DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull DialogView dialog) {
                                    finish();
                                }
                            };
                            Application.getInstance().showSingleButtonDialog(VotingDetailsActivity.this,
                                    dialogMessage, getString(R.string.dialog_ok_btn), listener);
                            // Cancels the Timer after the dialog is shown, so only one timeout
                            // dialog opens.
                            stopTimer();
                        }

                    }
                });

            }
        }, 0, 1000);
    }


    /**
     * Resets the label to "0:00" and cancels any running countdown. It is safe to call when no
     * timer exists, which is how onDestroy and pages without a timer use it.
     */
    public void stopTimer() {
        timerTx.setText("0:00");
        //cancel timer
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
     * Sends the current selection. With isCheckSession true and a page that reports an invalid
     * session, it asks the user to sign in with OPEN_LOGIN_NO_RELOAD_RESULT and sends nothing. It
     * does nothing before any question has been rendered.
     */
    private void submitAnswer(boolean isCheckSession) {
        if (currentQuestion != null) {
            // The session check uses the flag from the last loaded page, not a new request.
            if (isCheckSession && !votingDetailsObj.isSessionValid()) {
                String message = getString(R.string.login_first_to_answer);
                DialogView.SingleButtonCallback singleButtonCallback = new DialogView.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull DialogView dialog) {
                        // The sign-in screen is started before the dialog is dismissed.
                        // onActivityResult resubmits on success.
                        startActivityForResult(SignInActivity.createIntent(VotingDetailsActivity.this, true),
                                OPEN_LOGIN_NO_RELOAD_RESULT);
                        dialog.dismiss();
                    }
                };
                openErrorDialog(message, singleButtonCallback);
                return;

            }

            // On "ok" the server's message is shown, and its button closes the screen or moves on.
            // Any other status shows the server's error message, or the default alert when there
            // is no error object.
            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Log.d(TAG, jsonObject.toString());
                    try {
                        final String status = jsonObject.getString("status");
                        if (status.equalsIgnoreCase("ok")) {
                            final JSONObject results = jsonObject.getJSONObject("results");
                            String message = results.getString("message");
                            DialogMessage dialogMessage = new DialogMessage(1,
                                    getString(R.string.dialog_title_info), message);
                            DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull DialogView dialog) {
                                    // A single-question voting ends after one answer. A
                                    // multi-question voting loads the next page if there is one,
                                    // and otherwise closes. Any other question type does nothing
                                    // when the button is pressed.
                                    if (votingDetailsObj.getTypeQuestion().equalsIgnoreCase(DataType.TYPE_QUESTION_SINGLE_QUESTION)) {
                                        finish();
                                    } else if (votingDetailsObj.getTypeQuestion().equalsIgnoreCase(DataType.TYPE_QUESTION_MULTIPE_QUESTION)) {
                                        // Answer rows are repainted white smoke before the next
                                        // page loads, since loadContent replaces them only once
                                        // its response arrives.
                                        if (votingDetailsObj.getNextPage() != null) {
                                            for (View v : answerViewColl) {
                                                v.setBackgroundColor(getResources().getColor(R.color.white_smoke));
                                            }
                                            loadContent(votingDetailsObj.getNextPage());
                                        } else {
                                            finish();
                                        }
                                    }
                                }
                            };
                            Application.getInstance().showSingleButtonDialog(
                                    VotingDetailsActivity.this, dialogMessage, getString(R.string.dialog_ok_btn), listener);
                        } else {
                            String message = getString(R.string.default_alert);
                            JSONObject errorObj = jsonObject.optJSONObject("error");
                            if (errorObj != null) {
                                message = errorObj.getString("message");
                            }
                            DialogMessage dialogMessage = new DialogMessage(1,
                                    getString(R.string.dialog_title_alert), message);
                            Application.getInstance().showSingleButtonDialog(
                                    VotingDetailsActivity.this, dialogMessage, getString(R.string.dialog_ok_btn));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        Application.getInstance().hideProgressDialog(VotingDetailsActivity.this);
                    }
                }
            };
            // A failed request only hides the progress dialog and logs. The user gets no message
            // and the selection is kept.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e(TAG, volleyError.toString());
                    Application.getInstance().hideProgressDialog(VotingDetailsActivity.this);
                }
            };

            // Counts question entries, not selected ids. An entry whose list was emptied by
            // cancelling still counts, and the request then goes out with an empty answer_id
            // array.
            if (currentAnswer.values().size() == 0) {
                DialogMessage dialogMessage = new DialogMessage(1,
                        getString(R.string.dialog_title_info),
                        getString(R.string.select_your_answer));
                Application.getInstance().showSingleButtonDialog(this,
                        dialogMessage, getString(R.string.dialog_ok_btn));
            } else {
                // The same stored session values as in loadContent are sent, again defaulting to
                // empty strings.
                String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                        getString(R.string.account_username_prop), "");
                String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                        getString(R.string.account_user_id_prop), "");
                String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                        getString(R.string.account_session_id_prop), "");
                try {
                    //Params body
                    JSONArray answerArrayObj = new JSONArray();
                    // All selected ids from every entry are flattened into one array. HashMap
                    // gives no particular order across questions.
                    for (List<String> answers : currentAnswer.values()) {
                        for (String answer : answers) {
                            answerArrayObj.put(answer);
                        }
                    }
                    // The body is a JSONObject here, unlike the ImmutableMap body used for loading
                    // pages.
                    JSONObject params = new JSONObject();
                    params.put("username", username);
                    params.put("user_id", userId);
                    params.put("session_id", sessionId);
                    params.put("answer_id", answerArrayObj);
                    params.put("answer_text", "");
                    Log.d(TAG, "Answer: " + answerArrayObj.toString());

                    // The answer endpoint of currentQuestion, which is the last question rendered
                    // on the page.
                    String url = currentQuestion.getAnswerEndpoint().getUrl();
                    Application.getInstance().showProgressDialog(this, null);
                    APIManager.getInstance().submitVoting(TAG, url,
                            new ResponseAPIListener(this, responseListener),
                            errorListener, params);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the current question's statistics URL and only logs it. A URL ending in ".png" logs a
     * second line, and nothing is shown on screen.
     */
    private void showResultChart() {
        if (currentQuestion != null) {
            String urlChart = currentQuestion.getStatisticResult();
            if (urlChart != null) {
                Log.d(TAG, "Statistic result " + urlChart);
                if (urlChart.endsWith(".png")) {
                    Log.d(TAG, "No handle for png");
                }
            }
        }
    }

    /**
     * Container of related rows and its wrapper. The wrapper is shown or hidden by
     * setRelatedContent(RelatedContentObj) depending on how many rows were added.
     */
    private LinearLayout relatedContentView;
    private View relatedContainerView;

    /**
     * Fetches related items from the page's related-content URL and renders them when the status
     * is "ok" and parsing returns an object. Parse exceptions and network errors are dropped
     * without logging, leaving the related panel as it was.
     */
    private void setRelatedContent(String relatedContentUrl) {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());
                try {
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        final JSONObject results = jsonObject.getJSONObject("results");
                        // Calls the overload that takes the parsed object, which builds the rows.
                        RelatedContentObj relatedContentObj = RelatedContentObj.parseFrom(results);
                        if (relatedContentObj != null) {
                            setRelatedContent(relatedContentObj);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        };
        // This request runs at the same time as the rest of rendering. Its rows appear whenever
        // the response arrives.
        APIManager.getInstance().relatedContent(TAG, relatedContentUrl,
                new ResponseAPIListener(this,responseListener), errorListener);
    }

    /**
     * Appends one row per related item, in a fixed order: quizzes, votings, files, then videos.
     * Each list is skipped when null or empty, and the related section is shown only when at least
     * one row was added.
     */
    private void setRelatedContent(RelatedContentObj relatedContentObj) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Negative left and right margins of 15 px let each row reach 15 px past the container's
        // inner edges.
        layoutParams.setMargins(-15, 0, -15, 0);

        // Counts the rows added, which decides the visibility of the related section below.
        int counterRelatedContent = 0;
        View view;
        // related content
        if (relatedContentObj.getQuizObjList() != null && relatedContentObj.getQuizObjList().size() > 0) {
            // Quiz rows open QuizDetailsActivity, but only when the quiz has a question endpoint.
            for (final QuizObj obj : relatedContentObj.getQuizObjList()) {
                view = layoutInflater.inflate(R.layout.base_item_default, null);
                View clickableVi = view.findViewById(R.id.clickable_panel);
                TextView titleTx = (TextView) view.findViewById(R.id.title_tx);
                TextView descTx = (TextView) view.findViewById(R.id.desc_tx);
                TextView scheduleTx = (TextView) view.findViewById(R.id.update_tx);
                TextView liveNowTx = (TextView) view.findViewById(R.id.live_now_tx);
                final ImageView photoIv = (ImageView) view.findViewById(R.id.photo_iv);
                ImageView playIv = (ImageView) view.findViewById(R.id.video_play_iv);

                // The click target is the row's clickable panel, not the whole inflated view.
                clickableVi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (obj.getQuestionEndpoint() != null) {
                            startActivity(QuizDetailsActivity.createIntent(VotingDetailsActivity.this,
                                    obj.getQuestionEndpoint(), obj.getTitle()));
                        }
                    }
                });

                titleTx.setText(obj.getTitle());
                // gone because this is a quiz.
                playIv.setVisibility(View.GONE);

                // Schedule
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
                // Description
                if (obj.getDescription() != null && !obj.getDescription().isEmpty()) {
                    descTx.setText(obj.getDescription());
                    descTx.setVisibility(View.VISIBLE);
                } else {
                    descTx.setVisibility(View.GONE);
                }

                // Each row loads its large image through Glide into a SimpleTarget, with
                // placeholder200 while loading and on error.
                Glide.with(this).load(obj.getImageBigUrl()).asBitmap()
                        .error(R.drawable.placeholder200)
                        .placeholder(R.drawable.placeholder200).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        photoIv.setImageBitmap(bitmap);
                    }
                });
                counterRelatedContent++;
                // Index -1 appends after any rows already present, in list order.
                relatedContentView.addView(view, -1, layoutParams);

            }
        }

        // voting
        if (relatedContentObj.getVotingObjList() != null && relatedContentObj.getVotingObjList().size() > 0) {
            // Voting rows open another VotingDetailsActivity on top of this one, when the voting
            // has a question endpoint.
            for (final VotingObj obj : relatedContentObj.getVotingObjList()) {
                view = layoutInflater.inflate(R.layout.base_item_default, null);
                View clickableVi = view.findViewById(R.id.clickable_panel);
                TextView titleTx = (TextView) view.findViewById(R.id.title_tx);
                TextView descTx = (TextView) view.findViewById(R.id.desc_tx);
                TextView scheduleTx = (TextView) view.findViewById(R.id.update_tx);
                TextView liveNowTx = (TextView) view.findViewById(R.id.live_now_tx);
                final ImageView photoIv = (ImageView) view.findViewById(R.id.photo_iv);
                ImageView playIv = (ImageView) view.findViewById(R.id.video_play_iv);

                clickableVi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (obj.getQuestionEndpoint() != null) {
                            startActivity(VotingDetailsActivity.createIntent(VotingDetailsActivity.this,
                                    obj.getQuestionEndpoint(), obj.getTitle()));
                        }
                    }
                });

                titleTx.setText(obj.getTitle());
                // gone because this voting.
                playIv.setVisibility(View.GONE);
                // Schedule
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
                // Description
                if (obj.getDescription() != null && !obj.getDescription().isEmpty()) {
                    descTx.setText(obj.getDescription());
                    descTx.setVisibility(View.VISIBLE);
                } else {
                    descTx.setVisibility(View.GONE);
                }

                Glide.with(this).load(obj.getImageBigUrl()).asBitmap()
                        .error(R.drawable.placeholder200)
                        .placeholder(R.drawable.placeholder200).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        photoIv.setImageBitmap(bitmap);
                    }
                });
                counterRelatedContent++;
                relatedContentView.addView(view, -1, layoutParams);

            }
        }


        // files
        if (relatedContentObj.getFileObjList() != null && relatedContentObj.getFileObjList().size() > 0) {
            // File rows use the same layout as quizzes and votings. The description is passed to
            // Util.limitNWords with a limit of 10.
            for (final FileObj obj : relatedContentObj.getFileObjList()) {
                view = layoutInflater.inflate(R.layout.base_item_default, null);
                View clickableVi = view.findViewById(R.id.clickable_panel);
                TextView titleTx = (TextView) view.findViewById(R.id.title_tx);
                TextView descTx = (TextView) view.findViewById(R.id.desc_tx);
                TextView scheduleTx = (TextView) view.findViewById(R.id.update_tx);
                TextView liveNowTx = (TextView) view.findViewById(R.id.live_now_tx);
                final ImageView photoIv = (ImageView) view.findViewById(R.id.photo_iv);
                ImageView playIv = (ImageView) view.findViewById(R.id.video_play_iv);

                clickableVi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike quiz and voting rows, file rows open VideoUpload without checking
                        // any endpoint first.
                        startActivity(VideoUpload.createIntent(VotingDetailsActivity.this, obj));
                    }
                });

                titleTx.setText(obj.getTitle());
                playIv.setVisibility(View.GONE);

                // Schedule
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
                // Description
                if (obj.getDescription() != null && !obj.getDescription().isEmpty()) {
                    String shortDesc = Util.limitNWords(obj.getDescription(), 10);
                    descTx.setText(shortDesc);
                    descTx.setVisibility(View.VISIBLE);
                } else {
                    descTx.setVisibility(View.GONE);
                }

                Glide.with(this).load(obj.getImageBigUrl()).asBitmap()
                        .error(R.drawable.placeholder200)
                        .placeholder(R.drawable.placeholder200).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        photoIv.setImageBitmap(bitmap);
                    }
                });
                counterRelatedContent++;
                relatedContentView.addView(view, -1, layoutParams);

            }
        }


        // video streaming
        if (relatedContentObj.getVideoObjList() != null && relatedContentObj.getVideoObjList().size() > 0) {
            // Video rows use a side-thumbnail layout that also has channel, view count, duration
            // and live-badge views.
            for (final VideoObj obj : relatedContentObj.getVideoObjList()) {
                view = layoutInflater.inflate(R.layout.base_video_thumb_side, null);
                View clickableVi = view.findViewById(R.id.clickable_panel);
                TextView titleTx = (TextView) view.findViewById(R.id.title_tx);
                TextView descTx = (TextView) view.findViewById(R.id.desc_tx);
                // other components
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
                    public void onClick(View v) {
                        // Streaming items open VODDetailsActivity and category items open
                        // VODActivity. Any other type does nothing on tap.
                        if (obj.getTypeItem() == TypeContent.video_streaming) {
                            Intent i = VODDetailsActivity.createIntent(VotingDetailsActivity.this, obj);
                            startActivity( i);
                        } else if (obj.getTypeItem() == TypeContent.video_category) {
                            Intent i = VODActivity.createIntent(VotingDetailsActivity.this, obj);
                            startActivity(i);
                        }
                    }
                });

                // Title
                titleTx.setText(obj.getTitle());

                // gone because this video.
                playIv.setVisibility(View.GONE);

                likesVi.setVisibility(View.VISIBLE);
                totalViewTx.setVisibility(View.VISIBLE);

                // "live" (case ignored) shows the live panel and hides duration and totals. Any
                // other value shows duration and totals instead.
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
                // Schedule
                if (obj.getCreatedTimeUtc() != 0L) {
                    // The timestamp is in seconds, and multiplying by 1000L turns it into
                    // milliseconds in long arithmetic: 1,500,000,000 becomes 1,500,000,000,000. A
                    // value of 0 hides the schedule.
                    String scheduleStr = Util.getFormatTime(new Date(obj.getCreatedTimeUtc() * 1000L));
                    scheduleTx.setText(scheduleStr);
                    scheduleTx.setVisibility(View.VISIBLE);
                } else {
                    scheduleTx.setVisibility(View.GONE);
                }
                // Description
                if (obj.getDesc() != null && !obj.getDesc().isEmpty()) {
                    String shortDesc = Util.limitNWords(obj.getDesc(), 10);
                    descTx.setText(shortDesc);
                    descTx.setVisibility(View.VISIBLE);
                } else {
                    descTx.setVisibility(View.GONE);
                }


                // Other components
                String durationVideo = Util.getDurationFormat(obj.getDurationSeconds());
                // Duration text comes from Util.getDurationFormat with the seconds count, and the
                // view count is shown as, for example, "120 views".
                durationTx.setText(durationVideo);
                totalViewTx.setText(obj.getTotalView() + " views");

                Glide.with(this).load(obj.getImageLarge()).asBitmap()
                        .error(R.drawable.placeholder200)
                        .placeholder(R.drawable.placeholder200).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        photoIv.setImageBitmap(bitmap);
                    }
                });
                counterRelatedContent++;
                relatedContentView.addView(view, -1, layoutParams);

            }
        }

        // With at least one row, the section title is underlined by adding the underline flag to
        // its paint and the section is shown. With none, the section is hidden.
        if (counterRelatedContent > 0) {
            TextView relatedTx = (TextView) findViewById(R.id.related_title_tx);
            relatedTx.setPaintFlags(relatedTx.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            relatedContainerView.setVisibility(View.VISIBLE);
        } else {
            relatedContainerView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows an alert with the given message and a single button. A null callback makes the button
     * close the screen, and any other callback replaces that behaviour entirely.
     */
    private void openErrorDialog(String message, DialogView.SingleButtonCallback customCallback) {
        DialogView.SingleButtonCallback finishCallback = new DialogView.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull DialogView dialog) {
                finish();
            }
        };

        DialogView.SingleButtonCallback callback = (customCallback == null? finishCallback: customCallback);

        DialogMessage dialogMessage = new DialogMessage(1,
                getString(R.string.dialog_title_alert), message);
        Application.getInstance().showSingleButtonDialog(VotingDetailsActivity.this,
                dialogMessage, getString(R.string.dialog_ok_btn), callback);
    }
}
