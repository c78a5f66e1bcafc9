/*
 * Shows a paged list of video and ad items and lets the user search it, with the list's source
 * chosen by whichever intent extra is present. loadContent turns the intent into a VideoObj, or
 * for a category endpoint first fetches and parses one, and then calls requestContent with that
 * URL. requestContent shows a cached first page or a progress indicator, fetches the page through
 * APIManager, fills the adapter and records the next_page URL. The scroll listener uses the shared
 * isLoading, hasNextContent and nextContentUrl fields to append further pages. Swipe refresh and
 * closing search reload from videoObj, and submitting a search runs searchContent, which puts the
 * results into the same adapter.
 */
package net.minebex.soccer.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.AnalitycsManager;
import net.minebex.soccer.manager.CacheEndpointManager;
import net.minebex.soccer.ui.adapter.BaseContentAdapter;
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

public class VODActivity extends ManagedActivity implements AdapterView.OnItemClickListener,SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = VODActivity.class.getSimpleName();
    /**
     * Key that the VideoObj overload of createIntent uses. loadContent checks it before the two
     * endpoint keys, so it wins if several are present.
     */
    private static final String VIDEO_LIST_EXTRA = "listvideo";
    /**
     * Request code for the SignInActivity started when the server answers with error code 2002.
     * onActivityResult matches on it.
     */
    private final int OPEN_LOGIN_RESULT = 100;

    /**
     * Public keys for the EndpointAPI overload of createIntent. The category key makes loadContent
     * fetch a category object first, while the list key is requested as a video list directly.
     */
    public static final String ENDPOINT_VIDEO_CATEGORY_EXTRA = "endpoint_video_category";
    public static final String ENDPOINT_LIST_VIDEO_EXTRA = "endpoint_list_video";

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Whether this adapter is empty decides the path in requestContent: a cached page and progress
     * dialog when empty, a footer spinner when not.
     */
    private BaseContentAdapter contentAdapter;

    /**
     * Inflated once in onCreate and reused. It is added in requestContent while a further page
     * loads and removed by every success and error handler.
     */
    private View contentFooter;
    private LayoutInflater layoutInflater;
    private ErrorView errorView;

    /**
     * The current list source. It stays null until loadContent sets it, and on the category path
     * only after that response arrives. Swipe refresh and search collapse reload its content URL,
     * and searchContent reads its category id.
     */
    private VideoObj videoObj;

    private Toolbar toolbar;
    private TextView toolbarText;

    private ListView contentList;
    private TextView noContentTx;

    /**
     * Raised at the start of requestContent and searchContent and cleared by their handlers. It
     * keeps the scroll listener, which fires many times per scroll, from sending duplicate page
     * requests.
     */
    private boolean isLoading = false;
    /**
     * Both are set from results.next_page by every successful list or search response. An absent
     * or JSON-null next_page sets the flag false and ends paging.
     */
    private boolean hasNextContent = false;
    private String nextContentUrl;

    private InputMethodManager inputMethodManager;
    private EditText editSearch;
    /**
     * The last submitted search term. Starting at the empty string lets the first non-empty term
     * through. It is cleared on collapse and on the clear button so the same term can be searched
     * again.
     */
    private String currentSearch ="";
    /**
     * Submit only searches when the text is non-empty and differs from currentSearch, ignoring
     * case. Returning true marks the query as handled, so SearchView does not launch its own
     * search intent. Text changes while typing trigger nothing.
     */
    private SearchView.OnQueryTextListener OnQuerySearchView = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newText) {
            if(!TextUtils.isEmpty(newText) && !currentSearch.equalsIgnoreCase(newText)){
                Log.d(TAG,"search submit -- "+newText);
                currentSearch=newText;
                searchContent(newText);
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return true;
        }
    };

    /**
     * The VideoObj is stored as an extra under VIDEO_LIST_EXTRA. loadContent takes its title for
     * the toolbar and requests its content URL.
     */
    public static Intent createIntent(Context context,VideoObj videoObj) {
        Intent intent = new Intent(context, VODActivity.class);
        intent.putExtra(VIDEO_LIST_EXTRA,  videoObj);
        return intent;
    }
    /**
     * EXTRA should be one of the two public endpoint keys. Under any other key loadContent finds
     * no known extra and finishes the activity.
     */
    public static Intent createIntent(Context context, String EXTRA,EndpointAPI endpointAPI) {
        Intent intent = new Intent(context, VODActivity.class);
        intent.putExtra(EXTRA,  endpointAPI);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views, adapter and toolbar are all set up before loadContent runs at the end,
        // because its request paths write to them.
        setContentView(R.layout.vod_list);
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        contentList = (ListView) findViewById(R.id.video_list_content);

        noContentTx = (TextView) findViewById(R.id.no_video);
        errorView = (ErrorView) findViewById(R.id.error_view);
        contentAdapter = new BaseContentAdapter(this);
        contentList.setAdapter(contentAdapter);
        contentList.setOnItemClickListener(this);

        layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent so the same view can be added and removed as a list footer
        // many times.
        contentFooter = layoutInflater.inflate(R.layout.content_list_footer, null);

        //TOOLBAR
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarText = (TextView) toolbar.findViewById(R.id.text_bar);
        setSupportActionBar(toolbar);
        // The action bar title is hidden; the toolbar's own text_bar view shows the title, and
        // loadContent later replaces it with the VideoObj title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VODActivity.this.onBackPressed();
            }
        });
        toolbarText.setText(getString(R.string.video_title));
        toolbar.findViewById(R.id.text_bar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.GONE);

        // Retry restarts from the intent, so on the category path the category object is fetched
        // again before the list.
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                loadContent();
            }
        });

        contentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
             if(!isLoading){

                 // The end of the list is reached when the visible rows cover the total. For
                 // example, firstVisibleItem 12 plus visibleItemCount 8 gives 20, which with
                 // totalItemCount 20 requests nextContentUrl in append mode, as long as a next
                 // page exists and the network is available.
                 int lastInScreen = firstVisibleItem + visibleItemCount;
                 if((lastInScreen >= totalItemCount) && hasNextContent
                         && Util.isAvailableNetwork(VODActivity.this)) {
                     requestContent(nextContentUrl,true);
                 }
             }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(this);
        // Runs last because it may call requestContent, which needs the adapter, list, footer and
        // refresh layout set above.
        loadContent();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // editSearch is assigned only here, when the menu is created. searchContent uses it
        // afterwards to hide the keyboard.
        editSearch = ((EditText)searchView.findViewById(R.id.search_src_text));
        editSearch.setHintTextColor(getResources().getColor(R.color.white));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The searchable configuration is read for this activity's own component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(OnQuerySearchView);

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d(TAG,"search expand -- "+currentSearch);
                // Puts the current query back into the field; after a collapse there is none, as
                // the list shows the original content again.
                if(!TextUtils.isEmpty(currentSearch)){
                    editSearch.setText(currentSearch);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Log.d(TAG,"search collapse" );
                // Closing search reloads the original list from videoObj with isAppend false.
                // Nothing is requested when videoObj is still null. The search is over, so the
                // same term may be submitted again.
                currentSearch="";
                if(videoObj!=null) {
                    swipeRefreshLayout.setRefreshing(true);
                    requestContent(videoObj.getContentUrl(),false);
                }
                return true;
            }
        });

        // Clearing empties the field and the remembered term but leaves the shown list as it is;
        // only collapsing reloads the original content.
        View clearButton = searchView.findViewById(R.id.search_close_btn);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"search clear" );
                editSearch.setText("");
                currentSearch="";
            }
        });

        return true;
    }


    /**
     * Picks the list source from the intent in a fixed order: VideoObj extra, category endpoint,
     * list endpoint. With none of them it finishes. Retry and a successful sign-in both call it
     * again.
     */
    private void loadContent(){

        if(getIntent().hasExtra(VIDEO_LIST_EXTRA)){
            videoObj = (VideoObj) getIntent().getSerializableExtra(VIDEO_LIST_EXTRA);
            toolbarText.setText(videoObj.getTitle());

            requestContent(videoObj.getContentUrl(),false);
        }else if(getIntent().hasExtra(ENDPOINT_VIDEO_CATEGORY_EXTRA)){
            // The category endpoint returns an object rather than a list. On status ok its results
            // are parsed into videoObj and only then is the video list requested from videoObj's
            // content URL.
            final EndpointAPI endpointAPI = (EndpointAPI) getIntent().getSerializableExtra(ENDPOINT_VIDEO_CATEGORY_EXTRA);
            Response.Listener<JSONObject> success =new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG,response.toString());
                    Application.getInstance().hideProgressDialog(VODActivity.this);
                    try{
                        String status = response.getString("status");
                        if(status.equalsIgnoreCase("ok")){
                            JSONObject results = response.getJSONObject("results");
                            videoObj = VideoObj.parse(results);
                            toolbarText.setText(videoObj.getTitle());
                            Application.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestContent(videoObj.getContentUrl(),false);
                                }
                            });



                        }else if(status.equalsIgnoreCase("error")){


                            final JSONObject error = response.getJSONObject("error");
                            String message = error.has("message") ? error.getString("message") : Application.getInstance().getString(R.string.default_alert);
                            DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull DialogView dialog) {
                                    try {
                                        dialog.dismiss();

                                        // Code 2002 opens sign-in, and its result decides in
                                        // onActivityResult whether to reload or finish. Code 2001
                                        // closes this screen. Any other code only dismisses the
                                        // dialog.
                                        if(error.getInt("code")==2002){
                                            startActivityForResult(SignInActivity.createIntent(VODActivity.this,true),OPEN_LOGIN_RESULT);
                                        }else if(error.getInt("code") == 2001){
                                            VODActivity.this.finish();
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }
                            };
                            DialogMessage dialogMessage = new DialogMessage(1,
                                    Application.getInstance().getString(R.string.dialog_title_alert),message);
                            Application.getInstance()
                                    .showSingleButtonDialog(VODActivity.this ,dialogMessage,Application.getInstance().getString(R.string.dialog_ok_btn),listener);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally {
                        Application.getInstance().hideProgressDialog(VODActivity.this);
                    }
                }


            };
            // Transport failures go to the errorView, whose retry runs loadContent again, instead
            // of to a dialog.
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG,error.toString());
                    Application.getInstance().hideProgressDialog(VODActivity.this);

                    String messageError = "Unknown Error!";

                    // Message choice: a timeout uses error_timeout, a connection or network
                    // failure uses no_internet_connection, any other error uses its own message,
                    // and only when that is null does it fall back to "Unknown Error!".
                    if (error instanceof TimeoutError) {
                        messageError = Application.getInstance().getString(R.string.error_timeout);
                    } else if(error instanceof NoConnectionError || error instanceof NetworkError){
                        messageError = Application.getInstance().getString(R.string.no_internet_connection);
                    } else if(error.getMessage()!=null) {
                        messageError = error.getMessage();
                    }
                    errorView.setErrorSubtitle(messageError);
                    errorView.setVisibility(View.VISIBLE);

                }
            };
            APIManager.getInstance()
                    .videoCategory(TAG,endpointAPI.getUrl(),new ResponseAPIListener(this,success),error);

        }else if(getIntent().hasExtra(ENDPOINT_LIST_VIDEO_EXTRA)){
            final EndpointAPI endpointAPI = (EndpointAPI) getIntent().getSerializableExtra(ENDPOINT_LIST_VIDEO_EXTRA);
            // No title is known on this path. videoObj is still set here so swipe refresh and
            // search collapse, which need it to be non-null, can reload the list.
            videoObj = new VideoObj(TypeContent.list_video,"",endpointAPI.getUrl());
            Application.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestContent(endpointAPI.getUrl(),false);
                }
            });

        }else{
            // Without any recognised extra there is nothing to show.
            finish();
        }
    }

    /**
     * Sends the term to APIManager.videoSearch with the stored account values and the current
     * category id. The success handler puts the results into the adapter with append false, as
     * requestContent does for a first page. Unlike requestContent, search results are neither
     * cached nor read from the cache.
     */
    private void searchContent(final String search){
        Response.Listener<JSONObject> success= new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG,response.toString());
                try{
                    String status = response.getString("status");
                    if(status.equalsIgnoreCase("ok")){
                        JSONObject results = response.getJSONObject("results");
                        JSONArray videoArray = results.getJSONArray("list");

                        final ArrayList<BaseContent> list = new ArrayList<>();
                        if(videoArray.length()>0){

                            // Only video_streaming and ad items are kept; other types leave obj
                            // null and are skipped.
                            for(int i=0; i<videoArray.length(); i++){
                                JSONObject item = videoArray.getJSONObject(i);
                                TypeContent typeContent = TypeContent.getTypeContent(item.getString("type_item"));

                                BaseContent obj =null;
                                if(typeContent == TypeContent.video_streaming){
                                    obj = VideoObj.parse(item);
                                }else if (typeContent ==  TypeContent.ad){
                                    obj = AdObj.parse(item);
                                }
                                if(obj!=null) list.add(obj);

                            }
                        }

                        // A search's next_page is kept too, so scrolling to the end afterwards
                        // appends further search result pages through requestContent.
                        if(results.has("next_page") && !results.isNull("next_page")){
                            EndpointAPI endpointAPI = EndpointAPI.parseFrom(results.getJSONObject("next_page"));
                            nextContentUrl = endpointAPI.getUrl();
                            hasNextContent = true;
                        }else {
                            hasNextContent = false;
                        }

                        Application.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty result hides the list and shows the no-content text
                                // instead of an empty list.
                                if(list.size()!=0) {
                                    contentAdapter.addContent(list,false);
                                    contentList.setVisibility(View.VISIBLE);
                                    noContentTx.setVisibility(View.GONE);

                                }else{
                                    contentList.setVisibility(View.GONE);
                                    noContentTx.setVisibility(View.VISIBLE);
                                }
                            }
                        });




                    }else if(status.equalsIgnoreCase("error")){
                        final JSONObject error = response.getJSONObject("error");
                        // Code 2000 shows the no-content text. Other error codes leave the current
                        // list and show no dialog.
                        if(error.getInt("code")==2000){
                            contentList.setVisibility(View.GONE);
                            noContentTx.setVisibility(View.VISIBLE);
                        }
                    }
                    // Reached only when the response parsed without an exception; otherwise the
                    // keyboard stays open.
                    inputMethodManager.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);

                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // Runs on every response, including one that failed to parse, so the loading
                    // flag, spinner, progress dialog and footer never stay on after an answer.
                    isLoading = false;
                    errorView.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    Application.getInstance().hideProgressDialog(VODActivity.this);
                    contentList.removeFooterView(contentFooter);
                    isLoading= false;
                }


            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,error.toString());

                swipeRefreshLayout.setRefreshing(false);
                Application.getInstance().hideProgressDialog(VODActivity.this);
                contentList.removeFooterView(contentFooter);
                String messageError = "Unknown Error!";

                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if(error instanceof NoConnectionError || error instanceof NetworkError){
                    messageError = Application.getInstance().getString(R.string.no_internet_connection);
                } else if(error.getMessage()!=null) {
                    messageError = error.getMessage();
                }
                errorView.setErrorSubtitle(messageError);
                errorView.setVisibility(View.VISIBLE);

                isLoading= false;

            }
        };



        // Each account value falls back to the empty string when the property is not stored.
        String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,getString(R.string.account_username_prop),"");
        String user_id = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), "");
        String session_id = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,getString(R.string.account_session_id_prop),"");
        // "0" is sent when there is no videoObj yet or it has no category id.
        String categoryId="0";

        if(videoObj!=null && videoObj.getCategoryId()!=null)
        {
            categoryId = videoObj.getCategoryId();
        }

        // The request parameters are sent to APIManager.videoSearch together with categoryId.
        ImmutableMap.Builder<String, String> params = ImmutableMap.<String, String>builder()
                .put("username", username)
                .put("user_id", user_id)
                .put("session_id", session_id)
                .put("search", search);

        Map<String, String> map = params.build();
        // Raised as in requestContent, so the scroll listener asks for no page of the old list
        // while the search is in flight.
        isLoading = true;
        swipeRefreshLayout.setRefreshing(true);

        // The analytics event below is logged after the request is sent, and a failure while
        // logging it is caught so it cannot affect the search.
        APIManager.getInstance().videoSearch(TAG,new ResponseAPIListener(this,success),error,map,categoryId);
        try {
            Bundle bundle = new Bundle();
            bundle.putString("search_term", search);
            AnalitycsManager.getInstance().hitFB("search", bundle);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OPEN_LOGIN_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                loadContent();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onRefresh() {
        Log.d(TAG,  "Swipe refresh..");
        swipeRefreshLayout.setRefreshing(true);

        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                Application.getInstance().runOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        if(videoObj!=null && videoObj.getContentUrl()!=null) {
                            requestContent(videoObj.getContentUrl(),false);
                        }
                    }
                }, 1000);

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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId())
        {
            // Every item returns true, including unhandled ones. The home item closes the
            // activity.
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
        try {
            // Rows are cast to VideoObj. An ad row makes the cast throw, which the catch swallows,
            // so tapping an ad opens nothing.
            VideoObj obj = (VideoObj) contentList.getItemAtPosition(i);
            Intent intent = VODDetailsActivity.createIntent(this, obj);
            this.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one page from url. With isAppend false it is a first page or reload, may be served
     * from and saved to the cache, and replaces the adapter's content. With isAppend true the page
     * is added to the adapter and a footer spinner is shown while it loads. The request itself is
     * always sent at the end.
     */
    private void requestContent(final String url, final boolean isAppend) {
        // Set before any network work so a scroll event arriving in the meantime cannot start a
        // second request.
        isLoading = true;

        Response.Listener<JSONObject> success= new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG,response.toString());
                try{
                    String status = response.getString("status");
                    if(status.equalsIgnoreCase("ok")){
                        JSONObject results = response.getJSONObject("results");
                        // The page's title replaces the toolbar text only while the toolbar still
                        // reads "video", ignoring case, and the response carries a title.
                        if(toolbarText.getText().toString().equalsIgnoreCase("video") && results.has("title")){
                            toolbarText.setText(results.getString("title"));
                        }
                        JSONArray videoArray = results.getJSONArray("list");

                        final ArrayList<BaseContent> list = new ArrayList<>();

                        if(videoArray.length()>0){

                            for(int i=0; i<videoArray.length(); i++){
                                JSONObject item = videoArray.getJSONObject(i);
                                TypeContent type = TypeContent.getTypeContent(item.getString("type_item"));
                                if(type == TypeContent.video_streaming){
                                    VideoObj obj = VideoObj.parse(item);
                                    list.add(obj);
                                }else if(type == TypeContent.ad){
                                    AdObj obj = AdObj.parse(item);
                                    list.add(obj);
                                }
                            }

                            // Only first-page responses with at least one item are cached, stored
                            // under Util.md5(url) together with the URL. The empty-adapter branch
                            // below looks them up by URL on a later request.
                            if(!isAppend){
                                CacheEndpointManager.getInstance().add(Util.md5(url)
                                        ,url,response.toString());
                            }
                        }

                        if(results.has("next_page") && !results.isNull("next_page")){
                            EndpointAPI endpointAPI = EndpointAPI.parseFrom(results.getJSONObject("next_page"));
                            nextContentUrl = endpointAPI.getUrl();
                            hasNextContent = true;
                        }else {
                            hasNextContent = false;
                        }

                        // An empty page hides the list and shows the no-content text, in append
                        // mode as well.
                        Application.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(list.size()!=0) {
                                    contentAdapter.addContent(list,isAppend);
                                    contentList.setVisibility(View.VISIBLE);
                                    noContentTx.setVisibility(View.GONE);

                                }else{
                                    contentList.setVisibility(View.GONE);
                                    noContentTx.setVisibility(View.VISIBLE);
                                }
                            }
                        });


                    }else if(status.equalsIgnoreCase("error")){
                        final JSONObject error = response.getJSONObject("error");
                        String message = error.has("message") ? error.getString("message") : Application.getInstance().getString(R.string.default_alert);
                        DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull DialogView dialog) {
                                try {
                                    dialog.dismiss();

                                    // Same handling as the category request: 2002 opens sign-in,
                                    // 2001 closes the screen, and other codes only dismiss.
                                    if(error.getInt("code")==2002){
                                        startActivityForResult(SignInActivity.createIntent(VODActivity.this,true),OPEN_LOGIN_RESULT);
                                    }else if(error.getInt("code") == 2001){
                                        VODActivity.this.finish();
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        };
                        DialogMessage dialogMessage = new DialogMessage(1,
                                Application.getInstance().getString(R.string.dialog_title_alert),message);
                        Application.getInstance()
                                .showSingleButtonDialog(VODActivity.this ,dialogMessage,Application.getInstance().getString(R.string.dialog_ok_btn),listener);

                    }


                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // Runs after every response, parsed or not, so the loading state always ends
                    // once the server answers.
                    isLoading = false;
                    errorView.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    Application.getInstance().hideProgressDialog(VODActivity.this);
                    contentList.removeFooterView(contentFooter);
                }


            }
        };

        // Transport failures end the loading state and show the errorView; its retry calls
        // loadContent, which starts again from the intent.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,error.toString());

                swipeRefreshLayout.setRefreshing(false);
                Application.getInstance().hideProgressDialog(VODActivity.this);
                contentList.removeFooterView(contentFooter);
                String messageError = "Unknown Error!";

                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if(error instanceof NoConnectionError || error instanceof NetworkError){
                    messageError = Application.getInstance().getString(R.string.no_internet_connection);
                } else if(error.getMessage()!=null) {
                    messageError = error.getMessage();
                }
                errorView.setErrorSubtitle(messageError);
                errorView.setVisibility(View.VISIBLE);

                isLoading= false;

            }
        };

        // With an empty adapter, a cached response for this URL is shown at once with the refresh
        // spinner on while the live request runs. Only video items are taken from the cache, so
        // ads appear once the live response arrives. When there is no cache entry or it fails to
        // parse as JSON, a progress dialog is shown instead.
        if(contentAdapter.isEmpty()){
            try {
                JSONObject json = CacheEndpointManager.getInstance().getByEndpoint(url);
                if(json!=null) {
                    JSONObject results = json.getJSONObject("results");
                    JSONArray videoArray = results.getJSONArray("list");

                    final ArrayList<BaseContent> list = new ArrayList<>();
                    if(videoArray.length()>0){

                        for(int i=0; i<videoArray.length(); i++){
                            JSONObject item = videoArray.getJSONObject(i);

                            TypeContent type = TypeContent.getTypeContent(item.getString("type_item"));
                            if(type == TypeContent.video_streaming){
                                VideoObj obj = VideoObj.parse(item);
                                list.add(obj);
                            }

                        }
                        contentAdapter.addContent(list,false);
                        contentList.setVisibility(View.VISIBLE);
                        noContentTx.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(true);

                    }
                }
                else
                {
                    Application.getInstance().showProgressDialog(this,null);
                }
            } catch (JSONException e) {
                Application.getInstance().showProgressDialog(this,null);
            }
        }else{
            // The footer shows only when no pull-to-refresh spinner is active, which in practice
            // means scroll paging. Refresh and search collapse turn the spinner on first, so they
            // get no footer.
            if(!swipeRefreshLayout.isRefreshing()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    contentList.addFooterView(contentFooter, null, false);
                } else {
                    // older ListView only accepts footers while no adapter is set
                    contentList.setAdapter(null);
                    contentList.addFooterView(contentFooter, null, false);
                    contentList.setAdapter(contentAdapter);
                    // Setting the adapter again resets the scroll position, so the list jumps back
                    // to its last item.
                    contentList.setSelection(contentAdapter.getCount() - 1);
                }
            }
        }


        // Sent in every case, including a cache hit, so cached content is replaced by the live
        // response once it arrives.
        APIManager.getInstance().videoList(TAG,url, new ResponseAPIListener(this ,success),error);

    }



}
