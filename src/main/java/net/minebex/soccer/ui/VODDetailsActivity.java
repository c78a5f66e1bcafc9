/*
 * Gets its video either straight from the launching intent or by fetching it from an endpoint. It
 * then fills the toolbar, like button, share item, comment count and tabs from that video and
 * starts playback. The three tab fragments are added together in one transaction and are
 * afterwards only shown or hidden, with the tab strip's position plus one choosing which is
 * visible. Public setters take in the related content and comment-count changes; counts are
 * mirrored into the shared VideoObj and the comments tab title. Liking needs a signed-in account,
 * so otherwise sign-in runs first and the like continues in onActivityResult.
 */
package net.minebex.soccer.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.AnalitycsManager;
import net.minebex.soccer.ui.content.RelatedContentObj;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;

import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

/**
 * The one-video screen: plays the video's file_content_url, lets the user add it to or remove it
 * from the favourites, shares it, and holds three tabs: details, comments and related content.
 * Tabs are numbered from 1 for setCurrentFragment: 1 details, 2 comments, 3 related content.
 */
public class VODDetailsActivity extends ManagedActivity implements View.OnClickListener {
    /**
     * Also used as the request tag for every APIManager call made here.
     */
    private static final String TAG = VODDetailsActivity.class.getSimpleName();

    /**
     * loadContent uses whichever of these two extras is present to decide how to get the video.
     */
    private static final String VIDEO_OBJ_EXTRA = "videoobj";
    private static final String VIDEO_ENDPOINT_EXTRA = "endpointvideodetails";

    /**
     * Request code of the sign-in started by the like button. The comments tab starts its own
     * sign-in through its fragment, and super.onActivityResult hands that result back to it.
     */
    private final int OPEN_LOGIN_LIKE_RESULT = 102;

    /**
     * Tab numbers are one-based while TabLayout positions start at zero, so COMMENT_TAB 2 is
     * position 1.
     */
    private static final int DETAILS_TAB = 1;
    private static final int COMMENT_TAB = 2;
    private static final int RELATED_TAB = 3;

    /**
     * Fixed tags let setupFragments find the existing fragments again instead of adding
     * duplicates.
     */
    private static final String DETAILS_FRAGMENT_TAG = "vod_details";
    private static final String COMMENT_FRAGMENT_TAG = "vod_comment";
    private static final String RELATED_FRAGMENT_TAG = "vod_related";

    private Toolbar toolbar;
    private TextView toolbarText;
    private MenuItem shareMenu;

    private VideoView videoView;
    private ProgressBar playerLoading;
    private Button likeBtn;
    private TabLayout tabLayout;
    private ErrorView errorView;

    /**
     * These stay null until setupFragments runs, and showFragment does nothing until then.
     */
    private VODDetailsFragment detailsFragment;
    private VODCommentFragment commentFragment;
    private VODRelatedFragment relatedFragment;

    /**
     * Null until setVideo runs; onResume, onPause, the menu and showCommentCount all check it
     * first.
     */
    private VideoObj videoObj;
    /**
     * Starts empty, because VODRelatedFragment cannot draw a null object; the details tab replaces
     * it through setRelatedContent once the related content has loaded.
     */
    private RelatedContentObj relatedContentObj = new RelatedContentObj();

    /**
     * Starts at 0, so the comments tab title shows 0 until a video or the comments tab supplies
     * the real number.
     */
    private int commentCount = 0;
    /**
     * Playback position kept while the screen is paused, since VideoView starts over when its
     * surface comes back.
     */
    private int playPosition = 0;

    public VODDetailsActivity() {
    }

    /**
     * The VideoObj is read back with getSerializableExtra, so it has to be Serializable.
     */
    public static Intent createIntent(Context context, VideoObj videoObj) {
        Intent intent = new Intent(context, VODDetailsActivity.class);
        intent.putExtra(VIDEO_OBJ_EXTRA, videoObj);
        return intent;
    }

    /**
     * For deep links: the video is fetched from the endpoint (video-detail) before anything is
     * shown.
     */
    public static Intent createIntent(Context context, EndpointAPI endpointAPI) {
        Intent intent = new Intent(context, VODDetailsActivity.class);
        intent.putExtra(VIDEO_ENDPOINT_EXTRA, endpointAPI);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_details);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Kept as a field because setVideo later replaces the placeholder title with the video's
        // title.
        toolbarText = (TextView) toolbar.findViewById(R.id.text_bar);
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
        toolbarText.setText(getString(R.string.video_title));
        toolbarText.setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.GONE);

        videoView = (VideoView) findViewById(R.id.vod_video_view);
        playerLoading = (ProgressBar) findViewById(R.id.vod_player_loading);
        likeBtn = (Button) findViewById(R.id.vod_like_btn);
        tabLayout = (TabLayout) findViewById(R.id.vod_tabs);
        errorView = (ErrorView) findViewById(R.id.error_view);

        likeBtn.setOnClickListener(this);

        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.vod_details_tab_info)));
        // Built from commentCount, which is still 0 at this point; showCommentCount rewrites this
        // title later.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.vod_details_tab_comments, commentCount)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.vod_details_tab_related)));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions 0 to 2 become tab numbers 1 to 3; reselecting the current tab does
                // nothing.
                showFragment(tab.getPosition() + 1);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Retry runs loadContent again, which hides this error view before trying.
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                loadContent();
            }
        });

        // Runs on every creation, so a re-created screen reads its intent extras again.
        loadContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // playPosition is above zero only after a pause during playback; on the first resume,
        // playback is started by the prepared listener in startVideo instead.
        if (videoObj != null && playPosition > 0) {
            videoView.seekTo(playPosition);
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoObj != null) {
            // The position must be read before pause so that onResume can seek back to it.
            playPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopPlayback releases the media player that the VideoView holds.
        videoView.stopPlayback();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_screen, menu);
        // The generic menu_text item is reused as the share button.
        shareMenu = menu.findItem(R.id.menu_text);
        shareMenu.setIcon(R.drawable.ic_share_menu);
        // The share item shows only for a video that has a share_url.
        shareMenu.setVisible(videoObj != null && videoObj.getShareUrl() != null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, handled or not.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_text:
                // Only reachable while the item is visible, which onCreateOptionsMenu allows only
                // when videoObj and its share URL are both non-null.
                Application.getInstance().shareIntent(videoObj.getTitle(), videoObj.getShareUrl());

                AnalitycsManager.getInstance().hit(AnalitycsManager.EVENT_CATEGORY, AnalitycsManager.EVENT_SHARE_ACTION,
                        "video", -1);
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vod_like_btn:
                // A missing state property falls back to SIGNIN_NOT_YET_STATE, so it counts as
                // signed out.
                String state = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                        getString(R.string.account_state_prop), PropertyTable.SIGNIN_NOT_YET_STATE);
                if (state.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
                    submitLike();
                } else {
                    // Favourites belong to an account, so the like goes on after sign-in.
                    startActivityForResult(SignInActivity.createIntent(this, true), OPEN_LOGIN_LIKE_RESULT);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super hands the comments tab its own sign-in result.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed sign-in returns another result code, so the like is dropped
        // without a message.
        if (requestCode == OPEN_LOGIN_LIKE_RESULT && resultCode == RESULT_OK) {
            submitLike();
        }
    }

    /**
     * Shows the tab with the given number: 1 details, 2 comments, 3 related content.
     */
    public void setCurrentFragment(int index) {
        // Numbers 1 to 3 map to positions 0 to 2; getTabAt gives null for other numbers, and those
        // are ignored. Selecting a tab that is not already selected triggers onTabSelected, which
        // shows its fragment.
        TabLayout.Tab tab = tabLayout.getTabAt(index - 1);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Called by the details tab with the loaded related content (never null); the related tab
     * redraws from it.
     */
    public void setRelatedContent(RelatedContentObj relatedContentObj) {
        // Stored even before the related tab exists, so setupFragments can pass it to a related
        // fragment created later.
        this.relatedContentObj = relatedContentObj;
        // The related tab is added together with the details tab, so its view exists by the time
        // the details tab has an answer.
        if (relatedFragment != null && relatedFragment.getView() != null) {
            relatedFragment.refreshRelatedContent(relatedContentObj);
        }
    }

    /**
     * Sets an absolute count, for example from a freshly loaded comment list; the two methods
     * below apply deltas, e.g. 5 then incrementCommentCount(1) gives 6 and decreaseCommentCount(2)
     * then gives 4.
     */
    public void setCommentCount(int count) {
        commentCount = count;
        showCommentCount();
    }

    public void incrementCommentCount(int count) {
        commentCount += count;
        showCommentCount();
    }

    public void decreaseCommentCount(int count) {
        commentCount -= count;
        showCommentCount();
    }

    /**
     * Once a video is loaded the new count is also written into it; before that, only the tab
     * title changes.
     */
    private void showCommentCount() {
        if (videoObj != null) {
            videoObj.setTotalComment(commentCount);
        }
        TabLayout.Tab tab = tabLayout.getTabAt(COMMENT_TAB - 1);
        if (tab != null) {
            tab.setText(getString(R.string.vod_details_tab_comments, commentCount));
        }
    }

    /**
     * A VideoObj extra is shown at once; an endpoint extra is fetched first. With neither the
     * screen closes.
     */
    private void loadContent() {
        // Hidden first so that a retry starts from a clean screen.
        errorView.setVisibility(View.GONE);
        // If both extras are present, the VideoObj extra wins and nothing is fetched.
        if (getIntent().hasExtra(VIDEO_OBJ_EXTRA)) {
            setVideo((VideoObj) getIntent().getSerializableExtra(VIDEO_OBJ_EXTRA));
        } else if (getIntent().hasExtra(VIDEO_ENDPOINT_EXTRA)) {
            requestVideoDetails((EndpointAPI) getIntent().getSerializableExtra(VIDEO_ENDPOINT_EXTRA));
        } else {
            finish();
        }
    }

    /**
     * The progress dialog is shown before the request, and both listeners hide it; on success, the
     * finally block hides it even when parsing fails.
     */
    private void requestVideoDetails(EndpointAPI endpointAPI) {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    String status = response.getString("status");
                    // Status "ok" parses results into the screen and "error" shows a closing
                    // dialog; any other status only hides the progress dialog and leaves the
                    // screen empty.
                    if (status.equalsIgnoreCase("ok")) {
                        JSONObject results = response.getJSONObject("results");
                        setVideo(VideoObj.parse(results));
                    } else if (status.equalsIgnoreCase("error")) {
                        JSONObject error = response.getJSONObject("error");
                        String message = error.has("message") ? error.getString("message")
                                : getString(R.string.default_alert);
                        // Without a video there is nothing to show, so OK closes the screen.
                        openErrorDialog(message, new DialogView.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull DialogView dialog) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    // A missing field or a parse failure ends like a server error: a generic
                    // alert, and OK closes the screen.
                    e.printStackTrace();
                    openErrorDialog(getString(R.string.default_alert), new DialogView.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull DialogView dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                } finally {
                    Application.getInstance().hideProgressDialog(VODDetailsActivity.this);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike server errors, a network failure keeps the screen open and offers the
                // retry view.
                Log.e(TAG, error.toString());
                Application.getInstance().hideProgressDialog(VODDetailsActivity.this);
                errorView.setErrorSubtitle(getErrorMessage(error));
                errorView.setVisibility(View.VISIBLE);
            }
        };

        Application.getInstance().showProgressDialog(this, null);
        // The fetch carries the account fields from getAccountParams, which are empty strings when
        // no one is signed in.
        APIManager.getInstance().videoDetails(TAG, endpointAPI.getUrl(),
                new ResponseAPIListener(this, success), error, getAccountParams().build());
    }

    /**
     * Fills the screen from the video: title, player, like button, share item and the three tabs.
     */
    private void setVideo(VideoObj video) {
        // Everything below reads this field, so it must be assigned first.
        videoObj = video;

        toolbarText.setText(videoObj.getTitle());
        updateLikeButton();
        likeBtn.setVisibility(View.VISIBLE);
        // Rebuilds the options menu so onCreateOptionsMenu sees the new video and shows or hides
        // the share item.
        supportInvalidateOptionsMenu();

        // The count from the video becomes the starting point for the comment setters above.
        commentCount = videoObj.getTotalComment();
        showCommentCount();

        // Fragments are created from videoObj, so this comes after it is set; playback starts
        // last.
        setupFragments();
        startVideo();
    }

    private void setupFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a re-creation the fragment manager already holds the three tabs.
        detailsFragment = (VODDetailsFragment) fragmentManager.findFragmentByTag(DETAILS_FRAGMENT_TAG);
        commentFragment = (VODCommentFragment) fragmentManager.findFragmentByTag(COMMENT_FRAGMENT_TAG);
        relatedFragment = (VODRelatedFragment) fragmentManager.findFragmentByTag(RELATED_FRAGMENT_TAG);

        // Only the details fragment is checked because all three are added in one transaction, so
        // one missing means all are missing.
        if (detailsFragment == null) {
            detailsFragment = VODDetailsFragment.newInstance(videoObj);
            commentFragment = VODCommentFragment.newInstance(videoObj);
            // This passes whatever related content has been stored so far, the empty placeholder
            // unless setRelatedContent ran earlier.
            relatedFragment = VODRelatedFragment.newInstance(videoObj, relatedContentObj);

            // All three are added at once, so the comments load their count and the related tab
            // can take the related content while hidden.
            fragmentManager.beginTransaction()
                    .add(R.id.vod_fragment_container, detailsFragment, DETAILS_FRAGMENT_TAG)
                    .add(R.id.vod_fragment_container, commentFragment, COMMENT_FRAGMENT_TAG)
                    .add(R.id.vod_fragment_container, relatedFragment, RELATED_FRAGMENT_TAG)
                    .hide(commentFragment)
                    .hide(relatedFragment)
                    .commitAllowingStateLoss();
        }
        // Shows the fragment for the tab that is already selected, so after a re-creation the
        // visible fragment matches the tab strip.
        showFragment(tabLayout.getSelectedTabPosition() + 1);
    }

    private void showFragment(int index) {
        // Tab changes made before any video is loaded are ignored.
        if (detailsFragment == null) {
            return;
        }
        // Array order must match the tab numbers, since index - 1 picks the entry.
        Fragment[] fragments = {detailsFragment, commentFragment, relatedFragment};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index - 1) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
        }
        // Tab switches also come from network answers, which may arrive after the state is saved.
        transaction.commitAllowingStateLoss();
    }

    private void startVideo() {
        // A fresh controller is anchored to the player on each call, including after a retry.
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        playerLoading.setVisibility(View.VISIBLE);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                playerLoading.setVisibility(View.GONE);
                // Playback starts by itself once the media is prepared, hiding the spinner first.
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.e(TAG, "video error " + what + " " + extra);
                playerLoading.setVisibility(View.GONE);
                // false lets VideoView show its own "can't play" message.
                return false;
            }
        });
        // setVideoURI begins preparation in the background; the prepared or error listener set
        // above ends the loading state.
        videoView.setVideoURI(Uri.parse(videoObj.getFileContentUrl()));
        videoView.requestFocus();
    }

    private void updateLikeButton() {
        // Both strings take the like total as their argument; only the wording differs between
        // liked and not liked.
        if (videoObj.isHasLike()) {
            likeBtn.setText(getString(R.string.vod_details_liked_btn, videoObj.getTotalLike()));
        } else {
            likeBtn.setText(getString(R.string.vod_details_like_btn, videoObj.getTotalLike()));
        }
    }

    /**
     * A liked video is removed from the favourites, any other is added; the button follows once
     * the server agrees.
     */
    private void submitLike() {
        // Captured before the request so the answer toggles from the state at send time; e.g.
        // liked with 10 likes becomes not liked with 9 on "ok".
        final boolean isLiked = videoObj.isHasLike();

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        videoObj.setHasLike(!isLiked);
                        videoObj.setTotalLike(videoObj.getTotalLike() + (isLiked ? -1 : 1));
                        updateLikeButton();
                    } else if (status.equalsIgnoreCase("error")) {
                        final JSONObject error = response.getJSONObject("error");
                        String message = error.has("message") ? error.getString("message")
                                : getString(R.string.default_alert);
                        openErrorDialog(message, new DialogView.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull DialogView dialog) {
                                try {
                                    dialog.dismiss();
                                    // Code 2002 asks for a sign-in; the like is sent again after
                                    // it.
                                    if (error.getInt("code") == 2002) {
                                        startActivityForResult(SignInActivity.createIntent(VODDetailsActivity.this, true),
                                                OPEN_LOGIN_LIKE_RESULT);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // A malformed answer is only logged; the like state stays as it was.
                    e.printStackTrace();
                } finally {
                    Application.getInstance().hideProgressDialog(VODDetailsActivity.this);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                // Network failures show an alert only; the like state stays unchanged.
                Application.getInstance().hideProgressDialog(VODDetailsActivity.this);
                DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert),
                        getErrorMessage(error));
                Application.getInstance().showSingleButtonDialog(VODDetailsActivity.this, dialogMessage,
                        getString(R.string.dialog_ok_btn));
            }
        };

        // ImmutableMap rejects null values and duplicate keys, so each value here must be non-null
        // and each key is added only once.
        Map<String, String> paramBody = getAccountParams()
                .put("video_id", String.valueOf(videoObj.getId()))
                .put("content_source_id", String.valueOf(videoObj.getContentSourceId()))
                .put("content_id", videoObj.getContentId())
                .build();

        Application.getInstance().showProgressDialog(this, null);
        // A liked video sends the unlike request and any other sends the like request, both with
        // the same body.
        if (isLiked) {
            APIManager.getInstance().videoCommentUnlikeSubmit(TAG, new ResponseAPIListener(this, success), error, paramBody);
        } else {
            APIManager.getInstance().videoCommentLikeSubmit(TAG, new ResponseAPIListener(this, success), error, paramBody);
        }
    }

    /**
     * Missing properties become empty strings rather than null, which the immutable map would
     * reject.
     */
    private ImmutableMap.Builder<String, String> getAccountParams() {
        String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_username_prop), "");
        String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_user_id_prop), "");
        String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_session_id_prop), "");
        return ImmutableMap.<String, String>builder()
                .put("username", username)
                .put("user_id", userId)
                .put("session_id", sessionId);
    }

    /**
     * Checks run in order: timeout, then no connection or network error, then the error's own
     * message, and otherwise the fixed fallback text.
     */
    private String getErrorMessage(VolleyError error) {
        String messageError = "Unknown Error!";
        if (error instanceof TimeoutError) {
            messageError = Application.getInstance().getString(R.string.error_timeout);
        } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
            messageError = Application.getInstance().getString(R.string.no_internet_connection);
        } else if (error.getMessage() != null) {
            messageError = error.getMessage();
        }
        return messageError;
    }

    /**
     * Every error dialog here uses the alert title and a single OK button that runs the given
     * callback.
     */
    private void openErrorDialog(String message, DialogView.SingleButtonCallback listener) {
        DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert), message);
        Application.getInstance().showSingleButtonDialog(VODDetailsActivity.this, dialogMessage,
                getString(R.string.dialog_ok_btn), listener);
    }
}
