// Stand-in for Google Play services analytics' CampaignTrackingReceiver: keeps the last install referrer it got.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    private static String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (CampaignTrackingReceiver.class) {
            lastReferrer = intent.getStringExtra("referrer");
        }
    }

    /** The referrer extra of the last broadcast received (null if it had none). */
    public static synchronized String getLastReferrer() {
        return lastReferrer;
    }
}
