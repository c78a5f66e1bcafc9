// Stand-in for the Facebook Audience Network SDK's NativeAd: fixed placeholder texts, no images fetched.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * A placement id that is empty or "0" (after trimming) fails with AdError "No fill"; any other id
 * loads. The listener hears the outcome on the main looper.
 */
public class NativeAd implements Ad {

    private final String placementId;
    private AdListener adListener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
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
                    if (adListener != null) adListener.onError(NativeAd.this, AdError.NO_FILL);
                    return;
                }
                loaded = true;
                if (adListener != null) adListener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public String getAdTitle() {
        return loaded ? "Sponsored" : null;
    }

    public String getAdBody() {
        return loaded ? "A placeholder ad from the local stand-in." : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Learn More" : null;
    }

    /**
     * The stand-in has no icon to fetch.
     */
    public Image getAdIcon() {
        return null;
    }

    /**
     * Nothing is downloaded: the view is left without a picture.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        imageView.setImageDrawable(null);
    }

    /**
     * A click on any of the clickable views is reported as an ad click.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adListener != null) adListener.onAdClicked(NativeAd.this);
                }
            });
        }
    }

    public static class Image {

        private Image() {
        }
    }
}
