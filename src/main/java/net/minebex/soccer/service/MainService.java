/*
 * Keeps a service running that reports its start and destruction to Application and can put itself
 * in the foreground on request. onStartCommand calls Application.onServiceStarted only for
 * START_SERVICE_ACTION intents, and onDestroy calls onServiceDestroy. Bound clients get the
 * instance through ServiceBinder and call changeForeground or forceStopForeground. Those go
 * through the startForeground and stopForeground methods resolved by reflection in onCreate.
 */
package net.minebex.soccer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.ui.MainActivity;

public class MainService extends Service {

    /**
     * This differs from FileUploadService's 2222, so this notification and the upload notification
     * are posted as separate entries.
     */
    public static final int PERSISTENT_NOTIFICATION_ID = 1111;
    private static String TAG = MainService.class.getSimpleName();

    /**
     * Only start intents carrying this action are reported to Application; createIntent(ctx,
     * action) sets it.
     */
    public static String START_SERVICE_ACTION = "service.start";

    public static Intent createIntent(Context ctx) {
        return new Intent(ctx, MainService.class);
    }

    /**
     * Same explicit intent as the one-argument form, with the action added so onStartCommand can
     * tell a reporting start from a plain one.
     */
    public static Intent createIntent(Context ctx, String action) {
        Intent intent = createIntent(ctx);
        intent.setAction(action);
        return intent;
    }

    private Method startForeground;
    private Method stopForeground;
    private Notification persistentNotification;

    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        context = Application.getInstance().getApplicationContext();

        // If the lookup fails, both methods are null. The start wrapper then only posts the
        // notification, and the stop wrapper does nothing.
        try {
            startForeground = getClass().getMethod("startForeground", new Class[]{
                    Integer.TYPE, Notification.class});
            stopForeground = getClass().getMethod("stopForeground", new Class[]{
                    Boolean.TYPE});
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            startForeground = stopForeground = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Application is told of destruction after the base teardown has run.
        Application.getInstance().onServiceDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system recreates a START_STICKY service. Such restarts,
        // and intents with any other action, never call onServiceStarted.
        if (intent != null) {
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equals(START_SERVICE_ACTION)) {
                Application.getInstance().onServiceStarted();
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    /**
     * Builds a title-only notification whose tap opens MainActivity, cancelling any matching
     * pending intent first. It then enters the foreground under ID 1111; calling again replaces
     * the notification shown.
     */
    public void changeForeground() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notif = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentTitle("Nonton Soccers")
                .setContentIntent(resultPendingIntent)
                .build();

        startForegroundWrapper(notif);
    }

    /**
     * Leaves the foreground and always removes the notification too, because the wrapper passes
     * true.
     */
    public void forceStopForeground() {
        stopForegroundWrapper();
    }

    private int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.mipmap.ic_logo_app;
        }
        return R.mipmap.ic_logo_app;
    }

    /**
     * Invocation failures are only logged. Without the reflected method, the notification is
     * posted but the service does not gain foreground status.
     */
    private void startForegroundWrapper(Notification notification) {
        if (startForeground != null) {
            // Call Api Level 5 and above code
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
            // Call Api level less than 5
            try {
                // Normal Notification
                NotificationManager mNotifyManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotifyManager.notify(PERSISTENT_NOTIFICATION_ID, notification);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passing true removes the foreground notification along with the foreground state; nothing
     * happens when the method was not found.
     */
    private void stopForegroundWrapper() {
        if (stopForeground != null) {
            // Call Api Level 5 and above code
            Object[] stopArgs = new Object[] {
                    true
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
         * Gives bound clients this instance so they can call the foreground methods directly.
         */
        public MainService getService() {
            return MainService.this;
        }
    }
}
