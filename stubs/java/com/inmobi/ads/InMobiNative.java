// Stand-in for the InMobi SDK's InMobiNative: fixed placeholder texts and a coloured primary view, no icon fetched.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Placement id 0 fails with a no-fill status; any other id loads. Load results reach the listener
 * on the main looper.
 */
public class InMobiNative {

    private final Context context;
    private final long placementId;
    private final NativeAdListener listener;
    private boolean loaded;

    public InMobiNative(Context context, long placementId, NativeAdListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (placementId == 0) {
                    listener.onAdLoadFailed(InMobiNative.this, InMobiAdRequestStatus.NO_FILL);
                    return;
                }
                loaded = true;
                listener.onAdLoadSucceeded(InMobiNative.this);
            }
        });
    }

    /**
     * The stand-in has no icon, so there is no URL to fetch.
     */
    public String getAdIconUrl() {
        return null;
    }

    public String getAdTitle() {
        return loaded ? "Sponsored" : null;
    }

    public String getAdDescription() {
        return loaded ? "A placeholder ad from the local stand-in." : null;
    }

    public String getAdCtaText() {
        return loaded ? "Install" : null;
    }

    /**
     * There is no landing page to open; the click is reported to the listener.
     */
    public void reportAdClickAndOpenLandingPage() {
        listener.onAdClicked(this);
    }

    /**
     * A new coloured "Ad" view of the given width, 16:9.
     */
    public View getPrimaryViewOfWidth(View convertView, ViewGroup parent, int viewWidthInPixels) {
        TextView primary = new TextView(context);
        primary.setText("Ad");
        primary.setGravity(Gravity.CENTER);
        primary.setTextColor(Color.WHITE);
        primary.setBackgroundColor(Color.rgb(255, 102, 0));
        primary.setLayoutParams(new ViewGroup.LayoutParams(viewWidthInPixels, viewWidthInPixels * 9 / 16));
        return primary;
    }

    public interface NativeAdListener {

        void onAdLoadSucceeded(InMobiNative ad);

        void onAdLoadFailed(InMobiNative ad, InMobiAdRequestStatus status);

        void onAdFullScreenDismissed(InMobiNative ad);

        void onAdFullScreenWillDisplay(InMobiNative ad);

        void onAdFullScreenDisplayed(InMobiNative ad);

        void onUserWillLeaveApplication(InMobiNative ad);

        void onAdImpressed(InMobiNative ad);

        void onAdClicked(InMobiNative ad);

        void onMediaPlaybackComplete(InMobiNative ad);

        void onAdStatusChanged(InMobiNative ad);
    }
}
