/*
 * Builds an ad test screen that starts two separate Audience Network loads as soon as the layout
 * is ready, a banner and a native ad, each for a placement ID read from string resources. Each
 * load reports back only through its own AdListener. The error and loaded callbacks write to a
 * status line, and clicks and impressions are only logged. The banner view goes into its container
 * before loading and is taken out again on error. The native ad gets a view only on success, when
 * a row is inflated and filled from the ad's fields.
 */
package net.minebex.soccer.test.facebookads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

import net.minebex.soccer.R;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.util.Log;

/**
 * Test screen for the Facebook Audience Network: one banner and one native ad, each with a line
 * telling whether it loaded. The native ad is drawn in the same row layout the lists use.
 */
public class FacebookActivity extends ManagedActivity {
    /**
     * Log tag shared by every callback message below; each message also carries a "[facebook
     * banner]" or "[facebook native]" prefix to tell the two loads apart.
     */
    private static final String TAG = FacebookActivity.class.getSimpleName();

    private Toolbar toolbar;
    private LinearLayout bannerContainer;
    private LinearLayout nativeContainer;
    private TextView bannerStatusTx;
    private TextView nativeStatusTx;

    public FacebookActivity() {
    }

    /**
     * The intent carries no extras, because both placement IDs come from resources.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, FacebookActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_ads_test);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The bar's own title is blanked in both places because the toolbar's text_bar view shows
        // the title instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((TextView) toolbar.findViewById(R.id.text_bar)).setText(getString(R.string.fb_test_title));
        toolbar.findViewById(R.id.text_bar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.GONE);

        // These views must be looked up before the loads start, since the ad listeners write to
        // them.
        bannerContainer = (LinearLayout) findViewById(R.id.fb_banner_container);
        nativeContainer = (LinearLayout) findViewById(R.id.fb_native_container);
        bannerStatusTx = (TextView) findViewById(R.id.fb_banner_status_tx);
        nativeStatusTx = (TextView) findViewById(R.id.fb_native_status_tx);

        // Both loads run at the same time and do not depend on each other, so their callbacks may
        // arrive in either order.
        loadBanner(getString(R.string.fb_test_banner_placement));
        loadNative(getString(R.string.fb_test_native_placement));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The banner view is added to the container before loading so the SDK has a place to draw the
     * ad, and the listener is set before loadAd so no callback is missed.
     */
    private void loadBanner(String placementId) {
        final AdView adView = new AdView(this, placementId, AdSize.BANNER_HEIGHT_50);
        bannerContainer.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d(TAG, "[facebook banner] onAdError: " + adError.getErrorMessage());
                // The Ad handed back is the AdView created above, so casting it to View removes
                // the failed banner and leaves only the error text.
                bannerContainer.removeView((View) ad);
                // fb_test_error is a format string that takes the SDK's error message as its
                // argument.
                bannerStatusTx.setText(getString(R.string.fb_test_error, adError.getErrorMessage()));
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(TAG, "[facebook banner] onAdLoad");
                bannerStatusTx.setText(getString(R.string.fb_test_loaded));
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(TAG, "[facebook banner] onAdClicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(TAG, "[facebook banner] onImpression");
            }
        });
        Log.d(TAG, "[facebook banner] load placement id: " + placementId);
        // loadAd returns at once; the outcome arrives later through the listener.
        adView.loadAd();
    }

    /**
     * Unlike the banner, nothing is added to the layout until the ad has loaded, so a failed
     * native load leaves only the status text.
     */
    private void loadNative(String placementId) {
        final NativeAd nativeAd = new NativeAd(this, placementId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d(TAG, "[facebook native] onAdError: " + adError.getErrorMessage());
                nativeStatusTx.setText(getString(R.string.fb_test_error, adError.getErrorMessage()));
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(TAG, "[facebook native] onAdLoad");
                nativeStatusTx.setText(getString(R.string.fb_test_loaded));

                // Inflating with attachToRoot false and then calling addView applies the
                // container's layout params and adds the row exactly once.
                View adView = LayoutInflater.from(FacebookActivity.this)
                        .inflate(R.layout.base_item_ad_partner, nativeContainer, false);
                nativeContainer.addView(adView);
                // The row layout keeps its native part hidden until an ad fills it.
                adView.findViewById(R.id.ad_inmobi_native_stream).setVisibility(View.VISIBLE);

                ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.ad_icon);
                TextView nativeAdTitle = (TextView) adView.findViewById(R.id.ad_title);
                MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
                FrameLayout content = (FrameLayout) adView.findViewById(R.id.ad_content);
                TextView nativeAdBody = (TextView) adView.findViewById(R.id.ad_description);
                Button nativeAdCallToAction = (Button) adView.findViewById(R.id.ad_action_btn);

                // Title, body and call-to-action text are copied from the loaded ad into the row's
                // own views.
                nativeAdTitle.setText(nativeAd.getAdTitle());
                nativeAdBody.setText(nativeAd.getAdBody());
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

                // The Facebook MediaView draws the media, so the plain content frame is hidden.
                content.setVisibility(View.GONE);

                NativeAd.Image adIcon = nativeAd.getAdIcon();
                // The SDK downloads the icon and puts it into the ImageView itself.
                NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                nativeAdMedia.setNativeAd(nativeAd);

                // Title and call-to-action take the ad's clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);
                // Registration comes last, after every view is filled, and ties this row to the
                // ad, which drives the click and impression callbacks logged below.
                nativeAd.registerViewForInteraction(adView, clickableViews);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(TAG, "[facebook native] onAdClicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(TAG, "[facebook native] onImpression");
            }
        });
        Log.d(TAG, "[facebook native] load placement id: " + placementId);
        // The native ad is captured as final so that onAdLoaded can read its fields once the load
        // finishes.
        nativeAd.loadAd();
    }
}
