/*
 * Runs video uploads through the native upload commands and shows their progress in one shared
 * notification. start builds the JSON parameters, creates a native transfer, and stores its
 * FileUploadInfo in currentUploadingProcess under the returned transfer ID; update, progress,
 * onChange and the query methods all read that map. Progress arrives through the OnUploadingVideo
 * listener registered in onCreate, and network changes arrive through OnNetworkChangedListener,
 * which pauses or resumes transfers through update. The service enters the foreground when a
 * transfer's notification starts. It leaves the foreground once the map is emptied by a stop, a
 * completion or a limit error, and bound clients reach the instance through ServiceBinder.
 */
package net.minebex.soccer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.InterfaceClass;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.OnNetworkChangedListener;
import net.minebex.soccer.listener.OnUploadingVideo;
import net.minebex.soccer.manager.NetworkState;
import net.minebex.soccer.manager.PreferencesManager;
import net.minebex.soccer.ui.UploaderControlActivity;
import net.minebex.soccer.ui.helper.FileUploadInfo;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadService extends Service implements OnUploadingVideo, OnNetworkChangedListener {

    /**
     * Every transfer posts to this one ID, so concurrent uploads overwrite a single notification
     * rather than getting one each. The ID differs from MainService's 1111, so the two services'
     * notifications stay separate.
     */
    public static final int PERSISTENT_NOTIFICATION_ID = 2222;
    private static String TAG = FileUploadService.class.getSimpleName();

    /**
     * Action codes for update; any other value is ignored there, and onChange only ever sends
     * PAUSE or RESUME.
     */
    public static int RESUME = 1;
    public static int PAUSE = 2;
    public static int STOP = 3;

    /**
     * These are resolved by reflection in onCreate and are null when the lookup fails. In that
     * case the start wrapper only posts the notification and the stop wrapper does nothing.
     */
    private Method startForeground;
    private Method stopForeground;
    /**
     * Set by startNotificationProgress to the builder of the most recently started transfer.
     * progress edits and reposts it for whichever transfer reports, so the notification shows the
     * last report received.
     */
    private NotificationCompat.Builder currentNotification;
    private NotificationManager notifyManager;
    private InterfaceClass nativeClass;
    /**
     * Maps transfer ID to upload info and is held only in memory, so a recreated service starts
     * with an empty map. Entries leave only on STOP, completion, quota or schedule errors; the
     * other error states keep them.
     */
    private Map<Integer, FileUploadInfo> currentUploadingProcess;

    private Context context;

    public static Intent createIntent(Context ctx) {
        return new Intent(ctx, FileUploadService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Application context, used for the colour lookup when the notification is built.
        context = Application.getInstance().getApplicationContext();

        try {
            // getMethod on the runtime class finds the public Service methods. A
            // NoSuchMethodException nulls both, so each wrapper takes its fallback.
            startForeground = getClass().getMethod("startForeground", new Class[]{
                    Integer.TYPE, Notification.class});
            stopForeground = getClass().getMethod("stopForeground", new Class[]{
                    Boolean.TYPE});
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            startForeground = stopForeground = null;
        }

        currentUploadingProcess = new HashMap<>();
        nativeClass = InterfaceClass.getInstance();
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Registering here lets this instance receive network and upload callbacks; onDestroy
        // removes both registrations so a destroyed service gets neither.
        Application.getInstance().addListener(OnNetworkChangedListener.class, this);
        Application.getInstance().addListener(OnUploadingVideo.class, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Application.getInstance().removeListener(OnNetworkChangedListener.class, this);
        Application.getInstance().removeListener(OnUploadingVideo.class, this);
    }

    @Override
    public void onChange(NetworkState ns) {
        if (ns == NetworkState.available) {
            // Both loops call update only with PAUSE or RESUME, which never remove entries, so the
            // key-set iterator stays valid while updating.
            Iterator<Integer> iterator = currentUploadingProcess.keySet().iterator();

            while(iterator.hasNext()) {
                // The connection type is re-read for each transfer. It is 1 when Wi-Fi is
                // connected or connecting, 2 when only mobile is, and 0 for neither; Wi-Fi wins
                // when both report.
                ConnectivityManager connManager = (ConnectivityManager) Application.getInstance().
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                int typeNetwork = 0;
                if (mWifi != null && mWifi.isConnectedOrConnecting()) {
                    typeNetwork = 1;
                } else if (mMobile != null && mMobile.isConnectedOrConnecting()) {
                    typeNetwork = 2;
                }

                // Example: with video_upload true, Wi-Fi off and mobile on, typeNetwork is 2, so a
                // RUNNING transfer is paused. When Wi-Fi returns, typeNetwork becomes 1 and that
                // PAUSED transfer is resumed. With the flag false (the default), paused transfers
                // resume on any available network.
                boolean options_upload = PreferencesManager.getBoolean("video_upload", false);
                // The fetched info is non-null, because start dereferences its argument before
                // storing it.
                int transferID = iterator.next();
                FileUploadInfo fui = currentUploadingProcess.get(transferID);
                if (options_upload && typeNetwork == 2) {
                    if (fui.state == InterfaceClass.RUNNING_STATE) {
                        update(transferID, PAUSE);
                    }
                } else {
                    // resume upload only work when upload was paused because of interrupt
                    if (fui.state == InterfaceClass.PAUSED_STATE) {
                        update(transferID, RESUME);
                    }
                }
            }
        } else if (ns == NetworkState.unavailable) {
            // Losing the network pauses every running transfer. Switch labels in progress must be
            // distinct, so entries in created or error states never match RUNNING_STATE and are
            // left as they are.
            Iterator<Integer> iterator = currentUploadingProcess.keySet().iterator();
            while(iterator.hasNext()) {
                int transferID = iterator.next();
                FileUploadInfo fui = currentUploadingProcess.get(transferID);
                if (fui.state == InterfaceClass.RUNNING_STATE) {
                    update(transferID, PAUSE);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not read here, and a recreated instance begins with an empty transfer map.
        return START_STICKY;
    }

    /**
     * Returns the native transfer ID. A JSONException from a put escapes before any native
     * transfer is created. An ID already in the map would have its entry replaced.
     */
    public int start(FileUploadInfo fileUploadInfo) throws JSONException {
        // An absent session property yields an empty session ID, which is passed to the native
        // command as is.
        String session_id = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                Application.getInstance().getString(R.string.account_session_id_prop), "");
        String videoFullPath;

        // The edited file takes precedence; originalPath is used only when no edited path is set.
        if (fileUploadInfo.editedPath != null) {
            videoFullPath = fileUploadInfo.editedPath;
        } else {
            videoFullPath = fileUploadInfo.originalPath;
        }

        // create json param
        JSONObject paramJson = new JSONObject();
        // Each optional field is written only when non-null, so the JSON holds just the keys the
        // caller filled. user_agent, platform and content_type are added every time.
        if (fileUploadInfo.paramCategoryId != null) {
            paramJson.put("upload_category_id", fileUploadInfo.paramCategoryId);
        }

        if (fileUploadInfo.paramUploadId != null) {
            paramJson.put("upload_id", fileUploadInfo.paramUploadId);
        }

        if (fileUploadInfo.paramUploadType != null) {
            paramJson.put("upload_type", fileUploadInfo.paramUploadType);
        }

        if (fileUploadInfo.paramWhiteLabelId != null) {
            paramJson.put("white_label_id", fileUploadInfo.paramWhiteLabelId);
        }

        if (fileUploadInfo.paramComment != null) {
            paramJson.put("user_comment", fileUploadInfo.paramComment);
        }

        String userAgentStr = Util.getUserAgentApp();
        String platformStr = getString(R.string.platform);
        paramJson.put("user_agent", userAgentStr);

        paramJson.put("platform", platformStr);
        paramJson.put("content_type", "video/mp4");

        Log.d(TAG, "Video upload: " + videoFullPath);
        Log.d(TAG, "Param upload: " + paramJson.toString());

        // The returned ID becomes the map key that later update and progress calls look up.
        int transferID = nativeClass.NativeUpCommandCreate(videoFullPath, session_id, paramJson.toString());

        currentUploadingProcess.put(transferID, fileUploadInfo);
        // Started as well as bound, so the uploads outlive the screens that bind it: each unbinds
        // when it closes.
        startService(createIntent(this));

        // Shows this transfer's notification, enters the foreground, and replaces the builder that
        // progress edits.
        startNotification(transferID);

        return transferID;
    }

    /**
     * A transfer ID of 0 is ignored silently, and an unknown ID is only logged. Only STOP removes
     * the entry; when that leaves the map empty, foreground is left with the notification removed
     * (true), unlike completion, which keeps the message. The session ID is re-read on each call.
     */
    public void update(int transferID, int action) {
        String session_id = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                Application.getInstance().getString(R.string.account_session_id_prop), "");

        if (transferID != 0) {
            if (currentUploadingProcess.containsKey(transferID)) {
                if (action == PAUSE) {
                    nativeClass.NativeUpCommandPause(transferID, session_id);
                } else if (action == RESUME) {
                    nativeClass.NativeUpCommandStart(transferID, session_id);
                } else if (action == STOP) {
                    nativeClass.NativeUpCommandStop(transferID, session_id);

                    currentUploadingProcess.remove(transferID);
                    if (currentUploadingProcess.size() == 0) {
                        stopForegroundWrapper(true);
                    }
                }
            } else {
                Log.d(TAG, "No transfer ID process");
            }
        }
    }

    /**
     * Returns true while any entry remains, including transfers that ended in a non-removing error
     * such as a CRC or server error.
     */
    public boolean isUploadingProcessCurrenly() {
        if (currentUploadingProcess.size() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the stored info, or null for an unknown ID; the conditional gives the same result as
     * a plain get.
     */
    public FileUploadInfo getFileUploadInfo(int transferID) {
        return currentUploadingProcess.get(transferID) != null ?
                currentUploadingProcess.get(transferID) : null;
    }

    /**
     * Ignores IDs absent from the map, including ones already removed by completion, STOP or a
     * limit error. For a tracked ID it records the new state and percentage on the shared
     * FileUploadInfo.
     */
    @Override
    public void progress(int transferID, int procentase, int state) {
        Log.d(TAG, "progress -- " + transferID + " " + procentase + " " + state);
        if (currentUploadingProcess.get(transferID) != null) {
            FileUploadInfo fileUploadInfo = currentUploadingProcess.get(transferID);
            fileUploadInfo.state = state;
            fileUploadInfo.procentase = procentase;

            // The bar is set and posted for every state before the switch, so CREATED and the
            // error states also show the reported value. For example, 42 draws the bar at 42 of
            // 100.
            currentNotification.setProgress(100, procentase, false);
            notifyManager.notify(PERSISTENT_NOTIFICATION_ID, currentNotification.build());

            switch (state) {
                case InterfaceClass.RUNNING_STATE: // in progress
                    // A report of 42 while running sets the text to "42%".
                    currentNotification.setContentText(String.valueOf(procentase) + "%");
                    notifyManager.notify(PERSISTENT_NOTIFICATION_ID, currentNotification.build());
                    break;
                case InterfaceClass.CREATED_STATE:
                    break;
                case InterfaceClass.PAUSED_STATE: // paused
                    currentNotification.setContentText(getString(R.string.upload_paused_msg));
                    notifyManager.notify(PERSISTENT_NOTIFICATION_ID, currentNotification.build());
                    break;
                case InterfaceClass.COMPLETED_STATE: // completed
                    currentNotification.setContentText(getString(R.string.upload_completed_msg))
                            .setProgress(0, 0, false);
                    notifyManager.notify(PERSISTENT_NOTIFICATION_ID, currentNotification.build());

                    // The entry is removed so later callbacks for this ID are dropped. Like
                    // update(STOP), foreground is left only once no entries remain, and the
                    // completion message stays shown.
                    currentUploadingProcess.remove(transferID);
                    if (currentUploadingProcess.size() == 0) {
                        stopForegroundWrapper(false);
                    }
                    break;
                // CRC, session, internal and server errors only change the text. The entry stays
                // in the map, so isUploadingProcessCurrenly keeps returning true and the service
                // stays in the foreground.
                case InterfaceClass.CRC_ERROR_STATE: // crc
                    currentNotification.setContentText(getString(R.string.upload_crc_error_msg));
                    notifyManager.notify(PERSISTENT_NOTIFICATION_ID, currentNotification.build());
                    break;
                case InterfaceClass.SESSION_ERROR_STATE: // session
                    currentNotification.setContentText(
                            getString(R.string.upload_session_error_msg));
                    notifyManager.notify(PERSISTENT_NOTIFICATION_ID, currentNotification.build());
                    break;
                case InterfaceClass.INTERNAL_ERROR_STATE: // internal
                    currentNotification.setContentText(
                            getString(R.string.upload_internal_error_msg));
                    notifyManager.notify(PERSISTENT_NOTIFICATION_ID, currentNotification.build());
                    break;
                case InterfaceClass.SERVER_ERROR_STATE: // server
                    currentNotification.setContentText(getString(R.string.upload_server_error_msg));
                    notifyManager.notify(PERSISTENT_NOTIFICATION_ID, currentNotification.build());
                    break;
                // Shows the same text as SESSION_ERROR_STATE and keeps the entry.
                case InterfaceClass.ERROR_INVALID_SESSION: // session
                    currentNotification.setContentText(
                            getString(R.string.upload_session_error_msg));
                    notifyManager.notify(PERSISTENT_NOTIFICATION_ID, currentNotification.build());
                    break;
                // Quota and schedule limits end the transfer the same way as completion: the entry
                // is removed, the bar is cleared and foreground is stopped once no entries remain.
                case InterfaceClass.ERROR_FILE_UPLOAD_QUOTA_EXCEEDED: // quota limit exceeded
                    currentNotification.setContentText(getString(R.string.upload_quota_exceeded_msg))
                            .setProgress(0, 0, false);
                    notifyManager.notify(PERSISTENT_NOTIFICATION_ID, currentNotification.build());

                    currentUploadingProcess.remove(transferID);
                    if (currentUploadingProcess.size() == 0) {
                        stopForegroundWrapper(false);
                    }
                    break;
                case InterfaceClass.ERROR_FILE_UPLOAD_OUTSIDE_SCHEDULE: // limit out side schedule
                    currentNotification.setContentText(getString(R.string.upload_outside_schedule_msg))
                            .setProgress(0, 0, false);
                    notifyManager.notify(PERSISTENT_NOTIFICATION_ID, currentNotification.build());

                    currentUploadingProcess.remove(transferID);
                    if (currentUploadingProcess.size() == 0) {
                        stopForegroundWrapper(false);
                    }
                    break;
                // An unlisted state shows its raw code; for example, a state of 99 reads "Error:
                // 99".
                default:
                    currentNotification.setContentText("Error: " + state);
                    notifyManager.notify(PERSISTENT_NOTIFICATION_ID, currentNotification.build());
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder returns this same service instance.
        return new ServiceBinder();
    }

    /**
     * Builds a fresh notification for each started transfer, with a tap target built for this
     * transferID. FLAG_CANCEL_CURRENT cancels any matching pending intent before a new one is
     * made. Because the ID is shared, this notification replaces the one shown for any earlier
     * transfer.
     */
    public void startNotification(int transferID) {

        Intent notificationIntent = UploaderControlActivity.createIntent(this, transferID);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        mBuilder.setSmallIcon(getNotificationIcon())
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentTitle(getString(R.string.video_upload_notification));

        if (resultPendingIntent != null) {
            mBuilder.setContentIntent(resultPendingIntent);
        }

        FileUploadService.this.startNotificationProgress(mBuilder);
    }

    private int getNotificationIcon() {
        return R.mipmap.ic_logo_app;
    }

    /**
     * The builder is kept for progress. The bar starts full (100 of 100) until the first report
     * sets the real percentage. The notification is posted and then made the foreground
     * notification under the same ID.
     */
    private void startNotificationProgress(NotificationCompat.Builder builder) {
        currentNotification = builder;

        builder.setProgress(100, 100, false);
        Notification notification = builder.build();
        notifyManager.notify(PERSISTENT_NOTIFICATION_ID, notification);
        startForegroundWrapper(notification);
    }

    /**
     * On success the service runs in the foreground with this notification, and invocation
     * failures are only logged. Without the method, the notification is just posted, which shows
     * it without foreground status.
     */
    private void startForegroundWrapper(Notification notification) {
        if (startForeground != null) {
            Object[] startArgs = new Object[] {
                    PERSISTENT_NOTIFICATION_ID,
                    notification
            };

            try {
                startForeground.invoke(this, startArgs);
            } catch (InvocationTargetException e) {
                Log.w(TAG, "Unable to invoke startForeground" + e);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "Unable to invoke startForeground" + e);
            }
        } else {
            try {
                NotificationManager mNotifyManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotifyManager.notify(PERSISTENT_NOTIFICATION_ID, notification);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * true (from STOP) also removes the notification; false (completion, quota, schedule) keeps
     * the final message visible. Nothing happens when the method was not found.
     */
    private void stopForegroundWrapper(boolean removeNotification) {
        if (stopForeground != null) {
            Object[] stopArgs = new Object[] {
                    removeNotification
            };

            try {
                stopForeground.invoke(this, stopArgs);
            } catch (InvocationTargetException e) {
                Log.w(TAG, "Unable to invoke stopForeground" + e);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "Unable to invoke stopForeground" + e);
            }
        }
    }

    /**
     * Binder that gives bound clients access to this service
     */
    public class ServiceBinder extends Binder {
        /**
         * Gives a bound client the running instance so it can call start, update and the query
         * methods directly.
         */
        public FileUploadService getService() {
            return FileUploadService.this;
        }
    }
}
