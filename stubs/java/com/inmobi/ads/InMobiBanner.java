// Stand-in for the InMobi SDK's InMobiBanner: loading shows a coloured "Ad" placeholder.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Map;

/**
 * Placement id 0 fails with a no-fill status; any other id loads. The listener hears the outcome
 * on the main looper.
 */
public class InMobiBanner extends TextView {

    private final long placementId;
    private BannerAdListener listener;
    private AnimationType animationType;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * The animation type is kept but never applied here, unlike InMobi, which animates between
     * ads.
     */
    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    public void load(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Decided locally from the id alone, with no network request, unlike InMobi, whose
                // server decides whether an ad is served.
                if (placementId == 0) {
                    if (listener != null) listener.onAdLoadFailed(InMobiBanner.this, InMobiAdRequestStatus.NO_FILL);
                    return;
                }
                setText("Ad");
                setGravity(Gravity.CENTER);
                setTextColor(Color.WHITE);
                setBackgroundColor(Color.rgb(255, 102, 0));
                if (listener != null) listener.onAdLoadSucceeded(InMobiBanner.this);
            }
        });
    }

    public enum AnimationType {
        ROTATE_HORIZONTAL_AXIS
    }

    public interface BannerAdListener {

        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }
}
