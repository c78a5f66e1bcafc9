/*
 * Shows video categories as a row of tappable entries and, below them, a paged and cached list of
 * the videos in the chosen category. onCreate reads an EndpointAPI from the intent and calls
 * getRequestVideoListMenu, which posts the stored account fields to that endpoint. The returned
 * categories become entries in displayVideoListMenu, and the first one is loaded at once through
 * request. request first shows any cached copy of a category's first page and then fetches it;
 * scrolling to the end fetches the URL from the last page's next_page and appends it. isLoading,
 * hasNextContent, nextContentUrl and currentContentUrl are the state that the scroll listener,
 * swipe refresh and the request callbacks share.
 */
package net.minebex.soccer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.CacheEndpointManager;
import net.minebex.soccer.ui.adapter.VideoAdapter;
import net.minebex.soccer.ui.content.AdObj;
import net.minebex.soccer.ui.content.BaseContent;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

/**
 * Acts as the click listener for the video rows and as the refresh listener for the swipe
 * container; onCreate registers both.
 */
public class VODListActivity extends ManagedActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = VODListActivity.class.getSimpleName();

    public static String LIVE_TAG = "Live";

    // Endpoint API
    private static final String ENDPOINT_VIDEO_LIST_EXTRA = "endpointvideo";

    /**
     * return from sign in activity
     */
    private final int OPEN_LOGIN_RESULT = 100;

    /**
     * True from the start of request until either of its callbacks runs. The scroll listener
     * starts no page while it is set, so one scroll to the end does not send the same next page
     * twice.
     */
    private boolean isLoading = false;
    /**
     * Set from whether the last successful reply had a non-null next_page, and read by the scroll
     * listener before it appends.
     */
    private boolean hasNextContent = false;
    private boolean hasMore = false;
    /**
     * URL of the following page, taken from next_page. It keeps its old value when a reply has no
     * next page, so hasNextContent decides whether it is used.
     */
    private String nextContentUrl;
    /**
     * The category last tapped or loaded automatically; swipe refresh reloads it. It stays null
     * until the category list has loaded with at least one entry.
     */
    private String currentContentUrl;

    // Endpoint API
    private EndpointAPI endpointAPI;

    // Content Adapter
    private VideoAdapter contentAdapter;
    private LayoutInflater layoutInflater;
    /**
     * Footer row shown while a further page loads; both request callbacks remove it.
     */
    private View contentFooter;

    // Swipe Layout
    private SwipeRefreshLayout swipeRefreshLayout;

    // Toolbar
    private Toolbar toolbar;

    private LinearLayout menuPanel;
    private TextView noContentTx;
    private ErrorView errorView;

    // ListView Content
    private ListView contentList;


    /**
     * Builds the intent that opens this screen. onCreate reads the endpoint back with
     * getSerializableExtra under the same key, so both must keep using ENDPOINT_VIDEO_LIST_EXTRA.
     */
    public static Intent createIntent(Context context, EndpointAPI videoListEndpoint ) {
        Intent intent = new Intent(context, VODListActivity.class);
        intent.putExtra(ENDPOINT_VIDEO_LIST_EXTRA, videoListEndpoint);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_list);

        // Get API Content
        endpointAPI = (EndpointAPI) getIntent().getSerializableExtra(ENDPOINT_VIDEO_LIST_EXTRA);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        contentList = (ListView) findViewById(R.id.video_list_content);
        noContentTx = (TextView) findViewById(R.id.no_video);
        errorView = (ErrorView) findViewById(R.id.error_view);

        contentAdapter = new VideoAdapter(this, VideoAdapter.DEFAULT_TEMPLATE);
        contentList.setAdapter(contentAdapter);
        contentList.setOnItemClickListener(this);

        layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused, so request adds and removes this same view as the paging
        // footer.
        contentFooter = layoutInflater.inflate(R.layout.content_list_footer,null);

        menuPanel = (LinearLayout) findViewById(R.id.vod_menu_panel);

        // Tool bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The toolbar shows the logo and hides its text title.
        toolbar.findViewById(R.id.text_bar).setVisibility(View.GONE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.VISIBLE);


        // Retry runs the whole category request again, which rebuilds the menu and reloads the
        // first category.
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                getRequestVideoListMenu();
            }
        });


        contentList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(!isLoading){
                    // For example, with rows 10 to 14 visible out of 15, lastItem is 15, which is
                    // not less than 15, so the end has been reached.
                    int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem >= totalItemCount) {
                        // Paging also needs a network connection and a known next URL. append is
                        // true, so the result goes after the rows already shown and is not cached.
                        if (hasNextContent && Util.isAvailableNetwork(VODListActivity.this) && nextContentUrl != null) {
                            request(nextContentUrl, true);
                        }
                    }
                }

            }
        });

        // Refresh container
        swipeRefreshLayout.setOnRefreshListener(this);

        // Called last so that the endpoint, views, inflater and listeners it relies on are all
        // set.
        getRequestVideoListMenu();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the sign-in screen started with OPEN_LOGIN_RESULT is handled. Success reloads the
        // menu with the new session fields, a cancel closes this screen, and any other result code
        // does nothing.
        if(requestCode == OPEN_LOGIN_RESULT){
            if(resultCode == RESULT_OK){
                getRequestVideoListMenu();
            }

            if(resultCode == RESULT_CANCELED){
                this.finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fetches the category list from endpointAPI's URL and posts the stored username, user id and
     * session id, each an empty string when not stored. Replies reach success through a
     * ResponseAPIListener wrapper, and transport failures reach error.
     */
    private void getRequestVideoListMenu(){

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d(TAG,response.toString());

                try {
                    // A missing status, results or list key throws and lands in the catch below. A
                    // status other than ok or error only hides the progress dialog.
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        JSONObject result = response.getJSONObject("results");
                        JSONArray jsonArray = result.getJSONArray("list");

                        ArrayList<VideoObj> menuContents = new ArrayList<VideoObj>();

                        if(jsonArray.length()!=0){
                            for(int i=0;i<jsonArray.length();i++){
                                final JSONObject item = jsonArray.getJSONObject(i);
                                final VideoObj videoObj = VideoObj.parse(item);
                                menuContents.add(videoObj);
                            }
                        }

                        // An empty list also reaches displayVideoListMenu, which then clears the
                        // menu and loads nothing.
                        displayVideoListMenu(menuContents);

                    } else if (status.equalsIgnoreCase("error")) {

                        JSONObject error = response.getJSONObject("error");
                        final int code = error.getInt("code");
                        DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull DialogView dialog) {
                                dialog.dismiss();
                                // Code 2002 opens sign-in, whose result comes back to
                                // onActivityResult. Codes 1022 and 2000 close this screen, and any
                                // other code only dismisses the dialog.
                                if(code == 2002) {
                                    // need to authentication
                                    startActivityForResult(SignInActivity.createIntent(VODListActivity.this,true), OPEN_LOGIN_RESULT);
                                } else if (code == 1022 || code == 2000) {
                                    VODListActivity.this.finish();
                                }
                            }
                        };

                        // When the error object has no message, the app's default alert text is
                        // shown instead.
                        String errorMessage = error.has("message") ? error.getString("message") : getString(R.string.default_alert);

                        DialogMessage dialogMessage = new DialogMessage(1,getString(R.string.dialog_title_alert), errorMessage);
                        Application.getInstance().showSingleButtonDialog(VODListActivity.this, dialogMessage, getString(R.string.dialog_ok_btn), listener);
                    }

                }catch(Exception e){

                    // Any failure while reading the reply, such as a missing key, ends with a
                    // dialog whose button closes this screen.
                    DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull DialogView dialog) {
                            dialog.dismiss();
                            VODListActivity.this.finish();
                        }
                    };

                    DialogMessage dialogMessage = new DialogMessage(1,getString(R.string.dialog_title_alert), "Sorry, this list not ready yet!");
                    Application.getInstance().showSingleButtonDialog(VODListActivity.this, dialogMessage, getString(R.string.dialog_ok_btn), listener);

                    e.printStackTrace();
                } finally {
                    // hideProgressDialog is called on every path through the reply, including the
                    // error-status and exception dialogs.
                    Application.getInstance().hideProgressDialog(VODListActivity.this);
                }
            }
        };


        // Transport failures leave the screen open and show the error view, whose retry button
        // calls this method again.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                Application.getInstance().hideProgressDialog(VODListActivity.this);

                String messageError = "Unknown Error!";

                // A timeout gets the timeout text, and a missing connection or network failure
                // gets the no-internet text. Otherwise Volley's own message is used if there is
                // one, and "Unknown Error!" if not.
                if(error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.no_internet_connection);
                } else {
                    if(error.getMessage()!=null) {
                        messageError = error.getMessage();
                    }
                }

                errorView.setErrorSubtitle(messageError);
                errorView.setVisibility(View.VISIBLE);
            }
        };

        // request url
        String url = endpointAPI.getUrl();

        String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), "");
        String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), "");
        String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_session_id_prop), "");

        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                .put("username", username)
                .put("user_id", userId)
                .put("session_id", sessionId);
        Map<String, String> paramBody = builder.build();

        APIManager.getInstance().videoCategoryList(TAG, url, new ResponseAPIListener(this, success) , error, paramBody);

    }

    /**
     * Replaces menuPanel's entries with one tapped entry per category and loads the first category
     * straight away. An empty list adds nothing and starts no request.
     */
    private void displayVideoListMenu(List<VideoObj> menuContents){
        // The menu is loaded again on retry and after sign-in; the entries of the last load go.
        menuPanel.removeAllViews();
        // Counts entries so that only the first one triggers a load. With three categories, three
        // entries are added and one request is sent.
        int no = 0;
        for(final VideoObj videoObj : menuContents) {

            Log.d(TAG,videoObj.getTitle()+" "+videoObj.getChannel()+" "+videoObj.getTags());

            View vodMenu = layoutInflater.inflate(R.layout.vod_menu_item, null);
            TextView title = (TextView)vodMenu.findViewById(R.id.title_tx);
            title.setText(videoObj.getTitle());

            // Tapping an entry makes it the current category and loads its first page with append
            // false.
            vodMenu.findViewById(R.id.menu_panel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentContentUrl = videoObj.getContentUrl();
                    request(currentContentUrl, false);
                }
            });

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            // index -1 appends the item at the end
            menuPanel.addView(vodMenu, -1, layoutParams);

            no++;
            if(no==1) {
                currentContentUrl = videoObj.getContentUrl();
                request(currentContentUrl,false);
            }

        }
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "Swipe refresh..");
        // The spinner starts at once, but the request starts about one second later on the UI
        // thread, after a hop through a background task. If no category has been chosen, nothing
        // is requested.
        swipeRefreshLayout.setRefreshing(true);

        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                Application.getInstance().runOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        if(currentContentUrl!=null){
                            request(currentContentUrl,false);
                        }
                    }
                },1000);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    // for menu item tool bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, which marks the selection as handled; home closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try{

            // getItemAtPosition goes through the ListView, so positions count any header or footer
            // rows. A row that is not a VideoObj makes the cast throw, and the catch only prints
            // the trace.
            final VideoObj videoObj = (VideoObj) contentList.getItemAtPosition(i);

            Intent intent = VODDetailsActivity.createIntent(this, videoObj);

            startActivity(intent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Loads one page of a category. With append false, any cached copy fills the list first and
     * the network reply follows. With append true, a footer shows while the page is fetched and
     * the reply is added after the current rows.
     */
    private void request(String contentUrl, final boolean append){
        isLoading = true;

        if(!append){

            try { // Get data from cache (if any)
                // On a cache miss or an unreadable cached copy, the progress dialog shows instead.
                // On a hit, only the swipe spinner shows while the fresh copy loads.
                JSONObject cacheResult = CacheEndpointManager.getInstance().getByEndpoint(contentUrl );

                if(cacheResult != null ){
                    JSONArray jsonArray = cacheResult.getJSONObject("results").getJSONArray("list");

                    List<BaseContent> menuContents = new ArrayList<>();
                    // The cached view keeps only video_streaming items, so ads appear only once
                    // the network reply arrives. It passes the same false flag that a first page
                    // from the network uses.
                    if(jsonArray.length()>0){
                        for(int i=0;i<jsonArray.length();i++){
                            final JSONObject item = jsonArray.getJSONObject(i);
                            TypeContent typeContent = TypeContent.getTypeContent(item.getString("type_item"));
                            if(typeContent==TypeContent.video_streaming){
                                final VideoObj contentObj = VideoObj.parse(item);
                                menuContents.add(contentObj);
                            }
                        }

                        contentAdapter.addItems(menuContents, false);

                        contentList.setVisibility(View.VISIBLE);
                        noContentTx.setVisibility(View.GONE);

                        swipeRefreshLayout.setRefreshing(true);
                    }

                } else {
                    Application.getInstance().showProgressDialog(this, null);
                }

            } catch (JSONException e){
                Application.getInstance().showProgressDialog(this, null);
            }

        } else{

            // Before KitKat, a ListView accepts a footer only while it has no adapter. So the
            // adapter is detached, the footer added and the adapter set again, and setSelection
            // moves to the last row so the list does not jump back to the top.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                contentList.addFooterView(contentFooter,null,false);
            } else  {

                contentList.setAdapter(null);

                contentList.addFooterView(contentFooter,null,false);
                contentList.setAdapter(contentAdapter);

                contentList.setSelection(contentAdapter.getCount() - 1);
            }

        }


        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d(TAG,response.toString());

                try {
                    String status = response.getString("status");
                    if(status.equalsIgnoreCase("ok")) {

                        JSONObject result = response.getJSONObject("results");
                        JSONArray jsonArray = result.getJSONArray("list");

                        List<BaseContent> menuContents = new ArrayList<>();
                        if(jsonArray.length()>0){
                            for(int i=0;i<jsonArray.length();i++){
                                final JSONObject item = jsonArray.getJSONObject(i);
                                // video_streaming items become VideoObj and ad items become AdObj;
                                // items of any other type are dropped.
                                TypeContent typeContent = TypeContent.getTypeContent(item.getString("type_item"));
                                if(typeContent==TypeContent.video_streaming){
                                    final VideoObj contentObj = VideoObj.parse(item);
                                    menuContents.add(contentObj);
                                } else if(typeContent==TypeContent.ad){
                                    AdObj adObj = AdObj.parse(item);
                                    menuContents.add(adObj);
                                }

                            }

                            // Only a first page with at least one entry is cached, keyed by the
                            // MD5 of its URL, so the next first-page request for that URL can show
                            // it before the network replies.
                            if(!append)
                                CacheEndpointManager.getInstance().add(Util.md5(contentUrl),contentUrl,response.toString());
                        }

                        // An absent or null next_page ends paging. Otherwise it is parsed as an
                        // EndpointAPI and its URL becomes the next one to fetch.
                        if(result.has("next_page") && !result.isNull("next_page")){
                            JSONObject nextPage = result.getJSONObject("next_page");
                            EndpointAPI endpointAPI = EndpointAPI.parseFrom(nextPage);
                            nextContentUrl = endpointAPI.getUrl();
                            hasNextContent = true;
                        } else {
                            hasNextContent = false;
                        }

                        // When the page yields no video or ad, the list is hidden and the no-video
                        // text is shown.
                        if(menuContents.size()!=0){

                            contentAdapter.addItems(menuContents, append);

                            contentList.setVisibility(View.VISIBLE);
                            noContentTx.setVisibility(View.GONE);

                        } else {
                            contentList.setVisibility(View.GONE);
                            noContentTx.setVisibility(View.VISIBLE);
                        }
                    }

                }catch(Exception e){
                    e.printStackTrace();
                } finally {
                    // Both a parsed reply and a parsing failure end here, so the spinner, progress
                    // dialog, footer and isLoading are reset and paging can continue.
                    isLoading = false;
                    errorView.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    Application.getInstance().hideProgressDialog(VODListActivity.this);
                    contentList.removeFooterView(contentFooter);
                    isLoading = false;
                }
            }
        };


        // Like the success listener, this resets isLoading, the swipe spinner and the footer, so
        // paging goes on once the network is back.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                Application.getInstance().hideProgressDialog(VODListActivity.this);
                contentList.removeFooterView(contentFooter);

                String messageError = "Unknown Error!";
                if(error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.no_internet_connection);
                } else {
                    if(error.getMessage()!=null) {
                        messageError = error.getMessage();
                    }
                }

                errorView.setErrorSubtitle(messageError);
                errorView.setVisibility(View.VISIBLE);
            }
        };

        // Unlike the category request, this call sends no body parameters. Replies pass through a
        // ResponseAPIListener wrapped around success.
        APIManager.getInstance().videoCategory(TAG,contentUrl,new ResponseAPIListener(this, success),error);

    }
}
