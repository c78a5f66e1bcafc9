/*
 * Routes an incoming deep link to a screen, staying on a progress dialog while it decides. The
 * intent's extras choose the route: a ready DeeplinkObj goes straight to action, while an
 * EndpointAPI has its URL fetched first and the reply parsed into a DeeplinkObj. With neither
 * extra, the host of the data URI picks the work. An "openmenu" host fetches a menu and opens the
 * screen it names; a "login" host signs in with a username and session from the path and stores
 * the account in PropertyTable. Links with the "tvone-bc" scheme go through openBroadcast, which
 * may ask for sign-in through SignInActivity and resume in onActivityResult; a failed launch falls
 * back to the app's store page.
 */
package net.minebex.soccer.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.ActivityManager;
import net.minebex.soccer.ui.content.DeeplinkObj;
import net.minebex.soccer.ui.content.FileObj;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

import org.json.JSONObject;

/**
 * The progress dialog shown on creation is also hidden in onDestroy, so leaving the screen while a
 * request is pending does not leave it behind.
 */
public class DeepLinkActivity extends ManagedActivity {
    private static final String TAG = DeepLinkActivity.class.getSimpleName();

    /**
     * Extra keys: ENDPOINT_EXTRA holds a Serializable EndpointAPI and DEEPLINK_EXTRA holds a
     * DeeplinkObj.
     */
    private static final String ENDPOINT_EXTRA = "url";
    private static final String DEEPLINK_EXTRA = "deeplink";

    /**
     * Values for the action argument of the createIntent overloads; onCreate chooses its path from
     * the extras and data, not from the action.
     */
    public static final String EXTERNAL_DEEPLINK_ACTION = "external";
    public static final String INTERNAL_DEEPLINK_ACTION = "internal";

    /**
     * Set by action only for "tvone-bc" links, and stays null otherwise. openBroadcast and
     * createBroadcastIntent read it, including after the sign-in result comes back.
     */
    private DeeplinkObj deeplinkObj;
    /**
     * Request code for the SignInActivity launched from openBroadcast's dialog, matched in
     * onActivityResult.
     */
    private final int OPEN_LOGIN_BROADCAST_RESULT = 100;

    /**
     * Carries neither extra, so onCreate takes the data-URI path and the caller must set a data
     * URI with a host.
     */
    public static Intent createIntent(Context context){
        return new Intent(context, DeepLinkActivity.class);
    }

    /**
     * onCreate fetches the endpoint's URL and parses the reply into a DeeplinkObj before acting on
     * it.
     */
    public static Intent createIntent(Context context, String action, EndpointAPI endpointAPI){
        Intent intent = new Intent(context, DeepLinkActivity.class);
        intent.setAction(action);
        intent.putExtra(ENDPOINT_EXTRA, endpointAPI);

        return intent;
    }

    /**
     * The object is used as it is, with no network call.
     */
    public static Intent createIntent(Context context, String action, DeeplinkObj deeplinkObj){
        Intent intent = new Intent(context, DeepLinkActivity.class);
        intent.setAction(action);
        intent.putExtra(DEEPLINK_EXTRA, deeplinkObj);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.deeplink);

        // Shown before branching; each branch hides it when its work or request ends.
        Application.getInstance().showProgressDialog(this, null);

        final Intent intent = getIntent();
        // When both extras are present, DEEPLINK_EXTRA wins.
        if(intent.hasExtra(ENDPOINT_EXTRA) || intent.hasExtra(DEEPLINK_EXTRA)){
            if(intent.hasExtra(DEEPLINK_EXTRA)){
                DeeplinkObj deeplinkObj = (DeeplinkObj) intent.getSerializableExtra(DEEPLINK_EXTRA);
                action(deeplinkObj);
            }else{
                // Expects status "ok" and a "results" object. Any other status only hides the
                // dialog and leaves the screen open, and a parse failure is only printed.
                Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        try{
                            String status = response.getString("status");
                            if(status.equalsIgnoreCase("ok")){
                                JSONObject detail = response.getJSONObject("results");

                                DeeplinkObj deeplinkObj = DeeplinkObj.parse(detail);
                                action(deeplinkObj);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }finally {
                            Application.getInstance().hideProgressDialog(DeepLinkActivity.this);
                        }
                    }
                };

                // A network failure only logs and hides the dialog; this path does not finish the
                // activity.
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());

                        Application.getInstance().hideProgressDialog(DeepLinkActivity.this);
                    }
                };

                Application.getInstance().showProgressDialog(this, null);
                EndpointAPI endPoint = (EndpointAPI) getIntent().getSerializableExtra(ENDPOINT_EXTRA);
                // Asynchronous: the listeners run after onCreate has returned.
                APIManager.getInstance().deeplinkDetails(TAG, endPoint.getUrl(), listener, errorListener);
            }
        }
        else {
            // Custom-scheme path: the host picks the action and the path segments carry its
            // arguments, e.g. host openmenu with path /42 gives menuId "42".
            final Uri data = intent.getData();
            List<String> segments = data.getPathSegments();

            Log.d(TAG, "data - " + data.getHost());

            // The screen stays for a queued request's answer, or to show the error view.
            boolean stay = false;
            // Any exception here, such as a missing path segment, goes to the catch and then the
            // finally, which finishes the screen because stay is still false.
            try {
                // The host is compared without regard to case, so OpenMenu also matches.
                if (data.getHost().equalsIgnoreCase("openmenu")) {
                    String menuId = segments.get(0);
                    if (menuId != null) {
                        // Whatever the reply, the finally hides the dialog and finishes this
                        // screen, whether or not another screen was opened.
                        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d(TAG, response.toString());

                                try {
                                    String status = response.getString("status");
                                    if (status.equalsIgnoreCase("ok")) {
                                        JSONObject results = response.getJSONObject("results");
                                        JSONObject nextMenu = null;
                                        boolean isVideoUpload = false;

                                        // Only the first key present is used, checked in the order
                                        // next_menu, next_question, next_upload; only next_upload
                                        // marks an upload.
                                        if (results.has("next_menu")) {
                                            nextMenu = results.getJSONObject("next_menu");
                                        } else if (results.has("next_question")) {
                                            nextMenu = results.getJSONObject("next_question");
                                        } else if (results.has("next_upload")) {
                                            nextMenu = results.getJSONObject("next_upload");
                                            isVideoUpload = true;
                                        }

                                        if (nextMenu != null) {
                                            String url = nextMenu.getString("url");
                                            String typeItem = nextMenu.getString("type_item");
                                            String method = nextMenu.getString("method");
                                            boolean isUseSession = nextMenu.getBoolean("use_session");

                                            // Any method other than POST, in any case, maps to
                                            // GET.
                                            int methodId = EndpointAPI.GET;
                                            if (method.equalsIgnoreCase("POST")) {
                                                methodId = EndpointAPI.POST;
                                            }

                                            // For menus and questions the title comes from
                                            // results, not nextMenu, and ActivityManager picks the
                                            // target screen from the endpoint. Uploads parse the
                                            // whole results object into a FileObj.
                                            if (!isVideoUpload) {
                                                String title = results.getString("title");
                                                EndpointAPI endPoint = new EndpointAPI(TypeContent.getTypeContent(typeItem), url, methodId, isUseSession);
                                                Intent intent = ActivityManager.getInstance().getIntentActivity(title, endPoint, getApplicationContext());
                                                // If the target activity is already in the task, the
                                                // activities above it are cleared.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            } else {
                                                FileObj fileObj = FileObj.parse(results);
                                                Intent intent = VideoUpload.createIntent(getApplicationContext(), fileObj);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        } else if (results.has("type_item")) {
                                            TypeContent type = TypeContent.getTypeContent(results.getString("type_item"));
                                            if (type != null) {
                                                if (type == TypeContent.video_streaming) {
                                                    VideoObj videoObj = VideoObj.parse(results);
                                                    Intent intent = VODDetailsActivity.createIntent(getApplicationContext(), videoObj);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    Application.getInstance().hideProgressDialog(DeepLinkActivity.this);
                                    finish();
                                }
                            }
                        };

                        // A failed menu request closes the screen without showing any message.
                        Response.ErrorListener errorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, error.toString());
                                Application.getInstance().hideProgressDialog(DeepLinkActivity.this);
                                finish();
                            }
                        };

                        // ImmutableMap rejects null values, so menuId and the white-label string
                        // must both be non-null here.
                        Map<String, String> paramUrl = ImmutableMap.<String, String>builder()
                                .put("white_label_id", getString(R.string.white_label_id))
                                .put("menu_id", menuId)
                                .build();

                        // stay is set only after the request is queued; if getMenuId threw, the
                        // finally would still close the screen.
                        APIManager.getInstance().getMenuId(TAG, listener, errorListener, paramUrl);
                        stay = true;
                    }
                } else if (data.getHost().equalsIgnoreCase("login")) {
                    // The path is /username/sessionId, e.g. /u1/s9 gives username "u1" and session
                    // "s9". With fewer than two segments, get throws and the screen closes through
                    // the catch.
                    String username = segments.get(0);
                    String sessionId = segments.get(1);

                    // If the user is already signed in, no request is sent, stay stays false and
                    // the finally closes the screen.
                    String state = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_state_prop), PropertyTable.SIGNIN_NOT_YET_STATE);
                    if (!state.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)){
                        // On "ok" it stores the account and opens MainActivity. Otherwise it shows
                        // the server's message, or a default one, and the screen stays open.
                        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d(TAG, "loginBySession response received");

                                try {
                                    String status = response.getString("status");
                                    if (status.equalsIgnoreCase("ok")) {
                                        JSONObject results = response.getJSONObject("results");

                                        JSONObject profile = results.getJSONObject("profile");

                                        String resultUsername = results.getString("username");
                                        String resultUserId = results.getString("user_id");
                                        String resultSessionId = results.getString("session_id");
                                        // Optional profile fields default to empty strings, so
                                        // every account property below receives a value.
                                        String fullname = profile.has("fullname") ? profile.getString("fullname") : "";
                                        String email = profile.has("email") ? profile.getString("email") : "";

                                        String profilePhotoUrl = "";
                                        if (profile.has("url_picture"))
                                            profilePhotoUrl = profile.getString("url_picture");

                                        String phoneNumber = profile.has("phone_number") ? profile.getString("phone_number") : "";
                                        String countryNumber = profile.has("country_code") ? profile.getString("country_code") : "";
                                        String province = profile.has("province") ? profile.getString("province") : "";
                                        String dob = profile.has("birth_date") ? profile.getString("birth_date") : "";
                                        String gender = profile.has("gender") ? profile.getString("gender") : "";

                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_auth_type), PropertyTable.INTERNAL_AUTH);
                                        // Storing SIGNIN_ALREADY_STATE is what makes later login
                                        // links skip the request and lets openBroadcast append the
                                        // session.
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_state_prop), PropertyTable.SIGNIN_ALREADY_STATE);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), resultUsername);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), resultUserId);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_name_prop), fullname);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_session_id_prop), resultSessionId);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_email_prop), email);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_phone_prop), phoneNumber);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_province_prop), province);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_dob_prop), dob);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_gender_prop), gender);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_country_number_prop), countryNumber);

                                        Log.d(TAG, "photoUrl: " + profilePhotoUrl);
                                        if (profilePhotoUrl != null) {
                                            PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_profile_photo_url), profilePhotoUrl);
                                        }

                                        // MainActivity starts without extra flags, then this
                                        // screen finishes.
                                        Intent intent = MainActivity.createIntent(DeepLinkActivity.this);
                                        startActivity(intent);

                                        finish();
                                    } else {
                                        // The server's message replaces the default only when an
                                        // "error" object exists; this path does not finish the
                                        // screen.
                                        String default_msg = getString(R.string.default_alert_signin);
                                        if (response.optJSONObject("error") != null) {
                                            JSONObject error = response.getJSONObject("error");
                                            default_msg = error.getString("message");
                                        }
                                        DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_info), default_msg);
                                        Application.getInstance().showSingleButtonDialog(DeepLinkActivity.this, dialogMessage, getString(R.string.dialog_ok_btn));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    Application.getInstance().hideProgressDialog(DeepLinkActivity.this);
                                }
                            }
                        };

                        // Picks the dialog text in order: timeout, then no connection or network
                        // error, then the error's own message, and "Unknown Error!" if it has
                        // none.
                        Response.ErrorListener errorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, error.toString());
                                Application.getInstance().hideProgressDialog(DeepLinkActivity.this);

                                String message = "Unknown Error!";

                                if (error instanceof TimeoutError) {
                                    message = Application.getInstance().getString(R.string.error_timeout);
                                }else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                                    message = Application.getInstance().getString(R.string.no_internet_connection);
                                }else if (error.getMessage() != null){
                                    message = error.getMessage();
                                }

                                DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert), message);
                                Application.getInstance().showSingleButtonDialog(DeepLinkActivity.this, dialogMessage, getString(R.string.dialog_ok_btn));
                            }
                        };

                        // Request parameters come from resources, Util and the stored push token,
                        // which is empty when none is stored; the VoIP token is always empty.
                        String WHITE_LABEL_ID = getString(R.string.white_label_id);
                        String LANGUAGE_CODE = getString(R.string.language_code);
                        String PLATFORM = getString(R.string.platform);
                        String USER_AGENT = Util.getUserAgentApp();
                        String APP_VERSION = Util.getAppVersion();
                        String PUSH_IDENTITY_ID = getString(R.string.push_identity_id);
                        String PUSH_TOKEN_STANDARD = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.token_gcm), "");
                        String PUSH_TOKEN_VOIP = "";

                        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                                .put("session_id", sessionId)
                                .put("username", username)
                                .put("device_id", Util.getDeviceId())
                                .put("white_label_id", WHITE_LABEL_ID)
                                .put("language_code", LANGUAGE_CODE)
                                .put("platform", PLATFORM)
                                .put("push_identity_id", PUSH_IDENTITY_ID)
                                .put("push_token_standard", PUSH_TOKEN_STANDARD)
                                .put("push_token_voip", PUSH_TOKEN_VOIP)
                                .put("user_agent", USER_AGENT)
                                .put("app_version", APP_VERSION);

                        // Added only when non-null, since ImmutableMap.Builder rejects null
                        // values.
                        String campaignCode = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.referer_campaign));
                        if (campaignCode != null) {
                            builder.put("campaign_code", campaignCode);
                        }

                        Map<String, String> paramUrl = builder.build();
                        Application.getInstance().showProgressDialog(this, null);
                        APIManager.getInstance().loginBySession(listener, errorListener, paramUrl);
                        stay = true;
                    }
                } else {
                    // Unknown host: the error view is shown and the screen stays open instead of
                    // finishing.
                    Application.getInstance().hideProgressDialog(this);
                    findViewById(R.id.error_view).setVisibility(View.VISIBLE);
                    stay = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the screen on every path that neither queued a request nor showed the
                // error view, including after an exception.
                if (!stay) {
                    Application.getInstance().hideProgressDialog(this);
                    finish();
                }
            }
        }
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
        // Hides the dialog tied to this activity so it does not outlive it, for instance when the
        // user leaves during a request.
        Application.getInstance().hideProgressDialog(this);
        super.onDestroy();
    }

    /**
     * Coming back from SignInActivity: RESULT_OK retries openBroadcast, which now reads the stored
     * signed-in state, and RESULT_CANCELED closes the screen. Other result codes leave it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OPEN_LOGIN_BROADCAST_RESULT) {
            if (resultCode == RESULT_OK) {
                openBroadcast();
            }
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    /**
     * Opens the broadcast link held in deeplinkObj, which action must set first. With a package
     * name and a path that does not have exactly two segments, a signed-in user's username and
     * session are appended. A user who is not signed in gets a dialog whose button starts
     * SignInActivity for a result.
     */
    private void openBroadcast() {
        String url = deeplinkObj.getAppDeeplinkUri();
        Log.d(TAG, "tvone-bc deep - url: " + url);

        Uri data = Uri.parse(url);
        List<String> segments = data.getPathSegments();

        String state = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_state_prop), PropertyTable.SIGNIN_NOT_YET_STATE);
        String packageName = deeplinkObj.getAppPackageName();
        try {
            // The session is added only for a named app; without one the link opens as it is.
            if (segments.size() != 2 && packageName != null && !packageName.isEmpty()) {
                // Reads the same state property the login-link path writes.
                if (state.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
                    String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), "");
                    String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_session_id_prop), "");
                    url = url + "/" + username + "/" + sessionId;
                    Log.d(TAG, "tvone-bc deep - new url built with session");
                    Intent intent = createBroadcastIntent(url);
                    startActivity(intent);

                    finish();
                }else{
                    // The screen stays open; only the button's callback carries on, through
                    // startActivityForResult and onActivityResult.
                    String message = "To open video broadcast, please login first";
                    DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull DialogView dialog) {
                            startActivityForResult(SignInActivity.createIntent(DeepLinkActivity.this, true), OPEN_LOGIN_BROADCAST_RESULT);
                            dialog.dismiss();
                        }
                    };
                    DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert), message);
                    Application.getInstance().showSingleButtonDialog(this, dialogMessage, getString(R.string.dialog_ok_btn), listener);
                }
            }else{
                Intent intent = createBroadcastIntent(url);
                startActivity(intent);

                finish();
            }
        } catch (Exception e) {
            if (deeplinkObj.getAppPackageName() != null && !deeplinkObj.getAppPackageName().isEmpty()) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + deeplinkObj.getAppPackageName())));
                    finish();
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + deeplinkObj.getAppPackageName())));
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * setPackage limits the VIEW intent to that app, so if the app is not installed startActivity
     * throws and the caller falls back to the store page.
     */
    private Intent createBroadcastIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        String packageName = deeplinkObj.getAppPackageName();
        if (packageName != null && !packageName.isEmpty()) {
            intent.setPackage(packageName);
        }
        return intent;
    }

    /**
     * Links with the "tvone-bc" scheme go to openBroadcast; any other URI opens as a plain VIEW
     * intent and the screen finishes. For a URI without a scheme, getScheme returns null, the
     * comparison throws, and the store fallback in the catch runs.
     */
    private void action(DeeplinkObj deeplinkObj){
        try{
            String url = deeplinkObj.getAppDeeplinkUri();
            Log.d(TAG, "deeplink - " + url);

            Uri data = Uri.parse(url);

            if (data.getScheme().equalsIgnoreCase("tvone-bc")){
                // Stored before the call because openBroadcast and the later onActivityResult read
                // the field, not this parameter.
                this.deeplinkObj = deeplinkObj;
                openBroadcast();
            }else{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

                finish();
            }
        } catch (Exception e) {
            if (deeplinkObj.getAppPackageName() != null && !deeplinkObj.getAppPackageName().isEmpty()) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + deeplinkObj.getAppPackageName())));
                    finish();
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + deeplinkObj.getAppPackageName())));
                    finish();
                }
            } else {
                finish();
            }
        }
    }
}
