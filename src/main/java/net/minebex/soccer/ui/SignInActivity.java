/*
 * Signs a user in with Facebook or Google, then trades the provider's token with the app's server
 * for a session. A tap on the Facebook row triggers the SDK LoginButton. Its result comes back
 * through onActivityResult into callbackManager, which calls facebookCallback; that callback runs
 * a Graph "me" request and only then posts the token through APIManager. A tap on a Google view
 * starts the Google sign-in activity under request code GOOGLE_SIGN_IN, and onActivityResult turns
 * its result into the same kind of server call. On an "ok" reply both paths write the account
 * fields into the global PropertyTable, then either return RESULT_OK to the caller or open
 * MainActivity, depending on the launch extra, and finish.
 */
package net.minebex.soccer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.AnalitycsManager;
import net.minebex.soccer.ui.helper.HyperlinkHelper;
import net.minebex.soccer.ui.helper.SingleActivity;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so one handler serves all sign-in views. It implements
 * OnConnectionFailedListener because it is passed as the failure listener to enableAutoManage.
 */
public class SignInActivity extends SingleActivity implements View.OnClickListener,GoogleApiClient.OnConnectionFailedListener {

    private static String TAG = SignInActivity.class.getSimpleName();

    /**
     * Extra key read in three places: back navigation and both success paths. If it is absent,
     * success opens MainActivity. If it is present and true, success sets RESULT_OK. If it is
     * present and false, back sets RESULT_CANCELED and success only finishes.
     */
    private static final String NEED_FINISH_WITH_RESULT_EXTRA = "finish.with.result";


    /**
     * The Facebook SDK button that actually runs the login; the login_fb row forwards its clicks
     * here in onClick.
     */
    private LoginButton fbLoginBtn;
    private SignInButton googleLoginBtn;
    /**
     * Created in onCreate and given every activity result in onActivityResult. fbLoginBtn is
     * registered against it so the Facebook login result reaches facebookCallback.
     */
    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> facebookCallback;
    /**
     * Request code for the Google sign-in activity, checked in onActivityResult. It must not clash
     * with the codes the Facebook SDK uses, because both results arrive through the same
     * onActivityResult.
     */
    private final int GOOGLE_SIGN_IN = 1;
    /**
     * Built in onCreate with enableAutoManage, so its connection follows this activity's
     * lifecycle. onClick needs it to obtain the sign-in intent.
     */
    private GoogleApiClient googleApiClient;
    private Toolbar toolbar;

    /**
     * Launches without the result extra, so a successful sign-in opens MainActivity and then
     * finishes this activity.
     */
    public static Intent createIntent(Context context) {

        return new Intent(context, SignInActivity.class);
    }
    /**
     * Always adds the extra. With true, a successful sign-in hands RESULT_OK back to a caller that
     * used startActivityForResult instead of opening MainActivity. With false, success only
     * finishes, and the toolbar back arrow sets RESULT_CANCELED.
     */
    public static Intent createIntent(Context context, boolean finishWithResult) {

        Intent intent = new Intent(context, SignInActivity.class);
        intent.putExtra(NEED_FINISH_WITH_RESULT_EXTRA,finishWithResult);


        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.signin);

        FacebookSdk.sdkInitialize(Application.getInstance().getApplicationContext());

        fbLoginBtn = (LoginButton) findViewById(R.id.login_fb_btn);
        googleLoginBtn = (SignInButton) findViewById(R.id.login_google_btn);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is cleared on both the action bar and the toolbar itself, leaving only the
        // back arrow.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // RESULT_CANCELED is set here only when the extra is present and false. With true,
                // or with no extra, no result is set before going back.
                if(getIntent().hasExtra(NEED_FINISH_WITH_RESULT_EXTRA)) {
                    if(!getIntent().getBooleanExtra(NEED_FINISH_WITH_RESULT_EXTRA,false)){
                        Intent returnIntent = new Intent();
                        setResult(RESULT_CANCELED, returnIntent);
                    }
                }

                // Delegates to onBackPressed so the arrow and the system back key share one path.
                onBackPressed();
            }
        });

        // Clicks on these rows go to this activity's onClick, which chooses the action by view id.
        findViewById(R.id.login_fb).setOnClickListener(this);
        findViewById(R.id.login_google).setOnClickListener(this);
        findViewById(R.id.forgot_tx).setOnClickListener(this);

        // The Google SignInButton is also routed to onClick, so both the row and the button start
        // the same sign-in intent.
        googleLoginBtn.setOnClickListener(this);

        // Must exist before registerCallback below and before any result is forwarded in
        // onActivityResult.
        callbackManager = CallbackManager.Factory.create();

        facebookCallback = new FacebookCallback<LoginResult>() {
            // Runs after the SDK login succeeds. It asks Graph for the user's profile, and only
            // when that call completes does it send the access token to the server, so the server
            // request sits two callbacks deep.
            @Override
            public void onSuccess(final LoginResult loginResult) {

                Log.d(TAG, "User ID: "
                        + loginResult.getAccessToken().getUserId());

                // newMeRequest targets the user who owns the given token; the callback below runs
                // once executeAsync finishes.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            // Only the Graph response is logged. The parameters sent to the server
                            // come from the access token and local resources, not from object.
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.v(TAG, response.toString());

                                try {

                                    loginResult.getAccessToken().getUserId();
                                    // The raw Facebook token is sent as oauth_token and, on
                                    // success, stored under the password property.
                                    final String fbToken= loginResult.getAccessToken().getToken();

                                    Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                                        // Parses the server reply; status is compared with "ok"
                                        // ignoring case. results, profile, username, user_id and
                                        // session_id are required: a missing one throws
                                        // JSONException, which is printed below, so nothing is
                                        // stored and no dialog is shown. Optional fields default
                                        // to empty strings.
                                        @Override
                                        public void onResponse(JSONObject response) {

                                            Log.d(TAG, response.toString());
                                            try {

                                                String status = response.getString("status");
                                                if(status.equalsIgnoreCase("ok")) {


                                                    JSONObject results = response.getJSONObject("results");
                                                    JSONObject profile = results.getJSONObject("profile");

                                                    String username = results.getString("username");
                                                    String userId = results.getString("user_id");
                                                    String sessionId  = results.getString("session_id");
                                                    String nickname  = results.has("nickname")? results.getString("nickname") : "";
                                                    String email = profile.has("email")? profile.getString("email") : "";
                                                    String name = profile.has("fullname")? profile.getString("fullname") : "";
                                                    String photoUrl = profile.has("url_picture")? profile.getString("url_picture") : "";
                                                    String phone = profile.has("phone_number")? profile.getString("phone_number") : "";
                                                    String countryCodeNumber = profile.has("country_code")? profile.getString("country_code") : "";
                                                    String province = profile.has("province")? profile.getString("province") : "";
                                                    String dob = profile.has("birth_date")? profile.getString("birth_date") : "";
                                                    String gender = profile.has("gender")? profile.getString("gender") : "";


                                                    // All writes come after parsing has finished, so a
                                                    // parse failure above leaves the previously stored
                                                    // account values as they were.
                                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_auth_type), PropertyTable.FACEBOOK_AUTH);

                                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_state_prop), PropertyTable.SIGNIN_ALREADY_STATE);
                                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), username);
                                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), userId);
                                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_name_prop), name);
                                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_password_prop), fbToken);
                                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_session_id_prop), sessionId);
                                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_nickname_prop), nickname);
                                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_email_prop), email);
                                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_phone_prop), phone);
                                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_province_prop), province);
                                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_dob_prop), dob);
                                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_gender_prop), gender);
                                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_country_number_prop), countryCodeNumber);
                                                    if(photoUrl!=null)
                                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_profile_photo_url), photoUrl);

                                                    // Example: launched with createIntent(ctx, true),
                                                    // RESULT_OK is set and finish() below delivers it.
                                                    // With createIntent(ctx), MainActivity opens. With
                                                    // createIntent(ctx, false), neither happens and the
                                                    // activity just finishes.
                                                    if(getIntent().hasExtra(NEED_FINISH_WITH_RESULT_EXTRA)) {
                                                        if(getIntent().getBooleanExtra(NEED_FINISH_WITH_RESULT_EXTRA,false)){
                                                            Intent returnIntent = new Intent();
                                                            setResult(RESULT_OK, returnIntent);
                                                        }
                                                    }else{
                                                        startActivity(MainActivity.createIntent(SignInActivity.this));
                                                    }

                                                    // Analytics errors are swallowed so they cannot stop
                                                    // finish() below from running.
                                                    try {
                                                        AnalitycsManager.getInstance().hit(AnalitycsManager.EVENT_CATEGORY,
                                                                AnalitycsManager.EVENT_SUCCESS_LOGIN_ACTION, "Facebook",
                                                                -1);

                                                        Bundle bundle = new Bundle();
                                                        bundle.putString(AnalitycsManager.PARAM_LOGIN_TYPE,"Facebook");
                                                        AnalitycsManager.getInstance().hitFB(AnalitycsManager.EVENT_SUCCESS_LOGIN_ACTION, bundle);
                                                    }catch (Exception e){

                                                    }

                                                    // Runs whichever branch was taken above, so a
                                                    // successful login always leaves this screen.
                                                    SignInActivity.this.finish();
                                                }
                                                else{
                                                    // The server rejected the token. The user is
                                                    // alerted, and logOut clears the SDK's current
                                                    // Facebook login so the next tap on the row starts a
                                                    // new one.
                                                    DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert), "Sorry, server failed to validate your facebook account");
                                                    Application.getInstance().showSingleButtonDialog(SignInActivity.this, dialogMessage, getString(R.string.dialog_ok_btn));
                                                    LoginManager.getInstance().logOut();

                                                }

                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }finally {
                                                // Hides the progress dialog for every outcome of
                                                // parsing. It pairs with showProgressDialog, which
                                                // runs before the request.
                                                Application.getInstance().hideProgressDialog(SignInActivity.this);
                                            }



                                        }
                                    };
                                    Response.ErrorListener error = new Response.ErrorListener() {
                                        // A network or HTTP failure only logs and hides the
                                        // progress dialog; no message is shown and no account
                                        // state is written.
                                        @Override
                                        public void onErrorResponse(VolleyError error) {

                                            if(error.getMessage()!=null)
                                                Log.d(TAG, error.getMessage());

                                            Application.getInstance().hideProgressDialog(SignInActivity.this);

                                        }
                                    };


                                    String oauthIdentityId = getString(R.string.oauth_identity_id_facebook);
                                    String whiteLabelId = getString(R.string.white_label_id);
                                    String languageCode = getString(R.string.language_code);
                                    String platform = getString(R.string.platform);
                                    // userAgent and pushTokenVoip are sent as empty strings rather
                                    // than being left out of the map.
                                    String userAgent = "";
                                    String appVersion = Util.getAppVersion();
                                    String pushIdentityId = getString(R.string.push_identity_id);
                                    String pushTokenStandard = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.token_gcm), "");
                                    String pushTokenVoip = "";
                                    String deviceId = Util.getDeviceId();


                                    // Shown before the request is queued; the success listener's
                                    // finally block and the error listener both hide it.
                                    Application.getInstance().showProgressDialog(SignInActivity.this,null);

                                    // Guava's ImmutableMap.Builder throws on a null key or value,
                                    // and build() throws on a duplicate key. So every value put
                                    // here must be non-null and each key may appear only once.
                                    ImmutableMap.Builder<String,String> builder = ImmutableMap.<String, String>builder()
                                            .put("oauth_token", fbToken)
                                            .put("oauth_identity_id", oauthIdentityId)
                                            .put("white_label_id", whiteLabelId)
                                            .put("language_code",languageCode)
                                            .put("platform", platform)
                                            .put("device_id", deviceId)
                                            .put("push_identity_id", pushIdentityId)
                                            .put("push_token_standard", pushTokenStandard)
                                            .put("push_token_voip", pushTokenVoip)
                                            .put("user_agent",userAgent)
                                            .put("app_version",appVersion);

                                    String refererCampaign = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.referer_campaign));
                                    // campaign_code is added only when a referrer campaign is
                                    // stored, because a null value would make the builder throw.
                                    if(refererCampaign!=null)
                                        builder.put("campaign_code",refererCampaign);

                                    Map<String, String> parameters = builder.build();

                                    // Sends the parameters; the reply arrives later through
                                    // success or error.
                                    APIManager.getInstance().externalFbAuth(success, error, parameters);

                                }catch (Exception e){
                                    // An exception while building or sending the request is only
                                    // printed; the user sees no dialog.
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Profile fields requested from Graph; what comes back depends on the read
                // permissions fbLoginBtn asked for.
                parameters.putString("fields", "id,name,email,gender,birthday,first_name,last_name,location,bio");
                request.setParameters(parameters);
                request.executeAsync();

                // Marks Facebook as the auth type as soon as the SDK login succeeds, before the
                // Graph call or the server reply. The server success path writes the same value
                // again.
                PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY,Application.getInstance().getString(R.string.account_auth_type),PropertyTable.FACEBOOK_AUTH);
            }

            // The user backed out of Facebook login; this is only logged, so the screen stays open
            // for another try.
            @Override
            public void onCancel() {

                Log.d(TAG, "Facebook login cancel");

            }

            // SDK-level login failure: it is logged with its message and stack trace, and no
            // dialog is shown.
            @Override
            public void onError(FacebookException exception) {

                Log.d(TAG, "Facebook login error");
                if(exception.getMessage()!=null)
                    Log.e(TAG, "error: " + exception.getMessage());

                exception.printStackTrace();

            }
        };

        // Only logs a Facebook login left from earlier; it does not skip the sign-in screen.
        AccessToken token = AccessToken.getCurrentAccessToken();

        if(token != null){
            Log.d(TAG, "[facebook] userId: " + token.getUserId());
        }

        // Permissions requested when fbLoginBtn starts the login. registerCallback ties the
        // button's result to callbackManager so onActivityResult can route it to facebookCallback.
        fbLoginBtn.setReadPermissions("public_profile","user_about_me","email","user_photos");
        fbLoginBtn.registerCallback(callbackManager, facebookCallback);


        // requestIdToken makes a successful Google result carry an ID token for the configured
        // client id, and that token is what is sent as oauth_token. requestEmail adds the email to
        // the requested account data.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_client_id))
                .requestEmail()
                .build();


        // enableAutoManage(this, this) connects and disconnects the client along with this
        // activity and reports connection failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();




        TextView termOfUse = (TextView)findViewById(R.id.term_tx);

        // Turns the term text view into a link whose click opens the terms page in
        // WebviewActivity, titled term_title.
        HyperlinkHelper.createLinkUnderlineBlue(this,termOfUse,getString(R.string.term_text), getString(R.string.term_title), new HyperlinkHelper.OnClick() {
            @Override
            public void onClick() {
                Log.d(TAG,"click term of use");

                String url = "http://static.videoapp.example/data/football/legal/term_of_use_en.html";


                Intent intent = WebviewActivity.createIntent(SignInActivity.this,getString(R.string.term_title),url);
                startActivity(intent);
            }
        });



        // Page-view hits for the sign-in screen, sent once per onCreate. Failures are ignored so
        // they never interrupt screen setup.
        try {
            AnalitycsManager.getInstance().hit(AnalitycsManager.PAGE_CATEGORY,
                    AnalitycsManager.PAGE_SIGNIN_ACTION, null,
                    -1);
            Bundle bundle = new Bundle();
            bundle.putString("content",null);
            AnalitycsManager.getInstance().hitFB(AnalitycsManager.PAGE_SIGNIN_ACTION,bundle);
        }catch (Exception e){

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
        super.onDestroy();


    }


    /**
     * Shared click handler for the Facebook row, both Google views and the forgot-password link.
     * Other ids are ignored.
     */
    @Override
    public void onClick(View v) {

        // Dispatches on the clicked view's id; both Google ids share one case.
        switch (v.getId()) {
            case R.id.login_fb:

                // Delegates to the SDK button so its read permissions and registered callback
                // drive the login.
                fbLoginBtn.performClick();

                break;

            case R.id.login_google:
            case R.id.login_google_btn:

                // This intent's result comes back to onActivityResult with requestCode
                // GOOGLE_SIGN_IN.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, GOOGLE_SIGN_IN);

                break;
            case R.id.forgot_tx:
                // Opens the forgot-password screen without finishing, so going back returns here.
                startActivity(ForgotActivity.createIntent(this));
                break;
            default:
                break;
        }
    }

    /**
     * Receives Google client connection failures from enableAutoManage; nothing is shown to the
     * user from here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * One entry point for both providers' results. Every result first goes to callbackManager for
     * the Facebook login, then the Google request code is checked. The whole body sits in one try,
     * so any exception while handling a result is only printed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            super.onActivityResult(requestCode, resultCode, data);

            Log.d(TAG, "onActivityResult - data: "+(data != null ? data.getDataString() : null));

            // Must run for every result, before the Google check, or facebookCallback would never
            // be called.
            callbackManager.onActivityResult(requestCode, resultCode, data);


            if (requestCode == GOOGLE_SIGN_IN) {
                // A cancelled Google activity is ignored without a dialog. For any other result
                // code, the status inside data decides success or failure.
                if (resultCode != RESULT_CANCELED) {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);


                    Log.d(TAG, "sign in result: " + result.isSuccess());
                    Log.d(TAG, "result status: " + result.getStatus().toString());


                    if (result.isSuccess()) {
                        GoogleSignInAccount acct = result.getSignInAccount();
                        // Get account information

                        String Googletoken = acct.getIdToken();

                        // Logs only whether a token exists, not the token itself. The token is
                        // sent as oauth_token; a null token would make the map builder below
                        // throw, and the outer catch would print it.
                        Log.d(TAG, "google signin token received: " + (Googletoken != null));


                        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                            // Same parse-and-store as the Facebook path, except email and fullname
                            // are required here. A reply missing either throws JSONException,
                            // which is printed and leaves stored account data unchanged.
                            @Override
                            public void onResponse(JSONObject response) {

                                Log.d(TAG, response.toString());

                                try {

                                    String status = response.getString("status");
                                    if(status.equalsIgnoreCase("ok")) {


                                        JSONObject results = response.getJSONObject("results");
                                        JSONObject profile = results.getJSONObject("profile");

                                        String username = results.getString("username");
                                        String userId = results.getString("user_id");
                                        String sessionId  = results.getString("session_id");
                                        String nickname  = results.has("nickname")? results.getString("nickname") : "";
                                        String email = profile.getString("email");
                                        String name = profile.getString("fullname");
                                        String photoUrl = null;
                                        // photoUrl stays null when url_picture is absent, so the
                                        // write below is skipped and any earlier stored photo URL
                                        // is kept.
                                        if(profile.has("url_picture")) photoUrl = profile.getString("url_picture");
                                        String phone = profile.has("phone_number")? profile.getString("phone_number") : "";
                                        String countryCodeNumber = profile.has("country_code")? profile.getString("country_code") : "";
                                        String province = profile.has("province")? profile.getString("province") : "";
                                        String dob = profile.has("birth_date")? profile.getString("birth_date") : "";
                                        String gender = profile.has("gender")? profile.getString("gender") : "";


                                        // Auth type is set to Google only after the server has
                                        // confirmed the token.
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_auth_type), PropertyTable.GOOGLE_AUTH);

                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_state_prop), PropertyTable.SIGNIN_ALREADY_STATE);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), username);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), userId);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_name_prop), name);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_password_prop), Googletoken);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_session_id_prop), sessionId);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_nickname_prop), nickname);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_email_prop), email);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_phone_prop), phone);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_province_prop), province);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_dob_prop), dob);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_gender_prop), gender);
                                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_country_number_prop), countryCodeNumber);
                                        if(photoUrl!=null)
                                            PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_profile_photo_url), photoUrl);

                                        // Same three outcomes as the Facebook path: extra true
                                        // sets RESULT_OK, no extra opens MainActivity, and extra
                                        // false only finishes.
                                        if(getIntent().hasExtra(NEED_FINISH_WITH_RESULT_EXTRA)) {
                                            if(getIntent().getBooleanExtra(NEED_FINISH_WITH_RESULT_EXTRA,false)){
                                                Intent returnIntent = new Intent();
                                                setResult(RESULT_OK, returnIntent);
                                            }
                                        }else {
                                            startActivity(MainActivity.createIntent(SignInActivity.this));
                                        }

                                        try {
                                            AnalitycsManager.getInstance().hit(AnalitycsManager.EVENT_CATEGORY,
                                                    AnalitycsManager.EVENT_SUCCESS_LOGIN_ACTION, "Google",
                                                    -1);
                                            Bundle bundle = new Bundle();
                                            bundle.putString(AnalitycsManager.PARAM_LOGIN_TYPE,"Google");
                                            AnalitycsManager.getInstance().hitFB(AnalitycsManager.EVENT_SUCCESS_LOGIN_ACTION, bundle);
                                        }catch (Exception e){

                                        }

                                        SignInActivity.this.finish();

                                    }
                                    else{

                                        // Default text, replaced by error.message when the reply
                                        // has an "error" object. optJSONObject returns null when
                                        // the key is missing or is not an object, so either case
                                        // keeps the default. No provider logout happens on this
                                        // path.
                                        String message = getString(R.string.default_alert_signin);

                                        if(response.optJSONObject("error") != null) {
                                            JSONObject error = response.getJSONObject("error");
                                            // An error object without "message" throws here; the
                                            // catch prints it, and no dialog is shown.
                                            message = error.getString("message");
                                        }

                                        DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_info), message);
                                        Application.getInstance().showSingleButtonDialog(SignInActivity.this, dialogMessage, getString(R.string.dialog_ok_btn));

                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                }finally {
                                    // Hides the progress dialog shown before externalGoogleAuth,
                                    // whatever happened while parsing.
                                    Application.getInstance().hideProgressDialog(SignInActivity.this);
                                }



                            }
                        };
                        Response.ErrorListener error = new Response.ErrorListener() {
                            // A network or HTTP failure only logs and hides the progress dialog;
                            // no dialog is shown and nothing is stored.
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                if(error.getMessage()!=null)
                                    Log.d(TAG, error.getMessage());

                                Application.getInstance().hideProgressDialog(SignInActivity.this);

                            }
                        };


                        String whiteLabelId = getString(R.string.white_label_id);
                        String languageCode = getString(R.string.language_code);
                        String platform = getString(R.string.platform);
                        String userAgent = "";
                        String appVersion = Util.getAppVersion();
                        String oauthIdentityId = getString(R.string.oauth_identity_id_google);
                        String pushIdentityId = getString(R.string.push_identity_id);
                        String pushTokenStandard = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.token_gcm), "");
                        String pushTokenVoip = "";

                        // Shown before the request is queued, and hidden by the success listener's
                        // finally block or by the error listener.
                        Application.getInstance().showProgressDialog(SignInActivity.this,null);

                        // Same parameter set as the Facebook path, with the Google identity id.
                        // The builder's non-null and unique-key rules apply here too.
                        ImmutableMap.Builder<String,String> builder = ImmutableMap.<String, String>builder()
                                .put("oauth_token", Googletoken)
                                .put("oauth_identity_id", oauthIdentityId)
                                .put("white_label_id", whiteLabelId)
                                .put("language_code",languageCode)
                                .put("platform", platform)
                                .put("device_id",Util.getDeviceId())
                                .put("push_identity_id", pushIdentityId)
                                .put("push_token_standard", pushTokenStandard)
                                .put("push_token_voip", pushTokenVoip)
                                .put("user_agent",userAgent)
                                .put("app_version",appVersion);

                        String refererCampaign = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.referer_campaign));
                        // campaign_code is added only when a referrer campaign is stored, keeping
                        // the builder free of null values.
                        if(refererCampaign!=null)
                            builder.put("campaign_code",refererCampaign);

                        Map<String, String> parameters = builder.build();

                        // Sends the parameters; the reply later reaches success or error above.
                        APIManager.getInstance().externalGoogleAuth(success, error, parameters);


                    } else {

                        // A failed Google result: the status is logged, and a dialog is shown
                        // unless the status code is the one excluded below.
                        Log.d(TAG, "fail result - Google signin: " + result.getStatus().toString());

                        // 12501: sign-in cancelled by the user, no dialog needed
                        if(result.getStatus().getStatusCode()!= 12501){
                            // Fallback text, used when the status carries no message of its own.
                            String message = "unauthenticated Google API";
                            if(result.getStatus().getStatusMessage()!=null)
                                message = result.getStatus().getStatusMessage();

                            DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert), message);
                            Application.getInstance().showSingleButtonDialog(SignInActivity.this, dialogMessage, getString(R.string.dialog_ok_btn));

                        }

                    }

                }

            }
        }catch (Exception e){
            // Any exception while reading the result or building the request is printed and
            // swallowed, so the activity stays open on the sign-in screen.
            e.printStackTrace();
        }

    }

}
