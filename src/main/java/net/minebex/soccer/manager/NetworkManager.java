/*
 * Tracks whether the device has a usable network and reports each change to the Application as a
 * NetworkState. The constructor reads the active network once to set type, suspended and state.
 * onInitialized registers the Connectivity receiver and applies the wake-lock and Wi-Fi-lock
 * settings, and onClose unregisters the receiver and releases the Wi-Fi lock. onNetworkChange
 * compares the new network with the stored type and suspended flag. It then calls at most one of
 * onAvailable, onSuspend, onResume or onUnavailable, each of which sets state and forwards it to
 * the Application.
 */
package net.minebex.soccer.manager;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import net.minebex.soccer.Application;
import net.minebex.soccer.listener.OnCloseListener;
import net.minebex.soccer.listener.OnInitializedListener;
import net.minebex.soccer.receiver.Connectivity;
import net.minebex.soccer.util.Log;

public class NetworkManager implements OnCloseListener, OnInitializedListener {

    //region ---------- INSTANCE --------------
    private final static String TAG = NetworkManager.class.getSimpleName();
    /**
     * Created eagerly during class initialization, before the static block below registers it; it
     * reads the Application's context, so the Application instance must already exist.
     */
    private final static NetworkManager instance = new NetworkManager(Application.getInstance().getApplicationContext());

    public static NetworkManager getInstance() {
        return instance;
    }

    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    private final WifiManager.WifiLock wifiLock;
    private final PowerManager.WakeLock wakeLock;
    private final Connectivity connectivityReceiver = new Connectivity();

    /**
     * ConnectivityManager type code of the current network, or null when no network is connected
     * or suspended.
     */
    private Integer type;
    /**
     * True while the current network is in the SUSPENDED state.
     */
    private boolean suspended;
    private NetworkState state;

    private NetworkManager(final Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        type = getType(networkInfo);
        suspended = isSuspended(networkInfo);

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Both locks are made non-counted below, so a single release undoes any number of acquire
        // calls and the settings methods can be called repeatedly.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Wifi Lock");
        wifiLock.setReferenceCounted(false);

        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wake Lock");
        wakeLock.setReferenceCounted(false);

        // The state starts from the initial network, as type and suspended do.
        state = type == null ? NetworkState.unavailable : suspended ? NetworkState.suspended : NetworkState.available;
    }

    static {
        Application.getInstance().addManager(instance);
    }

    private Integer getType(final NetworkInfo networkInfo) {
        // Only CONNECTED or SUSPENDED networks count; a null info or any other state, such as
        // CONNECTING, yields null.
        return networkInfo == null || (networkInfo.getState() != NetworkInfo.State.CONNECTED && networkInfo.getState() != NetworkInfo.State.SUSPENDED) ? null : networkInfo.getType();
    }

    private boolean isSuspended(final NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.SUSPENDED;
    }

    public NetworkState getState() {
        return state;
    }

    @Override
    public void onInitialized() {
        Log.d(TAG, "onInitialized");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onClose, which also releases the Wi-Fi lock.
        Application.getInstance().getApplicationContext().registerReceiver(connectivityReceiver, intentFilter);

        onWakeLockSettingsChanged();
        onWifiLockSettingsChanged();
    }

    @Override
    public void onClose() {
        Log.d(TAG, "onClose");
        try {
            Application.getInstance().getApplicationContext().unregisterReceiver(connectivityReceiver);
        } catch (final Exception e) {
        }
        wifiLock.release();
    }

    public void onNetworkChange(final NetworkInfo networkInfo) {
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        Log.i(TAG, "Network: " + networkInfo + ", active: " + activeNetwork);

        Integer newType;
        boolean newSuspended;
        // When there is no active network but the reported network has the type we were on, that
        // network's own info decides the new state; in every other case the active network
        // decides.
        if (activeNetwork == null && type != null && type == networkInfo.getType()) {
            newType = getType(networkInfo);
            newSuspended = isSuspended(networkInfo);
        } else {
            newType = getType(activeNetwork);
            newSuspended = isSuspended(activeNetwork);
        }

        // With an unchanged type, only the suspended flag can differ, which gives a suspend event,
        // a resume event or none.
        if (type == newType) {
            if (suspended == newSuspended) {
                Log.i(TAG, "State does not changed.");
            } else if (newSuspended) {
                onSuspend();
            } else {
                onResume();
            }
        } else {
            // A newly seen network that is already suspended is reported as unavailable and stored
            // as no network.
            if (newSuspended) {
                newType = null;
                newSuspended = false;
            }
            if (newType == null) {
                onUnavailable();
            } else {
                onAvailable(newType);
            }
        }

        // The stored pair is updated on every call, including when no event fired.
        type = newType;
        suspended = newSuspended;
    }

    private void onAvailable(final int type) {
        state = NetworkState.available;
        Application.getInstance().onNetworkChange(state);
    }

    private void onSuspend() {
        state = NetworkState.suspended;
        Application.getInstance().onNetworkChange(state);
        Log.i(TAG, "Suspend");
    }

    private void onResume() {
        state = NetworkState.available;
        Application.getInstance().onNetworkChange(state);
        Log.i(TAG, "Resume");
    }

    private void onUnavailable() {
        state = NetworkState.unavailable;
        Application.getInstance().onNetworkChange(state);
        Log.i(TAG, "Unavailable");
    }

    /**
     * connectionWifiLock returns true, so this takes the acquire branch.
     */
    public void onWifiLockSettingsChanged() {
        if (connectionWifiLock()) {
            wifiLock.acquire();
        } else {
            wifiLock.release();
        }
    }

    /**
     * connectionWakeLock returns false, so this takes the release branch.
     */
    public void onWakeLockSettingsChanged() {
        if (connectionWakeLock()) {
            wakeLock.acquire();
        } else {
            wakeLock.release();
        }
    }

    public static boolean connectionWifiLock(){
        return true;
    }

    public static boolean connectionWakeLock(){
        return false;
    }
}
