package net.minebex.soccer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.minebex.soccer.manager.NetworkManager;
import net.minebex.soccer.util.Log;

/**
 * Registered in code by NetworkManager for connectivity and background data changes. Hands the
 * current network state to NetworkManager.
 */
public class Connectivity extends BroadcastReceiver {

    private static final String TAG = Connectivity.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The active network when there is one. Without one, a network that reports itself as
        // not connected: the one this broadcast is about, else the Wi-Fi (else mobile) network.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        }
        if (networkInfo == null) {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        if (networkInfo == null) {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }

        Log.d(TAG, intent.getAction() + " - " + networkInfo);
        if (networkInfo != null) {
            NetworkManager.getInstance().onNetworkChange(networkInfo);
        }
    }
}
