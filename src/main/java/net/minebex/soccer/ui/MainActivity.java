/*
 * Hosts the home screen: it builds the toolbar and a push-style navigation drawer, puts MainScreen
 * in the fragment frame, and fills the drawer header from the account values stored in
 * PropertyTable. The drawer has two kinds of entries. Fixed items are routed by id in
 * onNavigationItemSelected. Server-driven items are rebuilt by displayHumbergerMenu, first from
 * the cached JSON read on a background thread and then from a fresh request that also refreshes
 * that cache. onResume re-reads the sign-in state each time the activity comes back, switching
 * menu items, loading the avatar and fetching points. Five seconds after creation it asks the
 * server for an interstitial ad, and when the partner is InMobi it loads the ad and shows it after
 * a four-second countdown.
 */
package net.minebex.soccer.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.collect.ImmutableMap;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import jp.wasabeef.blurry.Blurry;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.ActivityManager;
import net.minebex.soccer.manager.AnalitycsManager;
import net.minebex.soccer.manager.CacheEndpointManager;
import net.minebex.soccer.manager.PreferencesManager;
import net.minebex.soccer.test.facebookads.FacebookActivity;
import net.minebex.soccer.ui.content.AdPartnerObj;
import net.minebex.soccer.ui.content.DynamicMenuContent;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.SingleActivity;
import net.minebex.soccer.ui.helper.TypefaceCache;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.ui.widget.FontTextView;
import net.minebex.soccer.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces itself, so fixed drawer items come back through
 * onNavigationItemSelected and the header avatar through onClick.
 */
public class MainActivity extends SingleActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private NavigationView navigationView;

    /**
     * frameActivity is the content frame that the drawer toggle shifts sideways while sliding;
     * frameLayout is the container that receives MainScreen.
     */
    private FrameLayout frameActivity;
    private FrameLayout frameLayout;
    private MainScreen mainScreen;

    /**
     * Kept from onCreate because onResume toggles them on every return: sign-in is visible only
     * when signed out, video favorites only when signed in.
     */
    private MenuItem signInMenu;
    private MenuItem vodFavoriteMenu;
    private TextView nameProfile, emailProfile;
    private ImageView imageProfile;

    /**
     * Header panel and text for the user's points, shown only when signed in and filled by
     * userPoint.
     */
    private View pointsPanel;
    private TextView pointsTx;

    private ImageView imageBgNavHeader;
    /**
     * Path or URL of the avatar last handed to Glide, starting as an empty string in onCreate;
     * onResume skips the reload when the stored photo equals it, ignoring case.
     */
    private String currentPhoto;

    /**
     * Set by the first BACK press while the drawer is closed and cleared two seconds later by a
     * posted Runnable.
     */
    private boolean doubleBackToExitPressedOnce = false;

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // Reads or fetches the advertising id; it touches only preferences and a background task,
        // so it does not depend on the views bound below.
        getAdvertisingID();

        frameActivity = (FrameLayout) findViewById(R.id.frame_activity);
        frameLayout = (FrameLayout) findViewById(R.id.frame_fragment);

        appBarLayout = (AppBarLayout) findViewById(R.id.appBar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is cleared on both the action bar and the toolbar, so no text shows in the
        // bar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Custom toggle that turns the drawer into a push drawer instead of an overlay.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Moves the content right by the drawer's visible width. For example, a
                // slideOffset of 0.5 on a 280 px drawer shifts the content 140 px, so the drawer
                // pushes the content aside rather than covering it.
                frameActivity.setTranslationX(slideOffset * drawerView.getWidth());
                // Keeps the drawer drawn above the shifted content. requestLayout applies the new
                // child order, and the transparent scrim removes the dimming that would otherwise
                // cover the pushed content. All three steps repeat on every slide event.
                drawer.bringChildToFront(drawerView);
                drawer.requestLayout();
                drawer.setScrimColor(Color.TRANSPARENT);
            }
        };
        drawer.addDrawerListener(toggle);
        // Matches the hamburger icon to the drawer's current open or closed state.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps icons in their own colours, which matters for the bitmap icons
        // that iconMenu sets from the server.
        navigationView.setItemIconTintList(null);

        signInMenu = navigationView.getMenu().findItem(R.id.nav_signin);
        vodFavoriteMenu = navigationView.getMenu().findItem(R.id.nav_video_favorite);

        currentPhoto = "";
        // All header views come from header index 0, the first header of the navigation view.
        imageBgNavHeader = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.nav_img_background);
        imageProfile = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.avatar);
        nameProfile = (TextView) navigationView.getHeaderView(0).findViewById(R.id.name_tx);
        emailProfile = (TextView) navigationView.getHeaderView(0).findViewById(R.id.email_tx);

        pointsPanel = navigationView.getHeaderView(0).findViewById(R.id.points_panel);
        pointsTx = (TextView) navigationView.getHeaderView(0).findViewById(R.id.points_tx);

        // Only the avatar is wired to onClick, matching the single case handled there.
        imageProfile.setOnClickListener(this);

        // Any exception from the fragment commit is printed and swallowed, so the activity still
        // opens even if MainScreen was not placed.
        mainScreen = new MainScreen();
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_fragment, mainScreen);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reads the cached menu off the main thread. Then, on the UI thread, it shows that menu
        // when present and requests a fresh copy with cache set to true. The drawer therefore
        // appears at once from the last saved response and is rebuilt when the network answers. If
        // reading the cache throws, the catch below also skips that network refresh.
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject cache = CacheEndpointManager.getInstance().getHumbergerMenu();
                    Log.d(TAG, "cache -- humberger menu: " + (cache != null ? cache.toString() : " - "));
                    Application.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cache != null) {
                                displayHumbergerMenu(cache);
                            }
                            loadHumbergerMenu(true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Shows the Play Services repair dialog when the check reports a recoverable problem.
        checkPlayServices();

        // landing action (general hit)
        AnalitycsManager.getInstance().hit(AnalitycsManager.PAGE_CATEGORY, AnalitycsManager.PAGE_LANDING_ACTION, null, -1);

        // The landing hit carries an empty landing value, and any failure in the analytics call is
        // ignored so it cannot break onCreate.
        try {
            Bundle bundle = new Bundle();
            bundle.putString(AnalitycsManager.PARAM_LANDING_ACT, "");
            AnalitycsManager.getInstance().hitFB(AnalitycsManager.PAGE_LANDING_ACTION, bundle);
        } catch (Exception e) {}

        // The ad request starts 5000 ms after onCreate. Together with the 4000 ms countdown in
        // showInMobiInterstitialAd, a ready ad appears no sooner than about nine seconds after
        // launch, plus network and load time.
        Application.getInstance().runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                showAdLoadingEvent();
            }
        }, 5000);
    }

    /**
     * Posts the stored username, user id and session id to the ad loading endpoint, sending an
     * empty string for each value not stored, as when signed out. Only an ok status with a
     * non-null data_primary object leads to an ad. Other responses and network errors end quietly.
     */
    private void showAdLoadingEvent() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    // A response without status makes getString throw, and the outer catch absorbs
                    // it.
                    if (response.getString("status").equalsIgnoreCase("ok")) {
                        JSONObject results = response.getJSONObject("results");
                        try {
                            // Both checks are needed: a key that is present but holds JSON null
                            // would make getJSONObject throw.
                            if (results.has("data_primary") &&
                                    (!results.isNull("data_primary"))) {
                                AdPartnerObj adPrimaryPartner = AdPartnerObj.parse(results.getJSONObject("data_primary"));
                                // Exceptions from parsing the partner or from
                                // showInMobiInterstitialAd, such as a non-numeric placement id,
                                // end in the inner catch and only print.
                                showInMobiInterstitialAd(adPrimaryPartner.getPrimaryAd());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Network errors are dropped without logging, so a failed request simply means no ad is
        // shown.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        String url = APIManager.getInstance().AD_EVENT_LOADING;

        String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_username_prop), "");
        String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_user_id_prop), "");
        String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_session_id_prop), "");

        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                .put("username", username)
                .put("user_id", userId)
                .put("session_id", sessionId);

        Map<String, String> paramBody = builder.build();
        APIManager.getInstance().post(TAG, url, success, error, paramBody);
    }

    /**
     * Acts only when the partner name is inmobi, ignoring case. The placement id string must parse
     * as a long; otherwise NumberFormatException propagates to the catch in showAdLoadingEvent
     * before any ad object is made. Of the listener callbacks below, only onAdLoadSucceeded does
     * more than log.
     */
    private void showInMobiInterstitialAd(AdPartnerObj.AdPartner adPartner) {
        if (adPartner.getPartnerName().equalsIgnoreCase("inmobi")) {
            final long placementId = Long.parseLong(adPartner.getPlacementId());
            final InMobiInterstitial inMobiInterstitial = new InMobiInterstitial(this, placementId,
                    new InMobiInterstitial.InterstitialAdListener2() {
                @Override
                public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
                    Log.d(TAG, "[inmobi interstitial] Unable to load interstitial ad (error message: " +
                            inMobiAdRequestStatus.getMessage());
                }

                @Override
                public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
                    Log.d(TAG, "[inmobi interstitial] onAdReceived");
                }

                @Override
                public void onAdLoadSucceeded(final InMobiInterstitial inMobiInterstitial) {
                    Log.d(TAG, "[inmobi interstitial] onAdLoadSuccessful");
                    // An ad that loaded but reports not ready is logged and dropped; nothing
                    // retries it.
                    if (inMobiInterstitial.isReady()) {
                        Log.d(TAG, "[inmobi interstitial] onAdLoadSuccessful inMobiInterstitial is ready");
                        // Waits 4000 ms, ticking every 1000 ms with only a log line, then calls
                        // show. Any exception from show is printed and swallowed.
                        new CountDownTimer(4000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                Log.d(TAG, "[inmobi interstitial] tick - " + millisUntilFinished);
                            }

                            public void onFinish() {
                                try {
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

                @Override
                public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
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
                public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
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

            Log.d(TAG, "[inmobi interstitial] load placement id - " + placementId);

            // Starts the load; the outcome comes back through the listener above.
            inMobiInterstitial.load();
        }
    }

    /**
     * Re-syncs the drawer header and menu with the account state in PropertyTable on every resume,
     * so signing in or out in another activity shows up on return. A missing state counts as not
     * signed in.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String state = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_state_prop), PropertyTable.SIGNIN_NOT_YET_STATE);

        // Resets the header background colour on every resume, whether or not a photo is loaded
        // below.
        imageBgNavHeader.setBackgroundColor(getResources().getColor(R.color.bg_gray_dark));

        // When signed in, the displayed name falls back to the stored username when no account
        // name is stored, and the email defaults to an empty string.
        if (state.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
            // show data user profile
            String name = PropertyTable
                    .getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                            getString(R.string.account_name_prop),
                            PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                                    getString(R.string.account_username_prop)));
            String email = PropertyTable
                    .getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                            getString(R.string.account_email_prop), "");
            String photoLocalPath = PropertyTable
                    .getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                            getString(R.string.account_profile_photo_url), "");

            // The name is always shown in upper case.
            nameProfile.setText(name.toUpperCase());
            emailProfile.setText(email);
            signInMenu.setVisible(false);
            vodFavoriteMenu.setVisible(true);
            emailProfile.setVisibility(View.VISIBLE);

            // Reloads only when a photo is stored and it differs from currentPhoto. currentPhoto
            // is updated before the load starts, so a load that fails is not tried again on later
            // resumes while the stored value stays the same.
            if (!photoLocalPath.isEmpty() && !currentPhoto.equalsIgnoreCase(photoLocalPath)) {
                Log.d(TAG, "photo: " + photoLocalPath + " " + currentPhoto);
                currentPhoto = photoLocalPath;
                // Values starting with http load as URLs; anything else loads as a local file
                // path. Both branches skip Glide's disk and memory caches, so a photo replaced at
                // the same path is read fresh. Both request a 300 by 300 bitmap that feeds the
                // avatar and the blurred header.
                if (photoLocalPath.startsWith("http")) {
                    Glide.with(this)
                            .load(photoLocalPath)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .error(R.drawable.avatar)
                            .placeholder(R.drawable.avatar)
                            .into(new SimpleTarget<Bitmap>(300, 300) {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                                    imageProfile.setImageBitmap(bitmap);
                                    try {
                                        // Blur failures are swallowed, so the avatar still shows
                                        // without a blurred background.
                                        Blurry.with(MainActivity.this).from(bitmap).into(imageBgNavHeader);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } else {
                    Glide.with(this)
                            .load(new File(photoLocalPath))
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .error(R.drawable.avatar)
                            .placeholder(R.drawable.avatar)
                            .into(new SimpleTarget<Bitmap>(300, 300) {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                                    imageProfile.setImageBitmap(bitmap);
                                    try {
                                        Blurry.with(MainActivity.this).from(bitmap).into(imageBgNavHeader);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            }

            // Points are requested on every signed-in resume. The panel becomes visible at once
            // and keeps its previous text until the response arrives.
            userPoint();
            pointsPanel.setVisibility(View.VISIBLE);
        } else {
            // When signed out, the name shows a fixed string and the email and points are hidden.
            // The avatar, the blurred background and currentPhoto are left as they were, so
            // signing back in with the same photo does not reload it.
            signInMenu.setVisible(true);
            vodFavoriteMenu.setVisible(false);
            nameProfile.setText(getString(R.string.name_profile_not_signin));
            pointsPanel.setVisibility(View.GONE);
            emailProfile.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * BACK first closes an open drawer. Otherwise two presses within 2000 ms are needed to finish.
     * For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms just show
     * the toast twice.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (doubleBackToExitPressedOnce) {
                finish();
            } else {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                // The Handler is created on the main thread, so the reset runs on the UI thread,
                // 2000 ms after the first press.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * Maps fixed drawer ids to activities. Unknown ids return true with no action, and
     * nav_youtube_test leaves intent null, so only an error is logged. The drawer is not closed
     * here. Server-driven items never reach this method, because their own click listeners return
     * true first.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Intent intent = null;
        if (id == R.id.nav_inbox) {
            intent = InboxActivity.createIntent(this);
        } else if (id == R.id.nav_signin) {
            intent = SignInActivity.createIntent(this);
        } else if (id == R.id.nav_video_favorite) {
            intent = VODFavoriteActivity.createIntent(this);
        } else if (id == R.id.nav_setting) {
            intent = SettingsActivity.createIntent(this);
        } else if (id == R.id.nav_inmobi) {
            intent = FacebookActivity.createIntent(this);
        } else if (id == R.id.nav_youtube_test) {
        } else {
            return true;
        }
        if (intent != null) {
            startActivity(intent);
        } else {
            Log.e(TAG, "invalid click listener for this menu");
        }
        return true;
    }

    /**
     * A signed-in user tapping the avatar opens the profile. Otherwise a one-button dialog
     * explains that sign-in is needed, and its OK button opens SignInActivity and dismisses the
     * dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar:
                String state = PropertyTable
                        .getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                                getString(R.string.account_state_prop), PropertyTable.SIGNIN_NOT_YET_STATE);
                if (state.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
                    startActivity(ProfileActivity.createIntent(this));
                } else {
                    DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull DialogView dialog) {
                            startActivity(SignInActivity.createIntent(MainActivity.this));
                            dialog.dismiss();
                        }
                    };
                    DialogMessage dialogMessage = new DialogMessage(
                            1,
                            getString(R.string.dialog_title_info),
                            getString(R.string.not_signin_alert)
                    );
                    Application.getInstance().showSingleButtonDialog(this, dialogMessage,
                            getString(R.string.dialog_ok_btn), listener);
                }
                break;
        }
    }

    /**
     * Requests the drawer menu, passing the white label id from resources as a URL parameter. With
     * cache set to true, an ok response is saved before it is shown; with false it is only shown.
     * Responses with another status, and network errors, leave the drawer as it was.
     */
    public void loadHumbergerMenu(final boolean cache) {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    if (response.getString("status").equalsIgnoreCase("ok")) {
                        if (cache) {
                            // Saves the raw response text with the menu endpoint url through
                            // CacheEndpointManager; getHumbergerMenu in onCreate reads this on a
                            // later launch.
                            String url = APIManager.getInstance().HUMBERGER_MENU;
                            CacheEndpointManager.getInstance().humbergerMenu(url, response.toString());
                        }
                        displayHumbergerMenu(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
            }
        };

        // ImmutableMap rejects null values, so the white label id must resolve to a string.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                .put("white_label_id", getString(R.string.white_label_id));

        Map<String, String> paramUrl = builder.build();
        APIManager.getInstance().humbergerMenu(TAG, null, success, error, paramUrl);
    }

    /**
     * Rebuilds the server-driven part of the drawer. An empty list changes nothing, so a menu
     * shown from the cache stays visible when the fresh list is empty. Otherwise every top-level
     * item gets the menu font, and items in the dynamic_menu group are hidden, not removed, before
     * the new entries are appended. Each call therefore adds a new set while earlier sets stay in
     * the menu as hidden items. A missing results or list key ends in the outer catch with nothing
     * changed.
     */
    private void displayHumbergerMenu(JSONObject content) {
        try {
            JSONArray list = content.getJSONObject("results").getJSONArray("list");
            if (list.length() != 0) {
                try {
                    Menu menu = navigationView.getMenu();
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem menuItem = menu.getItem(i);
                        applyFontToMenuItem(menuItem);
                        if (menuItem.getGroupId() == R.id.dynamic_menu) {
                            menuItem.setVisible(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An entry that fails to parse is skipped; the remaining entries are still added.
                for (int i = 0; i < list.length(); i++) {
                    try {
                        JSONObject item = list.getJSONObject(i);
                        DynamicMenuContent dynamicMenuContent = DynamicMenuContent.parse(item);
                        newHumbergerMenuItem(dynamicMenuContent);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An entry with a next endpoint becomes one item. Failing that, an entry with a sub-menu list
     * becomes a sub-menu whose children each open their own endpoint. An entry with neither adds
     * nothing. Top-level items use group dynamic_menu with id 0 and order 0, so
     * displayHumbergerMenu can hide them as a group. Always returns true.
     */
    private boolean newHumbergerMenuItem(final DynamicMenuContent dynamicMenuContent) {
        MenuItem menuItem;
        Menu menu = navigationView.getMenu();
        if (dynamicMenuContent.getNextMenu() != null) {
            menuItem = menu.add(R.id.dynamic_menu, 0, 0, dynamicMenuContent.getTitle());
            applyFontToMenuItem(menuItem);
            if (dynamicMenuContent.getIcon() != null) {
                iconMenu(dynamicMenuContent.getIcon(), menuItem);
            }
            // Returning true consumes the click, so onNavigationItemSelected is not called for
            // this item. Any exception while starting the target screen is ignored.
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        EndpointAPI nextMenu = dynamicMenuContent.getNextMenu();
                        actionMenu(dynamicMenuContent.getTitle(), nextMenu);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
        } else if (dynamicMenuContent.getListSubMenu() != null) {
            // The sub-menu header goes into dynamic_menu, so hiding that header hides its children
            // too; the children are added without a group.
            SubMenu subMenu = menu.addSubMenu(R.id.dynamic_menu, 0, 0, dynamicMenuContent.getTitle());
            List<DynamicMenuContent> listSubMenu = dynamicMenuContent.getListSubMenu();
            for (int i = 0; i < listSubMenu.size(); i++) {
                final DynamicMenuContent sub = listSubMenu.get(i);
                menuItem = subMenu.add(sub.getTitle());
                applyFontToMenuItem(menuItem);
                if (sub.getIcon() != null) {
                    iconMenu(sub.getIcon(), menuItem);
                }
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        try {
                            EndpointAPI nextMenu = sub.getNextMenu();
                            // The parent entry's title, not the child's, is passed along with the
                            // child's endpoint.
                            actionMenu(dynamicMenuContent.getTitle(), nextMenu);
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });
            }
        }
        return true;
    }

    /**
     * ActivityManager decides which screen to open from the title and endpoint.
     */
    private void actionMenu(String title, EndpointAPI endpointAPI) {
        ActivityManager.getInstance().startActivity(title, endpointAPI, this);
    }

    /**
     * A null or empty url leaves the item without an icon. Otherwise the icon is decoded at 50 by
     * 50 on a background thread and set on the UI thread. If loading throws, the img_ball drawable
     * is set instead.
     */
    private void iconMenu(final String url, final MenuItem menuItem) {
        if ((url != null) && (!url.isEmpty())) {
            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "icon: " + url);
                        // Glide's into(width, height).get() blocks until the bitmap is ready,
                        // which is why this runs in runInBackground and not on the main thread.
                        final Bitmap bitmap = Glide.with(MainActivity.this)
                                .load(url)
                                .asBitmap()
                                .error(R.drawable.img_ball)
                                .into(50, 50)
                                .get();
                        if (bitmap != null) {
                            Application.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Wrapping the bitmap with the activity's resources lets
                                        // the drawable scale for the screen density.
                                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                                        menuItem.setIcon(bitmapDrawable);
                                    } catch (Exception e) {}
                                }
                            });
                        }
                    } catch (Exception e) {
                        Application.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                menuItem.setIcon(R.drawable.img_ball);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only for SUCCESS. A recoverable code shows the dialog and returns false;
        // any other code logs and returns false. An exception while building or showing the dialog
        // is printed and also leads to false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        try {
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            }
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.d(TAG, "Google Play Service need updated/downloaded resultCode " + resultCode + " " + PLAY_SERVICES_RESOLUTION_REQUEST);
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the stored username, user id and session id, with empty strings for missing values, to
     * the user-point endpoint. The success listener goes through ResponseAPIListener together with
     * this activity. Network errors only log and leave the points text unchanged.
     */
    private void userPoint() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                // The progress dialog is hidden before the status check, so it closes even when
                // the status is not ok.
                Application.getInstance().hideProgressDialog(MainActivity.this);
                try {
                    if (response.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray results = response.getJSONArray("results");
                        // Results are an array of point entries, and only the first one whose
                        // point_id is 0 fills the text. For example, entries with ids 2 and 0 show
                        // the second entry's total_point. If no entry matches, the previous text
                        // remains.
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject point = results.getJSONObject(i);
                            if (point.getInt("point_id") == 0) {
                                pointsTx.setText(point.getString("total_point"));
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
            }
        };

        String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_username_prop), "");
        String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_user_id_prop), "");
        String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_session_id_prop), "");

        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                .put("username", username)
                .put("user_id", userId)
                .put("session_id", sessionId);

        Map<String, String> paramBody = builder.build();
        APIManager.getInstance().getUserPoint(TAG,
                new ResponseAPIListener(this, success), error, paramBody);
    }

    /**
     * Wraps the whole title in a span made from a FontTextView set to the typeface that
     * TypefaceCache returns for 6, then sets that back as the title. The span runs from 0 to the
     * title's length and is inclusive at both ends. A new view and typeface lookup are made on
     * every call.
     */
    private void applyFontToMenuItem(MenuItem mi) {
        Typeface menuFont = TypefaceCache.get(getAssets(), 6);
        FontTextView fontView = new FontTextView(this);
        fontView.setTypeface(menuFont, Typeface.NORMAL);
        SpannableString newTitle = new SpannableString(mi.getTitle());
        newTitle.setSpan(fontView, 0 , newTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(newTitle);
    }

    /**
     * Fetches the advertising id only while no value is stored under advertising_id; once a
     * non-null value is stored, later launches skip the fetch. The lookup runs in an AsyncTask
     * because AdvertisingIdClient must not be called on the main thread. onPostExecute stores the
     * result on the UI thread, and after any failure that stored value is null.
     */
    private void getAdvertisingID() {
        String advertising_id = PreferencesManager.getInstance().getString(
                "advertising_id", null);
        if (advertising_id == null) {
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    // Every exception from the lookup is printed and leaves idInfo null instead of
                    // ending the task.
                    AdvertisingIdClient.Info idInfo = null;
                    String advertId = null;
                    try {
                        idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // When the lookup failed, idInfo is null and getId throws
                    // NullPointerException, which is caught here, so the task returns null.
                    try {
                        advertId = idInfo.getId();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return advertId;
                }

                @Override
                protected void onPostExecute(String advertId) {
                    Log.d(TAG, "getAdvertisingID - advertising id: " + advertId);
                    PreferencesManager.getInstance().setString("advertising_id", advertId);
                }
            };
            task.execute();
        }
    }

}
