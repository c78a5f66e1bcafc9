/*
 * Sends app analytics to two back ends: Google Analytics event hits through Trackers created on
 * first use and cached per TrackerName, and Firebase events through one FirebaseAnalytics instance
 * fetched on first use. The static initializer builds the single instance and registers it with
 * the Application. Its onInitialized callback then works on a background thread: it turns on
 * advertising-ID collection and sends one initialization event to each back end. The public string
 * constants are the categories, actions and parameter keys that callers pass to hit, hitFB and
 * hitAnalytic. hitAnalytic sends one call to both back ends.
 */
package net.minebex.soccer.manager;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.listener.OnInitializedListener;

public class AnalitycsManager implements OnInitializedListener {
    private final static String TAG = AnalitycsManager.class.getSimpleName();

    //region ------------ TRACKERS ------------
    public enum TrackerName{
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * Filled on first use by getFirebaseAnalytics from the Application context and reused
     * afterwards.
     */
    private FirebaseAnalytics firebaseAnalytics;

    private static final String PROPERTY_ID = "UA-XXXXXXXXX-X";
    /**
     * Holds one Tracker per TrackerName and is filled and read by the synchronized getTracker, so
     * each kind of tracker is built once and then shared.
     */
    HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
    //endregion --------- TRACKERS -------------

    public static String PAGE_CATEGORY = "pages";
    public static String EVENT_CATEGORY = "events";
    public static String VIDEO_CATEGORY = "videos";
    public static String AD_CATEGORY = "ads";

    public static String PAGE_LANDING_ACTION = "landing-page";
    public static String PAGE_SIGNIN_ACTION = "sign-in";

    public static String EVENT_INITIALIZATION_ACTION = "init-apps";
    public static String EVENT_SUCCESS_LOGIN_ACTION = "success-login";
    public static String EVENT_LOGOUT_ACTION = "logout";
    public static String EVENT_SHARE_ACTION = "share-video";
    public static String EVENT_FEEDBACK_ACTION = "feedback-send";
    public static String EVENT_EDIT_PROFILE_ACTION = "edit-profile";
    public static String EVENT_FORGOT_PASSWORD_ACTION = "forgot-password";

    public static String VIDEO_PLAY_ACTION = "play-video";
    public static String VIDEO_DURATION_PLAY_ACTION = "duration-play-video";
    public static String VIDEO_COMPLETE_ACTION = "complete-video";
    public static String VIDEO_INCOMPLETE_ACTION = "incomplete-video";
    public static String VIDEO_AD_PLAY_ACTION = "ad-play-video";
    public static String VIDEO_AD_COMPLETE_ACTION = "ad-complete-video";
    public static String VIDEO_ERROR_ACTION = "error-video";

    public static String AD_INMOBI_REQUESTED = "ad_inmobi_requested";
    public static String AD_INMOBI_IMPRESSED = "ad_inmobi_impressed";
    public static String AD_INMOBI_CLICKED = "ad_inmobi_clicked";
    public static String AD_INMOBI_COMPLETED = "ad_inmobi_completed";
    public static String AD_DFP_REQUESTED = "ad_dfp_requested";
    public static String AD_DFP_IMPRESSED = "ad_dfp_impressed";
    public static String AD_DFP_CLICKED = "ad_dfp_clicked";
    public static String AD_DFP_SKIP = "ad_dfp_skip";
    public static String AD_DFP_COMPLETED = "ad_dfp_completed";
    public static String AD_DFP_FIRST_QUARTILE = "ad_dfp_first_quartile";
    public static String AD_DFP_MID = "ad_dfp_mid";
    public static String AD_DFP_THIRD_QUARTILE = "ad_dfp_third_quartile";

    public static String AD_FACEBOOK_REQUESTED = "ad_facebook_requested";
    public static String AD_FACEBOOK_IMPRESSED = "ad_facebook_impressed";
    public static String AD_FACEBOOK_COMPLETED = "ad_facebook_completed";
    public static String AD_FACEBOOK_CLICKED = "ad_facebook_clicked";

    public static String PARAM_INIT_APP = "initialization_apps";
    public static String PARAM_LANDING_ACT = "landing_page";
    public static String PARAM_EMAIL = "user_email";
    public static String PARAM_USER_ID = "user_id";
    public static String PARAM_LOGIN_TYPE = "login_type";
    public static String PARAM_AD_DFP_VAST = "ad_dfp_vast";
    public static String PARAM_ADS_PLAY_ON_SEC = "ads_play_on_sec";
    public static String PARAM_AD_INMOBI_PLACEMENT = "ad_inmobi_placement";
    public static String PARAM_AD_FACEBOOK_PLACEMENT = "ad_facebook_placement";

    /**
     * Assigned by the static initializer below, so getInstance returns a non-null value once the
     * class has finished loading.
     */
    private static volatile AnalitycsManager instance = null;

    public static AnalitycsManager getInstance() {
        return instance;
    }

    static {
        // Loading the class creates the single instance and hands it to the Application, so
        // callers never construct one themselves.
        instance = new AnalitycsManager();
        Application.getInstance().addManager(instance);
    }

    private AnalitycsManager() {

    }

    @Override
    public void onInitialized() {
        // Runs on a background thread; if no APP_TRACKER exists yet, the getTracker call here
        // creates and caches it.
        Application.getInstance().runInBackground(new Runnable() {
            public void run() {
                getTracker(TrackerName.APP_TRACKER).enableAdvertisingIdCollection(true);
                // Passing null and -1 tells hit to leave out the label and the numeric value, so
                // only category and action are sent.
                getInstance().hit(AnalitycsManager.EVENT_CATEGORY, AnalitycsManager.EVENT_INITIALIZATION_ACTION, null, -1);

                Bundle params = new Bundle();
                // The Firebase event carries the PARAM_INIT_APP key with a null string value.
                params.putString(AnalitycsManager.PARAM_INIT_APP, null);
                getInstance().hitFB("init_apps", params);
            }
        });
    }

    private FirebaseAnalytics getFirebaseAnalytics() {
        // The first call fetches the FirebaseAnalytics instance for the Application, and later
        // calls return the stored one.
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(Application.getInstance());
        return firebaseAnalytics;
    }

    /**
     * Returns the cached Tracker for trackerId and creates it on the first request; synchronized,
     * so two threads asking for the same kind cannot both create and store one.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application.getInstance());
            Tracker t;
            // APP_TRACKER is built from the PROPERTY_ID string, GLOBAL_TRACKER from the
            // global_tracker XML resource, and any other value, ECOMMERCE_TRACKER here, from the
            // ecommerce_tracker resource.
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            }
            else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            }else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            // Every new tracker gets advertising-ID collection and automatic activity tracking
            // before it is cached.
            t.enableAdvertisingIdCollection(true);
            t.enableAutoActivityTracking(true);
            trackers.put(trackerId, t);
            Log.d(TAG, "tracker id: " + trackerId);
        }
        return trackers.get(trackerId);
    }

    /**
     * Builds a Google Analytics event from category and action, where a null label and a value of
     * -1 mean "not set", so a real value of -1 cannot be sent; for example, hit("events",
     * "logout", null, -1) sends only category and action.
     */
    public void hit(String category, String action, String label, int value){
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action);

        if (label !=null) builder.setLabel(label);
        if (value != -1) builder.setValue(value);
        getTracker(TrackerName.APP_TRACKER).send(builder.build());
        // Each call also sends an empty screen-view hit on the same tracker, so one hit call makes
        // two sends.
        getTracker(TrackerName.APP_TRACKER).send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void hitFB(String eventName, Bundle bundle){
        getFirebaseAnalytics().logEvent(eventName, bundle);

    }

    /**
     * Reports one occurrence to both back ends. Google Analytics gets value as the event label and
     * no numeric value. Firebase gets an event named after action with the single string parameter
     * param=value. An exception thrown by either send is caught and printed instead of reaching
     * the caller.
     */
    public void hitAnalytic(String category, String action, String param, String value){
        try{
            getInstance().hit(category,action,value,-1);
            Bundle params = new Bundle();
            params.putString(param,value);
            getInstance().hitFB(action, params);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
