/*
 * A singleton that adds itself to the Application as a manager when the class loads, so it
 * receives onInitialized. In onInitialized it asks Google Play Services, on a background thread,
 * whether it is available. It also hands out rising notification ids and cancels notifications
 * through the system NotificationManager.
 */
package net.minebex.soccer.manager;

import android.app.NotificationManager;

import com.google.android.gms.common.GoogleApiAvailability;

import net.minebex.soccer.Application;
import net.minebex.soccer.listener.OnInitializedListener;

public class PushNotificationManager implements OnInitializedListener {

    private static final String TAG = PushNotificationManager.class.getSimpleName();
    private static final PushNotificationManager instance;

    static {
        instance = new PushNotificationManager();
        // Runs during class initialization, so registration happens the first time this class is
        // touched, for example through getInstance.
        Application.getInstance().addManager(instance);
    }

    public static PushNotificationManager getInstance() {
        return instance;
    }

    /**
     * Base of the id counter; it is incremented before each return, so the first id handed out is
     * 1001.
     */
    private int DYNAMIC_NOTIFICATION_ID = 1000;

    @Override
    public void onInitialized() {
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                // result is not used
                apiAvailability.isGooglePlayServicesAvailable(Application.getInstance().getApplicationContext());
            }
        });
    }

    /**
     * Calls return 1001, 1002, 1003 and so on, one above the last for the life of the process.
     */
    public int getNotificationID() {
        DYNAMIC_NOTIFICATION_ID++;
        return DYNAMIC_NOTIFICATION_ID;
    }

    /**
     * Any exception from the lookup or the cancel is caught and printed, so the caller never sees
     * it.
     */
    public void close(int notificationID) {
        try {
            NotificationManager notifManager = (NotificationManager) Application.getInstance().getSystemService(Application.getInstance().NOTIFICATION_SERVICE);
            notifManager.cancel(notificationID);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike close, this has no try block, so an exception here reaches the caller.
     */
    public void closeAll() {
        NotificationManager notifManager = (NotificationManager) Application.getInstance().getSystemService(Application.getInstance().NOTIFICATION_SERVICE);
        notifManager.cancelAll();
    }
}
