/*
 * Shows the first step of a video upload: it fills its views from a file item passed in a Bundle
 * and decides whether the record-video button stays visible. It binds to FileUploadService through
 * the application context and keeps the service reference, so clicks are refused while an upload
 * is running. setParams must run after inflation, because it writes to the views found in
 * onFinishInflate, and it must run before the precheck, which reads fileObj. The precheck runs
 * only for a signed-in user whose item has a next-precheck link. It sends the stored credentials
 * and handles the reply: it may show or hide the button, raise an alert, reset the session, or
 * load an InMobi interstitial that is shown after a five-second delay. The host activity is
 * reached through delegate, which is cast to Activity and to VideoUpload.
 */
package net.minebex.soccer.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.common.collect.ImmutableMap;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.service.FileUploadService;
import net.minebex.soccer.ui.content.AdPartnerObj;
import net.minebex.soccer.ui.content.FileObj;
import net.minebex.soccer.ui.helper.SlideView;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;

import org.json.JSONObject;

/**
 * The view is its own click listener and its own service connection, so the same instance can be
 * passed to setOnClickListener, bindService and unbindService.
 */
public class VideoUploadFirst extends SlideView implements View.OnClickListener, ServiceConnection {
    private static final String TAG = VideoUploadFirst.class.getSimpleName();

    /**
     * This is null until the bind completes and null again after a disconnect. onClick treats null
     * the same as a running upload.
     */
    private FileUploadService service;
    /**
     * Assigned only in setParams, and only when the Bundle carries the extra.
     * precheckAllowedParticipate dereferences it without a null check.
     */
    private FileObj fileObj;

    private TextView titleTx;
    private TextView descTx;
    private TextView scheduleTx;
    private TextView liveTx;
    private ImageView photoIv;
    private Button takeVideoBtn;

    public VideoUploadFirst(Context context) {
        super(context);
    }

    public VideoUploadFirst(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoUploadFirst(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder is cast to the service's own binder type to reach the service instance
        // directly, so the service must return a ServiceBinder from its bind.
        FileUploadService.ServiceBinder serviceBinder = ((FileUploadService.ServiceBinder)iBinder);
        service = serviceBinder.getService();

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Clearing the reference makes later clicks show the upload alert instead of starting a
        // recording.
        service = null;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every view field is looked up here, so any call that touches the views (setParams, the
        // precheck reply) must come after inflation has finished.
        titleTx = (TextView) findViewById(R.id.title_tx);

        scheduleTx = (TextView) findViewById(R.id.update_tx);
        liveTx = (TextView) findViewById(R.id.live_now_tx);
        descTx = (TextView) findViewById(R.id.desc_tx);
        photoIv = (ImageView) findViewById(R.id.photo_iv);

        takeVideoBtn = (Button) findViewById(R.id.record_video_btn);
        takeVideoBtn.setOnClickListener(this);

        // Bound through the application context, so service stays null until onServiceConnected
        // runs; clicks before then are refused. Unbound when the view leaves its window with the
        // screen.
        Application.getInstance().bindService(FileUploadService.createIntent(Application.getInstance()), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This uses the same connection object that was bound in onFinishInflate, which
        // unbindService needs in order to match the binding.
        Application.getInstance().unbindService(this);
    }

    @Override
    public String getHeaderName() {
        return getResources().getString(R.string.video_uploader);
    }

    @Override
    public void setParams(Bundle args) {
        // When the extra is missing, the activity is asked to finish and the method returns before
        // any view is filled, so fileObj stays unset and no precheck is sent.
        if(args.getSerializable(VideoUpload.FILE_UPLOAD_EXTRA) == null) {
            delegate.needFinishActivity();
            return;
        }
        fileObj = (FileObj) args.getSerializable(VideoUpload.FILE_UPLOAD_EXTRA);

        titleTx.setText(fileObj.getTitle());
        scheduleTx.setText(fileObj.getSchedule());

        // description2 replaces description only when description itself is non-empty. For
        // example, description "" with description2 "x" still hides the text view.
        if(!fileObj.getDescription().isEmpty()) {
            descTx.setVisibility(View.VISIBLE);
            if(fileObj.getDescription2() != null)  {
                descTx.setText(fileObj.getDescription2());
            } else
                descTx.setText(fileObj.getDescription());
        } else {
            descTx.setVisibility(View.GONE);
        }

        // An item that is not live loses its record button here. The live label is hidden in both
        // branches. A later precheck reply can make the button visible again.
        if(!fileObj.isLiveNow()) {
            takeVideoBtn.setVisibility(View.GONE);
            liveTx.setVisibility(View.GONE);
        } else {
            liveTx.setVisibility(View.GONE);
        }

        // Glide is tied to the host activity's lifecycle. The placeholder image appears while the
        // load runs and again on error. The loaded bitmap is set by hand in the SimpleTarget
        // rather than through into(ImageView).
        Glide.with((Activity) delegate)
                .load(fileObj.getImageBigUrl())
                .asBitmap()
                .error(R.drawable.placeholder900)
                .placeholder(R.drawable.placeholder900)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        photoIv.setImageBitmap(bitmap);
                    }
                });

        // This runs last so that fileObj and the views are already set when the request is built.
        precheckAllowedParticipate();
    }

    @Override
    public void onNextPressed() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onDestroyActivity() {
        super.onDestroyActivity();
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onClick(View view) {
        // The cast assumes the host activity is VideoUpload, because takeVideo lives there.
        VideoUpload activity = (VideoUpload) delegate;
        switch (view.getId()) {
            case R.id.record_video_btn :
                // Recording starts only when the service is bound and reports no upload in
                // progress. Either failure shows the same info dialog.
                if(service != null && !service.isUploadingProcessCurrenly()) {
                    activity.takeVideo();
                } else {
                    DialogMessage dialogMessage = new DialogMessage(1, Application.getInstance().getString(R.string.dialog_title_info), Application.getInstance().getString(R.string.upload_video_alert));
                    delegate.needShowAlert(dialogMessage, null);
                }
                break;
        }
    }

    /**
     * The account state defaults to SIGNIN_NOT_YET_STATE when the property is unset, and only
     * SIGNIN_ALREADY_STATE (compared ignoring case) sends a request. Without a next-precheck link,
     * the button keeps whatever visibility setParams gave it.
     */
    public void precheckAllowedParticipate() {
        String accountStateProp = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_state_prop), PropertyTable.SIGNIN_NOT_YET_STATE);
        final VideoUpload activity = (VideoUpload) delegate;
        if(accountStateProp.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
            if (fileObj.getNextPrecheck() != null) {
                Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        try {
                            // When the status is anything other than ok, the button is left as it
                            // is. The finally block still hides the progress indicator.
                            if(response.getString("status").equalsIgnoreCase("ok")) {
                                JSONObject results = response.getJSONObject("results");

                                // A missing allowed_submit_answer makes getBoolean throw. The
                                // outer catch then leaves the button unchanged.
                                boolean allowedSubmitAnswer = results.getBoolean("allowed_submit_answer");

                                // The ad is parsed inside its own try block, so a bad ad payload
                                // or a bad placement id cannot skip the allowed check that
                                // follows.
                                if (results.has("ads_interstitial") && !results.isNull("ads_interstitial")) {
                                    try {
                                        JSONObject adsInterstitial = results.getJSONObject("ads_interstitial");

                                        if (adsInterstitial.has("data_primary") && !adsInterstitial.isNull("data_primary")) {
                                            AdPartnerObj adPartnerObj = AdPartnerObj.parse(adsInterstitial.getJSONObject("data_primary"));
                                            showAdInterstitial(adPartnerObj);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (!allowedSubmitAnswer) {
                                    takeVideoBtn.setVisibility(View.GONE);
                                    String reasonNotAllowed = Application.getInstance().getString(R.string.default_alert);

                                    // The reason code stays 0 unless reason_not_allowed is
                                    // present. In that case reason_code is read as well and must
                                    // exist, or the outer catch ends the handling before any
                                    // dialog is shown.
                                    int reasonCode = 0;
                                    if (results.has("reason_not_allowed") && !results.isNull("reason_not_allowed")) {
                                        reasonNotAllowed = results.getString("reason_not_allowed");
                                        reasonCode = results.getInt("reason_code");
                                    }

                                    // The callback remains null, meaning a plain dialog, for every
                                    // code except 1107.
                                    DialogView.SingleButtonCallback callback = null;
                                    // 1107: session is no longer valid, user has to sign in again
                                    if(reasonCode == 1107) {
                                        reasonNotAllowed = Application.getInstance().getString(R.string.session_invalid_message);

                                        callback = new DialogView.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull DialogView dialog) {
                                                // The stored session is cleared before MainActivity
                                                // is started. NEW_TASK is set because the start goes
                                                // through the application context, not an activity.
                                                // The dialog is then dismissed and this activity is
                                                // finished.
                                                Application.getInstance().clearSession();

                                                Intent intent = MainActivity.createIntent(Application.getInstance());
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                Application.getInstance().startActivity(intent);

                                                dialog.dismiss();
                                                delegate.needFinishActivity();
                                            }
                                        };
                                    }

                                    DialogMessage dialogMessage = new DialogMessage(1, Application.getInstance().getString(R.string.dialog_title_alert), reasonNotAllowed);
                                    delegate.needShowAlert(dialogMessage, callback);
                                } else {
                                    takeVideoBtn.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The progress indicator is hidden on every path through the reply,
                            // including parse exceptions and a non-ok status.
                            delegate.needHideProgress();
                        }
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e(TAG, volleyError.toString());
                        // A network failure is only logged, and the button keeps the visibility
                        // that setParams gave it.
                        delegate.needHideProgress();
                    }
                };

                // A credential that is missing is sent as an empty string, not left out of the
                // request.
                String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_username_prop), "");
                String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_user_id_prop), "");
                String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_session_id_prop), "");

                ImmutableMap.Builder<String, String> paramBuilder = ImmutableMap.<String, String>builder()
                        .put("username", username)
                        .put("user_id", userId)
                        .put("session_id", sessionId);

                Map<String, String> paramBody = paramBuilder.build();

                // The progress indicator is shown just before the request and is hidden by
                // whichever listener fires.
                delegate.needShowProgress();
                String url = fileObj.getNextPrecheck().getUrl();
                Uri uri = Uri.parse(url);
                // The adsinterstitial=1 flag is added only when the URL lacks that parameter. For
                // example, …/precheck becomes …/precheck?adsinterstitial=1 and …/precheck?id=5
                // becomes …/precheck?id=5&adsinterstitial=1. A URL that already has
                // adsinterstitial, with any value, is sent unchanged.
                if(uri.getQueryParameter("adsinterstitial") == null) {
                    url = (uri.getQueryParameterNames().size() == 0) ? (url+"?") : (url+"&");
                    url +="adsinterstitial=1";
                }

                // The success listener is wrapped in a ResponseAPIListener built with the
                // activity. The error listener is passed as it is.
                APIManager.getInstance().uploadPreCheck(TAG, url, new ResponseAPIListener(activity, listener), errorListener, paramBody);
            }
        }
    }

    /**
     * A null object shows nothing. Only a primary ad whose partner name is inmobi, compared
     * ignoring case, is loaded; any other partner is ignored.
     */
    private void showAdInterstitial(AdPartnerObj adPartnerPrimaryObj) {
        if(adPartnerPrimaryObj != null) {
            AdPartnerObj.AdPartner adInterstitial = adPartnerPrimaryObj.getPrimaryAd();
            if(adInterstitial.getPartnerName().equalsIgnoreCase("inmobi")) {
                // Create the interstitial ad

                long placementId = Long.parseLong(adInterstitial.getPlacementId());
                // Most callbacks only log. Only onAdLoadSucceeded acts, by scheduling the show.
                final InMobiInterstitial inMobiInterstitial = new InMobiInterstitial((Activity) delegate, placementId, new InMobiInterstitial.InterstitialAdListener2() {
                    @Override
                    public void onAdLoadFailed(InMobiInterstitial imInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
                        Log.d(TAG, "[inmobi interstitial] Unable to load interstitial ad (error message: " + inMobiAdRequestStatus.getMessage());
                    }

                    @Override
                    public void onAdReceived(InMobiInterstitial imInterstitial) {
                        Log.d(TAG, "[inmobi interstitial] onAdReceived");
                    }

                    @Override
                    public void onAdLoadSucceeded(final InMobiInterstitial imInterstitial) {
                        Log.d(TAG, "[inmobi interstitial] onAdLoadSuccessful");
                        // A load that succeeds but is not ready is only logged and never shown.
                        if(imInterstitial.isReady()) {
                            // Once the ad has loaded, show it after a short delay
                            Log.d(TAG, "[inmobi interstitial] onAdLoadSuccessful inMobiInterstitial is ready");

                            // The timer runs 5000 ms with a 1000 ms tick. onTick does nothing, so
                            // the timer simply calls onFinish once about five seconds after the
                            // load.
                            CountDownTimer countDownTimer = new CountDownTimer(5000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    // Any exception from show is caught and logged here, so it
                                    // does not leave the timer callback.
                                    try {
                                        imInterstitial.show();
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            };
                            countDownTimer.start();

                        } else {
                            Log.d(TAG, "[inmobi interstitial] onAdLoadSuccessful inMobiInterstitial not ready");
                        }
                    }

                    @Override
                    public void onAdRewardActionCompleted(InMobiInterstitial imInterstitial, Map<Object, Object> rewards) {
                        Log.d(TAG, "[inmobi interstitial] onAdRewardActionCompleted " + rewards.size());
                    }

                    @Override
                    public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
                        Log.d(TAG, "[inmobi interstitial] onAdDisplayFailed FAILED");
                    }

                    @Override
                    public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
                        Log.d(TAG, "[inmobi interstitial] onAdWillDisplay " + inMobiInterstitial);
                    }

                    @Override
                    public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
                        Log.d(TAG, "[inmobi interstitial] onAdDisplayed " + inMobiInterstitial);
                    }

                    @Override
                    public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> params) {
                        Log.d(TAG, "[inmobi interstitial] onAdInteraction " + inMobiInterstitial);
                    }

                    @Override
                    public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                        Log.d(TAG, "[inmobi interstitial] onAdDismissed " + inMobiInterstitial);
                    }

                    @Override
                    public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
                        Log.d(TAG, "[inmobi interstitial] onUserWillLeaveApplication " + inMobiInterstitial);
                    }
                });

                Log.d(TAG, "[inmobi interstitial] load placement id - " + placementId);
                // Loading is asynchronous, and the outcome arrives only through the listener
                // above.
                inMobiInterstitial.load();
            }
        }
    }
}
