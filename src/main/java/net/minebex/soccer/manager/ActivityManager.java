package net.minebex.soccer.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.minebex.soccer.Application;
import net.minebex.soccer.service.MainService;
import net.minebex.soccer.ui.CategoryMixActivity;
import net.minebex.soccer.ui.DeepLinkActivity;
import net.minebex.soccer.ui.ListMenuActivity;
import net.minebex.soccer.ui.LoadActivity;
import net.minebex.soccer.ui.MainActivity;
import net.minebex.soccer.ui.MultiTabActivity;
import net.minebex.soccer.ui.QuizActivity;
import net.minebex.soccer.ui.QuizDetailsActivity;
import net.minebex.soccer.ui.VODActivity;
import net.minebex.soccer.ui.VODDetailsActivity;
import net.minebex.soccer.ui.VODListActivity;
import net.minebex.soccer.ui.VideoUpload;
import net.minebex.soccer.ui.VotingActivity;
import net.minebex.soccer.ui.VotingDetailsActivity;
import net.minebex.soccer.ui.WebviewActivity;
import net.minebex.soccer.ui.content.BaseContent;
import net.minebex.soccer.ui.content.DeeplinkObj;
import net.minebex.soccer.ui.content.FileObj;
import net.minebex.soccer.ui.content.MenuObj;
import net.minebex.soccer.ui.content.QuizObj;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.ui.content.VotingObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live activities, shows the splash while the app starts, closes the whole app, and
 * opens the screen that belongs to each kind of content.
 */
public class ActivityManager {

    private static final String TAG = ActivityManager.class.getSimpleName();

    private static final ActivityManager instance = new ActivityManager();

    public static ActivityManager getInstance() {
        return instance;
    }

    /**
     * Created and not yet destroyed, oldest first. Touched on the main thread only.
     */
    private final List<Activity> activities;

    /**
     * The Application for which the splash has been started; one splash per process.
     */
    private Application splashShownFor;

    private ActivityManager() {
        activities = new ArrayList<>();
    }

    //region ---------- LIFECYCLE --------------

    /**
     * Called by each screen before its super.onCreate. The first screen of a process that is not
     * yet initialised puts the splash (LoadActivity) on top; the splash starts MainService.
     */
    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate " + activity);
        activities.add(activity);

        if (activity instanceof LoadActivity) {
            splashShownFor = Application.getInstance();
        } else if (!Application.getInstance().isInitialized()
                && splashShownFor != Application.getInstance()) {
            splashShownFor = Application.getInstance();
            activity.startActivity(LoadActivity.createIntent(activity));
        }
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume " + activity);
    }

    public void onPause(Activity activity) {
        Log.d(TAG, "onPause " + activity);
    }

    public void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy " + activity);
        activities.remove(activity);
    }

    /**
     * Closes the whole app: every live screen is finished and MainService stopped, whose
     * destruction marks the application as closing.
     */
    public void cancelTask(Activity activity) {
        Log.d(TAG, "cancelTask from " + activity);
        for (Activity live : new ArrayList<>(activities)) {
            live.finish();
        }
        activity.stopService(MainService.createIntent(activity));
    }

    //endregion

    //region ---------- ROUTING --------------

    /**
     * Opens the screen of a content item tapped in a list. Ads, cards and null open nothing.
     */
    public void itemClick(Activity activity, BaseContent content) {
        if (activity == null || content == null) {
            return;
        }

        if (content instanceof MenuObj) {
            MenuObj obj = (MenuObj) content;
            startActivity(obj.getTitle(), obj.getNextMenu(), activity);
        } else if (content instanceof QuizObj) {
            QuizObj obj = (QuizObj) content;
            if (obj.getQuestionEndpoint() != null) {
                activity.startActivity(QuizDetailsActivity.createIntent(activity, obj.getQuestionEndpoint(), obj.getTitle()));
            }
        } else if (content instanceof VotingObj) {
            VotingObj obj = (VotingObj) content;
            if (obj.getQuestionEndpoint() != null) {
                activity.startActivity(VotingDetailsActivity.createIntent(activity, obj.getQuestionEndpoint(), obj.getTitle()));
            }
        } else if (content instanceof FileObj) {
            activity.startActivity(VideoUpload.createIntent(activity, (FileObj) content));
        } else if (content instanceof VideoObj) {
            VideoObj obj = (VideoObj) content;
            if (obj.getTypeItem() == TypeContent.video_streaming) {
                activity.startActivity(VODDetailsActivity.createIntent(activity, obj));
            } else if (obj.getTypeItem() == TypeContent.video_category) {
                activity.startActivity(VODActivity.createIntent(activity, obj));
            }
        } else if (content instanceof DeeplinkObj) {
            activity.startActivity(DeepLinkActivity.createIntent(activity, DeepLinkActivity.INTERNAL_DEEPLINK_ACTION, (DeeplinkObj) content));
        }
    }

    /**
     * Opens the screen for an endpoint. A null endpoint or a type without a screen opens nothing.
     */
    public void startActivity(String title, EndpointAPI endpointAPI, Activity activity) {
        Intent intent = createIntent(title, endpointAPI, activity);
        if (intent != null) {
            activity.startActivity(intent);
        } else {
            Log.d(TAG, "no screen for " + (endpointAPI == null ? null : endpointAPI.getTypeContent()));
        }
    }

    /**
     * The Intent of the screen for an endpoint; the main screen's when the type has no screen of
     * its own, so the result is never null.
     */
    public Intent getIntentActivity(String title, EndpointAPI endpointAPI, Context context) {
        Intent intent = createIntent(title, endpointAPI, context);
        if (intent == null) {
            intent = MainActivity.createIntent(context);
        }
        return intent;
    }

    private Intent createIntent(String title, EndpointAPI endpointAPI, Context context) {
        if (endpointAPI == null || endpointAPI.getTypeContent() == null) {
            return null;
        }

        switch (endpointAPI.getTypeContent()) {
            case list_menu:
                return ListMenuActivity.createIntent(context, title, endpointAPI);
            case content_mix:
                return CategoryMixActivity.createIntent(context, title, endpointAPI);
            case multitab:
                return MultiTabActivity.createIntent(context, endpointAPI);
            case list_quiz:
                return QuizActivity.createIntent(context, title, endpointAPI);
            case list_voting:
                return VotingActivity.createIntent(context, title, endpointAPI);
            case list_question_quiz:
            case question_quiz:
                return QuizDetailsActivity.createIntent(context, endpointAPI, title);
            case list_question_voting:
            case question_voting:
                return VotingDetailsActivity.createIntent(context, endpointAPI, title);
            case list_category_video:
                return VODListActivity.createIntent(context, endpointAPI);
            case video_category:
                return VODActivity.createIntent(context, VODActivity.ENDPOINT_VIDEO_CATEGORY_EXTRA, endpointAPI);
            case list_video:
                return VODActivity.createIntent(context, VODActivity.ENDPOINT_LIST_VIDEO_EXTRA, endpointAPI);
            case video_streaming:
                return VODDetailsActivity.createIntent(context, endpointAPI);
            case upload_menu:
                return VideoUpload.createIntent(context, endpointAPI);
            case deeplink:
                return DeepLinkActivity.createIntent(context, DeepLinkActivity.INTERNAL_DEEPLINK_ACTION, endpointAPI);
            case open_browser:
            case text_display:
                return WebviewActivity.createIntent(context, title, endpointAPI.getUrl());
            default:
                return null;
        }
    }

    //endregion
}
