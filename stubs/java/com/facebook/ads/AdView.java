// Stand-in for the Facebook Audience Network SDK's banner AdView: loading shows a coloured "Ad" placeholder.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A placement id that is empty or "0" (after trimming) fails with AdError "No fill"; any other id
 * loads. The listener hears the outcome on the main looper.
 */
public class AdView extends TextView implements Ad {

    private final String placementId;
    private final AdSize adSize;
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String id = placementId == null ? "" : placementId.trim();
                if (id.isEmpty() || id.equals("0")) {
                    if (adListener != null) adListener.onError(AdView.this, AdError.NO_FILL);
                    return;
                }
                setText("Ad");
                setGravity(Gravity.CENTER);
                setTextColor(Color.WHITE);
                setBackgroundColor(Color.rgb(66, 103, 178));
                setMinHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
                if (adListener != null) adListener.onAdLoaded(AdView.this);
            }
        });
    }
}
