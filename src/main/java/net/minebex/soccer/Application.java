package net.minebex.soccer;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.BaseUIListener;
import net.minebex.soccer.listener.OnCloseListener;
import net.minebex.soccer.listener.OnInitializedListener;
import net.minebex.soccer.listener.OnLoadListener;
import net.minebex.soccer.listener.OnNetworkChangedListener;
import net.minebex.soccer.listener.OnSilentPush;
import net.minebex.soccer.listener.OnSilentPushContent;
import net.minebex.soccer.listener.OnUploadingVideo;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.AnalitycsManager;
import net.minebex.soccer.manager.CacheEndpointManager;
import net.minebex.soccer.manager.DatabaseManager;
import net.minebex.soccer.manager.InboxManager;
import net.minebex.soccer.manager.NetworkManager;
import net.minebex.soccer.manager.NetworkState;
import net.minebex.soccer.manager.PushNotificationManager;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The application: managers register here from their static initialisers and are initialised
 * when MainService starts; screens and services register UI listeners for app-wide events. Also
 * runs work in the background or on the UI thread, holds the Volley queue and shows the common
 * dialogs.
 */
public class Application extends android.app.Application {

    private static final String TAG = Application.class.getSimpleName();

    private static volatile Application instance;

    public static Application getInstance() {
        return instance;
    }

    /**
     * Managers by the interfaces they implement. Static, since each manager registers only once,
     * when its class is loaded.
     */
    private static final List<OnLoadListener> loadListeners = new CopyOnWriteArrayList<>();
    private static final List<OnInitializedListener> initializedListeners = new CopyOnWriteArrayList<>();
    private static final List<OnCloseListener> closeListeners = new CopyOnWriteArrayList<>();

    /**
     * UI listeners by the listener interface they were added for.
     */
    private final Map<Class<? extends BaseUIListener>, Collection<? extends BaseUIListener>> uiListeners;

    /**
     * One thread, so background writes run in the order they were submitted.
     */
    private final ExecutorService backgroundExecutor;

    private final Handler handler;

    private RequestQueue requestQueue;

    /**
     * Progress dialog shown over each activity. Touched on the UI thread only.
     */
    private final Map<Activity, MaterialDialog> progressDialogs;

    private volatile boolean initialized;

    private volatile boolean closing;

    public Application() {
        instance = this;
        uiListeners = new HashMap<>();
        handler = new Handler(Looper.getMainLooper());
        progressDialogs = new WeakHashMap<>();
        backgroundExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "Background executor service");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    //region ---------- STATE --------------

    /**
     * True once MainService has started and every manager has been initialised.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * True once MainService has been destroyed.
     */
    public boolean isClosing() {
        return closing;
    }

    /**
     * Called by MainService when started with its start action. Loads every manager class so each
     * registers, opens the database (creating the tables), then runs each onLoad and each
     * onInitialized. Runs once per process.
     */
    public void onServiceStarted() {
        if (initialized) {
            return;
        }
        Log.d(TAG, "onServiceStarted");

        APIManager.getInstance();
        AnalitycsManager.getInstance();
        CacheEndpointManager.getInstance();
        InboxManager.getInstance();
        NetworkManager.getInstance();
        PushNotificationManager.getInstance();
        DatabaseManager.getInstance().getWritableDatabase();

        for (OnLoadListener listener : loadListeners) {
            listener.onLoad();
        }
        for (OnInitializedListener listener : initializedListeners) {
            listener.onInitialized();
        }
        initialized = true;
    }

    /**
     * Called when MainService is destroyed: the app is closing and each manager releases what it
     * holds.
     */
    public void onServiceDestroy() {
        Log.d(TAG, "onServiceDestroy");
        closing = true;
        for (OnCloseListener listener : closeListeners) {
            listener.onClose();
        }
    }

    //endregion

    //region ---------- MANAGERS AND LISTENERS --------------

    /**
     * Registers a manager under each of OnLoadListener, OnInitializedListener and OnCloseListener
     * that it implements.
     */
    public void addManager(Object manager) {
        if (manager instanceof OnLoadListener) {
            loadListeners.add((OnLoadListener) manager);
        }
        if (manager instanceof OnInitializedListener) {
            initializedListeners.add((OnInitializedListener) manager);
        }
        if (manager instanceof OnCloseListener) {
            closeListeners.add((OnCloseListener) manager);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BaseUIListener> Collection<T> getListeners(Class<T> listenerClass) {
        synchronized (uiListeners) {
            Collection<T> collection = (Collection<T>) uiListeners.get(listenerClass);
            if (collection == null) {
                collection = new CopyOnWriteArrayList<>();
                uiListeners.put(listenerClass, collection);
            }
            return collection;
        }
    }

    public <T extends BaseUIListener> void addListener(Class<T> listenerClass, T listener) {
        getListeners(listenerClass).add(listener);
    }

    public <T extends BaseUIListener> void removeListener(Class<T> listenerClass, T listener) {
        getListeners(listenerClass).remove(listener);
    }

    public void onNetworkChange(NetworkState state) {
        for (OnNetworkChangedListener listener : getListeners(OnNetworkChangedListener.class)) {
            listener.onChange(state);
        }
    }

    /**
     * Called from the push worker thread; the listeners run on the UI thread.
     */
    public void onSilentPush() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnSilentPush listener : getListeners(OnSilentPush.class)) {
                    listener.onSilentPush();
                }
            }
        });
    }

    public void onSilentPushContent(Map<String, String> data) {
        for (OnSilentPushContent listener : getListeners(OnSilentPushContent.class)) {
            listener.onSilentPushContent(data);
        }
    }

    /**
     * Called from the uploader's thread; the listeners get (id, percent, state) on the UI thread.
     */
    public void onUploadingVideo(final int id, final int percent, final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnUploadingVideo listener : getListeners(OnUploadingVideo.class)) {
                    listener.progress(id, percent, state);
                }
            }
        });
    }

    //endregion

    //region ---------- THREADS AND REQUESTS --------------

    public void runInBackground(final Runnable runnable) {
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    Log.e(TAG, "background task failed: " + android.util.Log.getStackTraceString(e));
                }
            }
        });
    }

    public void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    public void runOnUiThreadDelay(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        getRequestQueue().cancelAll(tag);
    }

    //endregion

    //region ---------- SESSION --------------

    /**
     * Signs the user out on this device: the account state becomes "not signed in" and every
     * other stored account property is removed.
     */
    public void clearSession() {
        PropertyTable table = PropertyTable.getInstance();
        String user = PropertyTable.GLOBAL_PROPERTY;

        table.set(user, getString(R.string.account_state_prop), PropertyTable.SIGNIN_NOT_YET_STATE);

        int[] accountProperties = new int[]{
                R.string.account_session_id_prop,
                R.string.account_user_id_prop,
                R.string.account_username_prop,
                R.string.account_name_prop,
                R.string.account_nickname_prop,
                R.string.account_email_prop,
                R.string.account_password_prop,
                R.string.account_phone_prop,
                R.string.account_country_number_prop,
                R.string.account_gender_prop,
                R.string.account_dob_prop,
                R.string.account_province_prop,
                R.string.account_profile_photo_url,
                R.string.account_auth_type
        };
        for (int property : accountProperties) {
            table.remove(user, getString(property));
        }
    }

    /**
     * Drops the session on this device only; the server is not told.
     */
    public void forceLocalLogout() {
        Log.d(TAG, "forceLocalLogout");
        clearSession();
    }

    /**
     * As forceLocalLogout(), asked for by the given screen, which stays open.
     */
    public void forceLocalLogout(Activity activity) {
        Log.d(TAG, "forceLocalLogout from " + activity);
        clearSession();
    }

    //endregion

    //region ---------- DIALOGS AND SHARING --------------

    /**
     * Shows an indeterminate progress dialog over the activity, with the message when one is
     * given. A second call while it shows only changes the message. Nothing happens for a missing
     * or finishing activity.
     */
    public void showProgressDialog(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        boolean hasMessage = message != null && !message.isEmpty();

        MaterialDialog dialog = progressDialogs.get(activity);
        if (dialog != null && dialog.isShowing()) {
            if (hasMessage) {
                dialog.setContent(message);
            }
            return;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity).progress(true, 0);
        if (hasMessage) {
            builder.content(message);
        }
        progressDialogs.put(activity, builder.show());
    }

    /**
     * Dismisses the activity's progress dialog, if one shows. Nothing happens for a missing
     * activity or when no dialog shows; a destroyed activity's dialog is only forgotten.
     */
    public void hideProgressDialog(Activity activity) {
        if (activity == null) {
            return;
        }
        MaterialDialog dialog = progressDialogs.remove(activity);
        if (dialog != null && dialog.isShowing() && !activity.isDestroyed()) {
            dialog.dismiss();
        }
    }

    public void showSingleButtonDialog(Activity activity, DialogMessage dialogMessage, String buttonText) {
        showSingleButtonDialog(activity, dialogMessage, buttonText, null);
    }

    /**
     * Shows the message with one button. The button calls the callback, if any, and then
     * dismisses the dialog. Nothing happens for a missing or finishing activity.
     */
    public void showSingleButtonDialog(Activity activity, DialogMessage dialogMessage, String buttonText,
                                       final DialogView.SingleButtonCallback callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        new DialogView(activity)
                .setTitle(dialogMessage.getTitle())
                .setMessage(dialogMessage.getMessage())
                .setSingleButton(buttonText, new DialogView.SingleButtonCallback() {
                    @Override
                    public void onClick(DialogView dialog) {
                        if (callback != null) {
                            callback.onClick(dialog);
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Opens the system share sheet with the title as subject and the URL as text.
     */
    public void shareIntent(String title, String url) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, url);

        Intent chooser = Intent.createChooser(share, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);
    }

    //endregion
}
