/*
 * Captures the install referrer from an incoming broadcast. The "referrer" extra is logged and
 * saved as a global property when present, and the same intent is then handed to the Analytics
 * campaign receiver.
 */
package net.minebex.soccer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.util.Log;

/**
 * InstallReferrerReceiver
 */
public class CampaignReceiver extends BroadcastReceiver {

    private final String TAG = CampaignReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String referer = intent.getStringExtra("referrer");
        Log.d(TAG, "referer -- " + referer);
        if (referer != null) {
            PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY,
                    Application.getInstance().getString(R.string.referer_campaign), referer);
        }
        // The intent is forwarded even when no referrer extra was found, and only after the
        // property write.
        new CampaignTrackingReceiver().onReceive(context, intent);
    }
}
