/*
 * Builds and queues the app's HTTP calls to its backend through Volley, from one process-wide
 * instance. Every endpoint URL is fixed once, when the class loads, from a base server read from
 * preferences plus a version prefix. The public methods pick a URL and choose GET or POST. Some of
 * them also look at the stored sign-in state to decide whether to send a session body. Most
 * traffic funnels into addGetRequest, which turns path and query maps into the URL, or into the
 * two addPostRequest overloads, which turn a string map into a JSON body and may inject the stored
 * session id. JSON requests share headers and a retry policy and are queued under a tag that
 * cancel can later use, while photo upload goes out separately as a multipart request.
 */
package net.minebex.soccer.manager;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.OnInitializedListener;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;
import net.minebex.soccer.util.multipart.AppHelper;
import net.minebex.soccer.util.multipart.UploadResponse;
import net.minebex.soccer.util.multipart.VolleyMultipartRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnInitializedListener so the application can call back into it; registration with the
 * application happens in the static block below.
 */
public class APIManager implements OnInitializedListener {


    private static final String TAG = APIManager.class.getSimpleName();
    /**
     * Created eagerly during class initialization, so Application.getInstance() and
     * PreferencesManager must be usable by the time any member of this class is first touched.
     * Static initializers run in textual order, so this field is set before the static block
     * registers it.
     */
    private static final APIManager instance = new APIManager(Application.getInstance().getApplicationContext());
    /**
     * Milliseconds; the initial socket timeout for every JSON GET and POST built here.
     */
    public static final int REQUEST_TIMEOUT = 20000;
    /**
     * Inserted between the base server URL and each endpoint path, e.g. base B gives
     * B/v7/sdk/login.
     */
    private final String VERSION = "/v7";

    /**
     * Read once in the constructor, and every endpoint string below is concatenated from it, so a
     * later change to the api_server preference is not seen by this instance.
     */
    private String BASE_URL;
    private String LOGIN, LOGIN_BY_SESSION,REGISTER,FORGOT,LOGOUT;
    private String PROFILE,PROFILE_MODIFY,PROFILE_UPLOAD_PHOTO;
    private String STORE_CREDENTIAL_FB_EXT_AUTH,STORE_CREDENTIAL_GOOGLE_EXT_AUTH,STORE_TOKEN_PUSH, CHANGE_PASSWORD;
    private String LIST_QUIZ,LIST_VOTING,DETAIL_QUIZ,DETAIL_VOTING, SUBMIT_QUIZ,SUBMIT_VOTING, LIST_CONTENT_MIX;
    /**
     * These menu and video URLs are public, so other classes can read them directly, unlike the
     * private endpoints above, which are reached only through this class's methods.
     */
    public String MAIN_MENU, HUMBERGER_MENU, GET_MENU_ID;
    public String VIDEO_CATEGORY_LIST, COMMENT_LIST, COMMENT_LIKE_SUBMIT, COMMENT_UNLIKE_SUBMIT,VIDEO_DETAILS, VIDEO_FAVORITE,USER_POINTS,VIDEO_SEARCH;
    private String COMMENT_TEXT_SUBMIT;
    private String SEND_CAMPAIGN;
    public String AD_EVENT_LOADING;


    static {
        // Hands the singleton to the application via addManager as soon as the class is loaded.
        Application.getInstance().addManager(instance);
    }


    /**
     * Private, so the static field holds the only instance. It takes the server from the
     * api_server preference, falling back to the api_production string resource, then builds each
     * endpoint as BASE_URL + VERSION + path.
     */
    private APIManager(Context context) {
        // Initialize API
        BASE_URL = PreferencesManager.getInstance().getString("api_server", Application.getInstance().getString(R.string.api_production));

        LOGIN = BASE_URL + VERSION + "/sdk/login";
        LOGIN_BY_SESSION = BASE_URL + VERSION + "/sdk/login-by-session";
        REGISTER = BASE_URL + VERSION + "/sdk/signup";
        FORGOT = BASE_URL + VERSION + "/sdk/password-forgot";
        LOGOUT = BASE_URL + VERSION + "/sdk/logout";
        PROFILE = BASE_URL + VERSION + "/sdk/profile";
        PROFILE_MODIFY = BASE_URL + VERSION + "/sdk/profile-modify";
        PROFILE_UPLOAD_PHOTO = BASE_URL + VERSION + "/sdk/upload-photo-profile";
        STORE_CREDENTIAL_FB_EXT_AUTH = BASE_URL + VERSION + "/sdk/login-by-facebook";
        STORE_CREDENTIAL_GOOGLE_EXT_AUTH = BASE_URL + VERSION + "/sdk/login-by-google";
        STORE_TOKEN_PUSH = BASE_URL + VERSION + "/sdk/update-token";
        CHANGE_PASSWORD = BASE_URL + VERSION + "/sdk/password-change";
        LIST_QUIZ = BASE_URL + VERSION + "/sdk/quiz-list";
        LIST_VOTING = BASE_URL + VERSION + "/sdk/voting-list";
        DETAIL_QUIZ = BASE_URL + VERSION + "/sdk/quiz-question";
        DETAIL_VOTING = BASE_URL + VERSION + "/sdk/voting-question";
        SUBMIT_QUIZ = BASE_URL + VERSION + "/sdk/quiz-submit-answer";
        SUBMIT_VOTING = BASE_URL + VERSION + "/sdk/voting-submit-answer";
        LIST_CONTENT_MIX = BASE_URL + VERSION + "/sdk/content-mix-list";
        MAIN_MENU = BASE_URL + VERSION +"/sdk/menu";
        HUMBERGER_MENU =BASE_URL + VERSION +"/sdk/menu-humberger";
        GET_MENU_ID =BASE_URL + VERSION + "/sdk/push-open-menu";
        VIDEO_CATEGORY_LIST =BASE_URL + VERSION + "/sdk/video-category-list";
        COMMENT_LIST =BASE_URL + VERSION + "/sdk/video-comment-list";
        COMMENT_LIKE_SUBMIT =BASE_URL + VERSION + "/sdk/video-submit-comment-like";
        COMMENT_UNLIKE_SUBMIT =BASE_URL + VERSION + "/sdk/video-submit-comment-unlike";
        COMMENT_TEXT_SUBMIT =BASE_URL + VERSION + "/sdk/video-submit-comment-text";
        VIDEO_DETAILS = BASE_URL + VERSION +"/sdk/video-detail";
        VIDEO_FAVORITE = BASE_URL + VERSION +"/sdk/my-favorite-video";
        USER_POINTS = BASE_URL + VERSION +"/sdk/point";
        VIDEO_SEARCH = BASE_URL + VERSION +"/sdk/video-search";
        // Unlike the other endpoints, this path sits under /registration instead of /sdk.
        SEND_CAMPAIGN =  BASE_URL + VERSION+"/registration/campaign-download-logger";
        AD_EVENT_LOADING = BASE_URL + VERSION+"/sdk/ads-interstitial-event/3/loading";
    }

    public static APIManager getInstance() {
        return instance;
    }

    /**
     * Returns base plus version with no trailing slash, e.g. B/v7, for callers that append their
     * own paths.
     */
    public String getBaseUrlVersion() {
        return BASE_URL + VERSION;
    }


    /**
     * Plain POST of the caller's map with isSessionIncluded false, so no session id is added; the
     * fixed tag login lets cancel("login") abort it.
     */
    public void login(Response.Listener<JSONObject> succesListener,
                      Response.ErrorListener errorListener,
                      Map<String, String> parameters) {
        String tag = "login";
        addPostRequest(tag, LOGIN, succesListener, errorListener, parameters, false);
    }

    public void loginBySession(Response.Listener<JSONObject> succesListener,
                               Response.ErrorListener errorListener,
                               Map<String, String> parameters) {
        String tag = "login_by_session";
        addPostRequest(tag, LOGIN_BY_SESSION, succesListener, errorListener, parameters, false);
    }

    public void register(Response.Listener<JSONObject> succesListener,
                      Response.ErrorListener errorListener,
                      Map<String, String> parameters) {
        String tag = "register";
        addPostRequest(tag, REGISTER, succesListener, errorListener, parameters, false);
    }

    /**
     * Passes a ResponseAPIListener where a Response.Listener<JSONObject> is expected, so that type
     * must implement it. Because isSessionIncluded is true, the stored session id is put into
     * parameters when the map lacks session_id, so the map must then be mutable.
     */
    public void getProfile(ResponseAPIListener responseListenerSession,
                      Response.ErrorListener errorListener,
                      Map<String, String> parameters) {
        String tag = "profile";
        addPostRequest(tag, PROFILE, responseListenerSession, errorListener, parameters, true);
    }

    /**
     * No session injection here, so any session fields the server needs must already be in
     * parameters.
     */
    public void modifyProfile(Response.Listener<JSONObject> succesListener,
                         Response.ErrorListener errorListener,
                         Map<String, String> parameters) {
        String tag = "profile_modify";
        addPostRequest(tag, PROFILE_MODIFY, succesListener, errorListener, parameters, false);
    }

    public void sendCampaign(Response.Listener<JSONObject> succesListener,
                              Response.ErrorListener errorListener,
                              Map<String, String> parameters) {
        String tag = "send_campaign";
        addPostRequest(tag, SEND_CAMPAIGN, succesListener, errorListener, parameters, false);
    }

    /**
     * Chooses the transport from the stored account state, which defaults to not signed in when
     * the property is missing. Signed in, it sends a POST whose body is username, user_id and
     * session_id from stored properties (each empty if absent); the paramUrl values are appended
     * to the URL here because addPostRequest never reads them. Signed out, it sends a GET, and
     * addGetRequest appends the same segments.
     */
    public void getMenuId(String tag,Response.Listener<JSONObject> succesListener,
                           Response.ErrorListener errorListener,
                           Map<String, String> paramUrl){

        String url = GET_MENU_ID;

        String signInState =  PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_state_prop) , PropertyTable.SIGNIN_NOT_YET_STATE);
        // equalsIgnoreCase matches the stored state regardless of letter case; any other value,
        // including the default, takes the GET branch.
        if (signInState.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
            // Signed in state, use session in param body
            String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_username_prop), "");
            String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_user_id_prop), "");

            String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_session_id_prop), "");

            ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                    .put("username", username)
                    .put("user_id", userId)
                    .put("session_id", sessionId);
            // The ImmutableMap already contains session_id, so addPostRequest skips its injection
            // and never calls put on this immutable map.
            Map<String, String> paramBody = builder.build();

            // Only the values are used, in the map's key iteration order: values 12 then 3 give
            // .../sdk/push-open-menu/12/3. A HashMap gives no defined order, so callers needing a
            // fixed order must pass an ordered map.
            if (paramUrl.size() != 0) {
                for (String key : paramUrl.keySet()) {
                    url = url + "/" + paramUrl.get(key);
                }
            }

            addPostRequest(tag,url,succesListener,errorListener,paramBody,true);
        }else{
            addGetRequest(tag,url,succesListener, errorListener, paramUrl,Collections.<String, String>emptyMap(), null);
        }

    }

    /**
     * Same sign-in switch as the overload above, but for a complete caller-supplied URL, so
     * neither branch appends segments.
     */
    public void getMenuId(String tag, String url,Response.Listener<JSONObject> succesListener,
                          Response.ErrorListener errorListener){
        String signInState =  PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_state_prop) , PropertyTable.SIGNIN_NOT_YET_STATE);

        if (signInState.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
            // Signed in state, use session in param body
            String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_username_prop), "");
            String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_user_id_prop), "");
            String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_session_id_prop), "");
            ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                    .put("username", username)
                    .put("user_id", userId)
                    .put("session_id", sessionId);
            Map<String, String> paramBody = builder.build();

            addPostRequest(tag,url,succesListener,errorListener,paramBody,true);
        }else {
            addGetRequest(tag, url, succesListener, errorListener, Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap(), null);
        }
    }

    /**
     * A non-null endpointAPI overrides both the default URL and paramUrl. Clearing paramUrl stops
     * segments from being appended a second time to URLs such as those from
     * generateListQuizEndpoint, which already contain them. Without an endpoint, addGetRequest
     * appends the paramUrl values to LIST_QUIZ. No session is sent on this GET.
     */
    public void listQuiz(String tag, EndpointAPI endpointAPI, ResponseAPIListener succesListener,
                         Response.ErrorListener errorListener,
                         Map<String, String> paramUrl) {

        String url = LIST_QUIZ;

        if (endpointAPI != null) {
            url = endpointAPI.getUrl();
            paramUrl = Collections.emptyMap();
        }
        addGetRequest(tag,url,succesListener,errorListener,paramUrl,Collections.<String, String>emptyMap(),null);
    }

    /**
     * Same override rule as listQuiz, defaulting to LIST_VOTING.
     */
    public void listVoting(String tag, EndpointAPI endpointAPI, ResponseAPIListener succesListener,
                            Response.ErrorListener errorListener,
                            Map<String, String> paramUrl) {

        String url = LIST_VOTING;

        if (endpointAPI != null) {
            url = endpointAPI.getUrl();
            paramUrl = Collections.emptyMap();
        }
        addGetRequest(tag,url,succesListener,errorListener,paramUrl,Collections.<String, String>emptyMap(),null);
    }

    /**
     * Same override rule as listQuiz, defaulting to LIST_CONTENT_MIX.
     */
    public void listMix(String tag, EndpointAPI endpointAPI, ResponseAPIListener succesListener,
                           Response.ErrorListener errorListener,
                           Map<String, String> paramUrl) {

        String url = LIST_CONTENT_MIX;

        if (endpointAPI != null) {
            url = endpointAPI.getUrl();
            paramUrl = Collections.emptyMap();
        }
        addGetRequest(tag,url,succesListener,errorListener,paramUrl,Collections.<String, String>emptyMap(),null);
    }

    /**
     * Combines the endpoint override of listQuiz with the sign-in switch of getMenuId. The URL and
     * paramUrl are resolved first; then signed-in users get a session POST with segments appended
     * here, and everyone else gets a GET.
     */
    public void mainMenu(String tag, EndpointAPI endpointAPI, ResponseAPIListener succesListener,
                        Response.ErrorListener errorListener,
                        Map<String, String> paramUrl) {

        String url = MAIN_MENU;

        if (endpointAPI != null) {
            url = endpointAPI.getUrl();
            paramUrl = Collections.emptyMap();
        }

        String signInState =  PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_state_prop) , PropertyTable.SIGNIN_NOT_YET_STATE);
        if (signInState.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
            // Signed in state, use session in param body
            String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_username_prop), "");
            String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_user_id_prop), "");

            String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_session_id_prop), "");

            ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                    .put("username", username)
                    .put("user_id", userId)
                    .put("session_id", sessionId);
            Map<String, String> paramBody = builder.build();

            // When endpointAPI was given, paramUrl is empty by now, so the override URL is posted
            // unchanged.
            if (paramUrl.size() != 0) {
                for (String key : paramUrl.keySet()) {
                    url = url + "/" + paramUrl.get(key);
                }
            }

            addPostRequest(tag,url,succesListener,errorListener,paramBody,true);
        }else{
            addGetRequest(tag,url,succesListener, errorListener, paramUrl,Collections.<String, String>emptyMap(), null);
        }


    }

    /**
     * GET only, with the same endpoint override as listQuiz; the sign-in state is not consulted,
     * so no session is ever sent.
     */
    public void humbergerMenu(String tag, EndpointAPI endpointAPI, Response.Listener<JSONObject> succesListener,
                              Response.ErrorListener errorListener,
                              Map<String, String> paramUrl) {


        // Create get request
        String url = HUMBERGER_MENU;

        if (endpointAPI != null) {
            url = endpointAPI.getUrl();
            paramUrl = Collections.emptyMap();
        }
        addGetRequest(tag,url,succesListener,errorListener,paramUrl,Collections.<String, String>emptyMap(),null);

    }

    /**
     * A null url falls back to VIDEO_CATEGORY_LIST. Empty maps are passed on, so the URL is
     * requested exactly as resolved and paramUrl does not change it.
     */
    public void videoCategoryList(String tag, String url, Response.Listener<JSONObject> succesListener,
                          Response.ErrorListener errorListener,
                          Map<String, String> paramUrl) {


        // Create get request
        if (url == null) {
            url = VIDEO_CATEGORY_LIST;
        }

        addGetRequest(tag,url,succesListener,errorListener,Collections.<String, String>emptyMap(),Collections.<String, String>emptyMap(),null);
    }

    public void videoCommentList(String tag, String url, Response.Listener<JSONObject> succesListener,
                                  Response.ErrorListener errorListener,
                                  Map<String, String> params) {

        // A null url becomes COMMENT_LIST followed by a slash and the white_label_id string
        // resource.
        if (url == null) {
            String whiteLabelId = Application.getInstance().getString(R.string.white_label_id);
            url = COMMENT_LIST + "/" + whiteLabelId;
        }

        // isSessionIncluded is false, so params is sent as given without the stored session id.
        addPostRequest(tag,url,succesListener,errorListener,params,false);
    }

    public void videoCommentSubmit(String tag, Response.Listener<JSONObject> succesListener,
                                  Response.ErrorListener errorListener,
                                  Map<String, String> params) {

        // Fixed-URL POST without session injection; the like and unlike methods below follow the
        // same pattern with their own endpoints.
        addPostRequest(tag,COMMENT_TEXT_SUBMIT,succesListener,errorListener,params,false);
    }

    public void videoCommentLikeSubmit(String tag, Response.Listener<JSONObject> succesListener,
                                   Response.ErrorListener errorListener,
                                   Map<String, String> params) {

        addPostRequest(tag,COMMENT_LIKE_SUBMIT,succesListener,errorListener,params,false);
    }

    public void videoCommentUnlikeSubmit(String tag, Response.Listener<JSONObject> succesListener,
                                       Response.ErrorListener errorListener,
                                       Map<String, String> params) {

        addPostRequest(tag,COMMENT_UNLIKE_SUBMIT,succesListener,errorListener,params,false);
    }

    public void videoCommentEditSubmit(String tag, String url,Response.Listener<JSONObject> succesListener,
                                         Response.ErrorListener errorListener,
                                         Map<String, String> params) {

        // Caller supplies the full URL; the stored session id is added when params lacks
        // session_id, which then requires a mutable map.
        addPostRequest(tag,url,succesListener,errorListener,params,true);
    }

    /**
     * Generic session POST to any URL. When params has no session_id, the stored id is put into
     * the caller's own map, so the caller sees that entry afterwards.
     */
    public void post(String tag, String url, Response.Listener<JSONObject> succesListener,
                                        Response.ErrorListener errorListener,
                                        Map<String, String> params) {

        addPostRequest(tag,url,succesListener,errorListener,params,true);
    }

    public void getUserPoint(String tag, Response.Listener<JSONObject> succesListener,
                                     Response.ErrorListener errorListener,
                                     Map<String, String> params) {

        // Session-injecting POST to the fixed USER_POINTS endpoint.
        addPostRequest(tag,USER_POINTS,succesListener,errorListener,params,true);
    }

    public void uploadPreCheck(String tag, String url, Response.Listener<JSONObject> succesListener,
                             Response.ErrorListener errorListener,
                             Map<String, String> params) {

        // Caller-built URL, sent as a session-injecting POST.
        addPostRequest(tag,url,succesListener,errorListener,params,true);
    }

    public void deeplinkDetails(String tag, String url, Response.Listener<JSONObject> succesListener,
                                Response.ErrorListener errorListener) {
        // GET of a caller-built URL with no path segments, query or session added; videoCategory
        // and relatedContent below behave the same.
        addGetRequest(tag,url,succesListener,errorListener, Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap(), null);
    }

    public void videoCategory(String tag, String url, Response.Listener<JSONObject> succesListener,
                              Response.ErrorListener errorListener) {
        addGetRequest(tag,url,succesListener,errorListener, Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap(), null);
    }

    /**
     * Same sign-in switch as getMenuId(tag, url, ...): a session POST for signed-in users,
     * otherwise a bare GET of the given URL.
     */
    public void videoList(String tag, String url, Response.Listener<JSONObject> succesListener,
                              Response.ErrorListener errorListener) {
        String signInState =  PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_state_prop) , PropertyTable.SIGNIN_NOT_YET_STATE);
        if (signInState.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
            // Signed in state, use session in param body
            String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_username_prop), "");
            String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_user_id_prop), "");
            String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_session_id_prop), "");
            ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                    .put("username", username)
                    .put("user_id", userId)
                    .put("session_id", sessionId);
            Map<String, String> paramBody = builder.build();
            addPostRequest(tag, url, succesListener, errorListener, paramBody, true);
        }else{
            addGetRequest(tag,url,succesListener,errorListener, Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap(), null);
        }
    }

    public void videoSearch(String tag, Response.Listener<JSONObject> succesListener,
                            Response.ErrorListener errorListener,
                            Map<String, String> params, String categoryId) {
        String whiteLabelId = Application.getInstance().getString(R.string.white_label_id);
        // Example: white label W and categoryId 7 give .../sdk/video-search/W/7. A null categoryId
        // is concatenated as the text null.
        String url = VIDEO_SEARCH + "/" + whiteLabelId + "/" + categoryId;

        // Session-injecting POST, so params must be mutable unless it already holds session_id.
        addPostRequest(tag,url,succesListener,errorListener,params,true);
    }

    public void videoDetails(String tag, String url, Response.Listener<JSONObject> succesListener,
                             Response.ErrorListener errorListener,
                             Map<String, String> params) {
        // POST to a caller-supplied URL with the stored session id injected when missing.
        addPostRequest(tag,url,succesListener,errorListener,params,true);
    }

    public void videoFavorite(String tag, Response.Listener<JSONObject> succesListener,
                                  Response.ErrorListener errorListener,
                                  Map<String, String> params) {
        // Session-injecting POST to the fixed VIDEO_FAVORITE endpoint.
        addPostRequest(tag,VIDEO_FAVORITE,succesListener,errorListener,params,true);
    }

    public void relatedContent(String tag, String url, Response.Listener<JSONObject> succesListener,
                               Response.ErrorListener errorListener) {
        addGetRequest(tag,url,succesListener, errorListener, Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap(), null);
    }

    /**
     * Appends each paramUrl value as a path segment to LIST_QUIZ and wraps the result as a GET
     * EndpointAPI of type list_quiz. Passing this back to listQuiz reaches the same URL that
     * listQuiz would build from the map itself.
     */
    public EndpointAPI generateListQuizEndpoint(Map<String, String> paramUrl) {
        String url = LIST_QUIZ;
        // Generate url with param url
        if (paramUrl.size() != 0) {
            for (String key : paramUrl.keySet()) {
                url = url + "/" + paramUrl.get(key);
            }
        }
        return new EndpointAPI(TypeContent.list_quiz, url, EndpointAPI.GET, false);
    }

    /**
     * Same segment building as generateListQuizEndpoint, on LIST_VOTING with type list_voting.
     */
    public EndpointAPI generateListVotingEndpoint(Map<String, String> paramUrl) {
        String url = LIST_VOTING;
        // Generate url with param url
        if (paramUrl.size() != 0) {
            for (String key : paramUrl.keySet()) {
                url = url + "/" + paramUrl.get(key);
            }
        }
        return new EndpointAPI(TypeContent.list_voting, url, EndpointAPI.GET, false);
    }

    /**
     * Same segment building as generateListQuizEndpoint, on LIST_CONTENT_MIX with type
     * content_mix.
     */
    public EndpointAPI generateListMixEndpoint(Map<String, String> paramUrl) {
        String url = LIST_CONTENT_MIX;
        // Generate url with param url
        if (paramUrl.size() != 0) {
            for (String key : paramUrl.keySet()) {
                url = url + "/" + paramUrl.get(key);
            }
        }
        return new EndpointAPI(TypeContent.content_mix, url, EndpointAPI.GET, false);
    }

    public void detailQuiz(String tag,
                           String url,
                           ResponseAPIListener succesListener,
                           Response.ErrorListener errorListener,
                           Map<String, String> parameters) {

        // A null url falls back to DETAIL_QUIZ. No session injection follows, so any session must
        // already be in parameters.
        if (url == null) {
            url = DETAIL_QUIZ;
        }
        addPostRequest(tag,url,succesListener,errorListener,parameters,false);
    }

    public void detailVoting(String tag,
                             String url,
                             ResponseAPIListener succesListener,
                             Response.ErrorListener errorListener,
                             Map<String, String> parameters) {

        // A null url falls back to DETAIL_VOTING, again without session injection.
        if (url == null) {
            url = DETAIL_VOTING;
        }

        addPostRequest(tag,url,succesListener,errorListener,parameters,false);
    }

    /**
     * Takes a ready JSONObject and uses the JSON overload of addPostRequest, which neither injects
     * a session id nor logs keys. A null url falls back to SUBMIT_QUIZ.
     */
    public void submitQuiz(String tag,
                           String url,
                           ResponseAPIListener succesListener,
                           Response.ErrorListener errorListener,
                           JSONObject params) {

        if (url == null) {
            url = SUBMIT_QUIZ;
        }

        addPostRequest(tag,url,succesListener,errorListener,params);
    }

    public void submitVoting(String tag,
                             String url,
                             ResponseAPIListener succesListener,
                             Response.ErrorListener errorListener,
                             JSONObject params) {

        if (url == null) {
            url = SUBMIT_VOTING;
        }
        // Same JSON path as submitQuiz, defaulting to SUBMIT_VOTING.
        addPostRequest(tag,url,succesListener,errorListener,params);
    }

    public void logout(Response.Listener<JSONObject> succesListener,
                         Response.ErrorListener errorListener,
                         Map<String, String> parameters) {
        String tag = "logout";
        // POST without session injection, so the caller's parameters must identify the session to
        // end.
        addPostRequest(tag,LOGOUT,succesListener,errorListener,parameters,false);
    }

    public void forgot(Response.Listener<JSONObject> succesListener,
                       Response.ErrorListener errorListener,
                       Map<String, String> parameters) {
        String tag = "forgot";
        // Unauthenticated POST of the caller's map to FORGOT.
        addPostRequest(tag,FORGOT,succesListener,errorListener,parameters,false);
    }

    public void externalFbAuth(Response.Listener<JSONObject> succesListener,
                               Response.ErrorListener errorListener,
                               Map<String, String> parameters) {
        String tag = "external_fb_auth";
         // Posts the caller's map to the Facebook login endpoint without session injection.
         addPostRequest(tag,STORE_CREDENTIAL_FB_EXT_AUTH,succesListener,errorListener,parameters,false);
    }

    public void externalGoogleAuth(Response.Listener<JSONObject> succesListener,
                               Response.ErrorListener errorListener,
                               Map<String, String> parameters) {
        String tag = "external_fb_auth";
        // Posts the caller's map to the Google login endpoint without session injection.
        addPostRequest(tag,STORE_CREDENTIAL_GOOGLE_EXT_AUTH,succesListener,errorListener,parameters,false);
    }

    public void pushToken(Response.Listener<JSONObject> succesListener,
                           Response.ErrorListener errorListener,
                           Map<String, String> parameters) {
        String tag = "external_auth";
        // Posts the caller's map to STORE_TOKEN_PUSH without session injection.
        addPostRequest(tag,STORE_TOKEN_PUSH,succesListener,errorListener,parameters,false);
    }
    public void changePassword(Response.Listener<JSONObject> succesListener,
                                Response.ErrorListener errorListener,
                                Map<String, String> parameters) {
        String tag = "change_password";
        // No session injection here, so any session fields must already be in parameters.
        addPostRequest(tag,CHANGE_PASSWORD,succesListener,errorListener,parameters,false);
    }


    /**
     * Only logs; all endpoint setup has already happened in the constructor.
     */
    @Override
    public void onInitialized() {
        Log.d(TAG, "APIManager initialized");
    }


    /**
     * Builds the final URL from path values and then a query string, and queues a JSON GET. It
     * uses the same headers and retry policy as the POST overload below. paramBody goes to
     * JsonObjectRequest as the request body, and every caller here passes null. The tag groups the
     * request so cancel can drop it.
     */
    private void addGetRequest(String tag, String url,
                               Response.Listener<JSONObject> succesListener,
                               Response.ErrorListener errorListener,
                               Map<String, String> paramUrl,
                               Map<String, String> paramQuery,
                               JSONObject paramBody) {

        // Generate url with param url
        if (paramUrl.size() != 0) {
            for (String key : paramUrl.keySet()) {
                url = url + "/" + paramUrl.get(key);
            }
        }

        // Generate url with param query
        int i = 0, length = paramQuery.keySet().size();
        // With no query keys, no ? is added, and the URL ends after the last path segment.
        if (length != 0) {
            url = url + "?";
        }
        for (String key : paramQuery.keySet()) {
            url = url + key + "=" + paramQuery.get(key);
            i = i + 1;
            if (i != length) {
                url = url + "&";
            }
        }

        Log.i(TAG, "GET " + url);

        // Create get request
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, paramBody, succesListener,
                errorListener) {
            // Builds a fresh header map on each call; the User-agent value comes from
            // Util.getUserAgentApp.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put ("User-agent", Util.getUserAgentApp());
                return headers;
            }
        };

        // Set timeout and retry policy
        req.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT, 1, 1));

        // Send request
        Application.getInstance().addToRequestQueue(req, tag);
    }

    /**
     * Converts the string map to a flat JSON object and delegates to the JSON overload. With
     * isSessionIncluded true and no session_id key, the stored session id (or empty text if none
     * is stored) is put into the caller's own map, so the map must be mutable then; an
     * ImmutableMap would throw UnsupportedOperationException. Any exception in this block,
     * including that one or a null map, is caught and printed, the request is not queued, and
     * neither listener is called.
     */
    private void addPostRequest(String tag, String url,
                                Response.Listener<JSONObject> succesListener,
                                Response.ErrorListener errorListener,
                                Map<String, String> parameters,
                                boolean isSessionIncluded) {

        try {
            // Inject session in parameter if not included and it is included auth session type
            if (isSessionIncluded && !parameters.containsKey("session_id")) {
                String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.account_session_id_prop), "");
                parameters.put("session_id", sessionId);
            }

            Log.i(TAG, "POST " + url);

            JSONObject params = new JSONObject();
            for (String key : parameters.keySet()) {
                params.put(key , parameters.get(key));
                // Values may hold passwords or session ids, so only the key is logged
                Log.d(TAG, key);
            }


            // Create post request
            addPostRequest(tag, url, succesListener,errorListener,params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends params as the POST body with the shared headers and retry policy and queues it under
     * tag. Callers must supply any session fields themselves.
     */
    private void addPostRequest(String tag, String url,
                                Response.Listener<JSONObject> succesListener,
                                Response.ErrorListener errorListener,
                                JSONObject params) {
        // Create post request
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, params, succesListener,
                errorListener) {
            // Same header pair as the GET request: JSON content type plus the app's user agent.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put ("User-agent", Util.getUserAgentApp());
                return headers;
            }
        };

        // Set timeout and retry policy
        RetryPolicy retryPolicy = new DefaultRetryPolicy(REQUEST_TIMEOUT, 1, 1);
        // DefaultRetryPolicy(20000, 1, 1): the first attempt waits 20000 ms, and one retry is
        // allowed whose timeout grows by timeout times multiplier to 40000 ms. After that the
        // error listener receives the failure.
        req.setRetryPolicy(retryPolicy);

        // Send request
        Application.getInstance().addToRequestQueue(req, tag);
    }

    /**
     * Sends a multipart POST to PROFILE_UPLOAD_PHOTO with session_id, user_id and username as form
     * fields and the file at photoPath as part photo named photo.jpg. Results come back through
     * uploadResponse rather than Volley listeners: a body that parses as JSON goes to onSuccess,
     * and anything else to onFailed. No retry policy is set here, unlike the JSON requests.
     */
    public void uploadPhoto(final String photoPath, final String userId, final String username, final String sessionId,
                       final UploadResponse uploadResponse) {

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, PROFILE_UPLOAD_PHOTO,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // Decodes the raw bytes with the platform default charset before parsing.
                        String resultResponse = new String(response.data);
                        try {
                            JSONObject result = new JSONObject(resultResponse);
                            uploadResponse.onSuccess(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            uploadResponse.onFailed("Upload failed");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = "Unknown error";
                NetworkResponse networkResponse = error.networkResponse;
                // A message is picked only when no HTTP response arrived: timeouts and connection
                // failures get their own text. getClass().equals matches the exact class, not
                // subclasses. A server reply with an error status keeps Unknown error.
                if (networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        errorMessage = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        errorMessage = "Failed to connect server";
                    }
                }
                uploadResponse.onFailed(errorMessage);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Form fields come from the final arguments captured when uploadPhoto was called.
                Map<String, String> params = new HashMap<>();
                params.put("session_id", sessionId);
                params.put("user_id", userId);
                params.put("username", username);
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // The file is read each time getByteData is invoked, rather than when uploadPhoto
                // runs.
                params.put("photo", new DataPart("photo.jpg", AppHelper.getFileDataFromFile(photoPath)));
                return params;
            }
        };

        // Queued under an empty tag, so none of the named tags used elsewhere match it.
        Application.getInstance().addToRequestQueue(multipartRequest, "");
    }

    /**
     * Forwards the tag to Application.cancelPendingRequests; pass the same value given when the
     * request was queued, such as login or a caller-supplied tag.
     */
    public void cancel(Object tag) {
        Application.getInstance().cancelPendingRequests(tag);
    }
}
