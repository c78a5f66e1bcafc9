/*
 * Loads a paged, mixed list of content and ad items from an endpoint and shows it in a ListView
 * with a custom toolbar title. The first request uses the endpoint from the launching intent. Each
 * response replaces or appends items in the adapter and stores the next-page endpoint. Scrolling
 * to the bottom loads that stored endpoint. Pull-to-refresh and the error view's retry both reload
 * from the intent's endpoint. The isLoading flag, set at the start of loadContent and cleared in
 * both response listeners, keeps only one request running at a time.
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
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.ActivityManager;
import net.minebex.soccer.ui.adapter.BaseContentAdapter;
import net.minebex.soccer.ui.content.AdObj;
import net.minebex.soccer.ui.content.AdPartnerObj;
import net.minebex.soccer.ui.content.BaseContent;
import net.minebex.soccer.ui.content.FileObj;
import net.minebex.soccer.ui.content.MenuObj;
import net.minebex.soccer.ui.content.QuizObj;
import net.minebex.soccer.ui.content.VotingObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

/**
 * Define Category list activity which contains combination of content widget with ad widget.
 *
 */
public class CategoryMixActivity extends ManagedActivity
        implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /** the class tag */
    private static String TAG = CategoryMixActivity.class.getSimpleName();

    /** the key for wrap title item and pass into intent */
    public static final String TITLE_EXTRA = "category.title";

    /** the key for wrap endpoint api and pass into intent */
    public static final String ENDPOINT_EXTRA = "category.url";

    /** the next page endpoint*/
    private EndpointAPI currentNextPage;

    /** the data collection adapter. */
    private BaseContentAdapter contentAdapter;

    /** the item list define. */
    private ListView contentList;

    /** action bar define */
    private Toolbar toolbar;

    /** the layout inflater. */
    private LayoutInflater layoutInflater;

    /** the footer content list view. */
    private View contentFooter;

    /** the current page content. */
    private int page = 1;

    /** indicator to check whether data is loading or not. */
    private boolean isLoading = false;

    /** the error view. */
    private ErrorView errorView;

    /** the swipe refresh layout. */
    private SwipeRefreshLayout swipeRefreshLayout;


    /**
     * Method to create and return the category list activity intent.
     *
     * @param context the parent activity
     * @param title the activity title
     * @param url the endpoint url for the activity
     * @return the category list activity intent
     */
    public static Intent createIntent(Context context, String title, EndpointAPI url) {
        // The title travels as a plain string extra; the endpoint is read back with
        // getSerializableExtra in onCreate and onRefresh.
        Intent intent = new Intent(context, CategoryMixActivity.class);
        intent.putExtra(TITLE_EXTRA, title);
        intent.putExtra(ENDPOINT_EXTRA, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_mix);
        // This inflater is used only to build the pagination footer, which is inflated once with
        // no parent so it can be added and removed from the list on each page load.
        layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentList = (ListView) findViewById(R.id.list_content);
        errorView = (ErrorView) findViewById(R.id.error_view);

        // setup pagination..
        contentFooter = layoutInflater.inflate(R.layout.content_list_footer, null);
        // The adapter starts empty, so the first loadContent call shows the full-screen progress
        // dialog rather than the list footer.
        contentAdapter = new BaseContentAdapter(this);
        contentList.setAdapter(contentAdapter);
        contentList.setOnItemClickListener(this);
        // Only onScroll matters here; it is what triggers loading further pages.
        contentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!isLoading) {
                    int lastItem = firstVisibleItem + visibleItemCount;
                    // The request fires when the last visible position reaches the item count. For
                    // example, first 10 plus 5 visible equals a total of 15, so a request is made,
                    // but only if the previous response supplied a next-page endpoint.
                    if ((lastItem >= totalItemCount) && (currentNextPage != null)) {
                        // If network for internet connection is available please load data...
                        if(Util.isAvailableNetwork(CategoryMixActivity.this)){
                            // Appends rather than replaces, so earlier pages stay in the adapter.
                            loadContent(currentNextPage, true);
                        }
                    }
                }
            }
        });

        // setup action bar...
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is suppressed; the text_bar view inside the toolbar shows the title
        // instead and the logo is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView)(toolbar.findViewById(R.id.text_bar))).setText(getIntent().getStringExtra(CategoryMixActivity.TITLE_EXTRA));
        // The intent title is shown until a successful response replaces it with the category
        // title from the server.
        toolbar.findViewById(R.id.text_bar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.GONE);

        // load content..
        EndpointAPI endpointAPI = (EndpointAPI) getIntent().getSerializableExtra(CategoryMixActivity.ENDPOINT_EXTRA);
        // The initial load replaces the adapter contents (isAppend false).
        loadContent(endpointAPI, false);

        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                // Retry always restarts from the intent's endpoint and replaces the list, whatever
                // page had been reached.
                loadContent(endpointAPI, false);
            }
        });

        // setup swipe refresh bar..
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // The activity itself handles pull-to-refresh through onRefresh.
        swipeRefreshLayout.setOnRefreshListener(this);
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

    @Override
    public void onBackPressed() {
        // The toolbar's back arrow routes here too, so both simply finish the activity.
        finish();
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "Swipe refresh..");
        // The indicator is set before the reload so loadContent sees isRefreshing() true and skips
        // adding the footer; the listeners switch it off.
        swipeRefreshLayout.setRefreshing(true);
        // A background task posts the reload back to the UI thread after a 2000 ms delay. The
        // reload then uses the intent's endpoint again, replacing the list rather than continuing
        // from the next page.
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                Application.getInstance().runOnUiThreadDelay(
                        new Runnable() {
                            @Override
                            public void run() {
                                EndpointAPI endpointAPI = (EndpointAPI) getIntent().getSerializableExtra(CategoryMixActivity.ENDPOINT_EXTRA);
                                loadContent(endpointAPI, false);
                            }
                        },
                        2000
                );
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The item is taken through the ListView so positions line up with the list's own
        // indexing; the footer was added as non-selectable.
        BaseContent item = (BaseContent) contentList.getItemAtPosition(i);
        ActivityManager.getInstance().itemClick(this, item);
    }

    /**
     * Method to load or get the mixed content data from endpoint mix api
     *
     * @param endpointAPI the endpoint
     * @param isAppend indicator to either append or replace
     */
    private void loadContent(EndpointAPI endpointAPI, boolean isAppend) {
        // Set before the request so onScroll does not start a second page load while this one is
        // in flight.
        isLoading = true;
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                JSONObject results;
                try {
                    String status = response.getString("status");
                    // Only "ok" and "error" statuses are handled; any other status falls straight
                    // through to the finally block.
                    if (status.equalsIgnoreCase("ok")) {
                        results = response.getJSONObject("results");
                        String categoryTitle = results.getString("title");
                        ((TextView)(toolbar.findViewById(R.id.text_bar))).setText(categoryTitle);

                        // The stored page is sent as the "page" parameter on later calls made
                        // without an endpoint.
                        page = results.getInt("page");

                        // Pagination continues only when next_page is a JSON object. A missing,
                        // null or non-object value clears currentNextPage, so onScroll stops
                        // requesting.
                        if(results.has("next_page") && (results.get("next_page") instanceof JSONObject)){
                            currentNextPage = EndpointAPI.parseFrom(results.getJSONObject("next_page"));
                        }else{
                            currentNextPage = null;
                        }

                        JSONArray contentLists = results.getJSONArray("list");
                        ArrayList<BaseContent> contents = new ArrayList<>();
                        if (contentLists.length() != 0) {
                            for (int i = 0; i < contentLists.length(); i++) {
                                JSONObject jsonObject = contentLists.getJSONObject(i);
                                // Each item's type_item string chooses a parser; types not matched
                                // below leave content null and the item is skipped.
                                TypeContent type = TypeContent.getTypeContent(jsonObject.getString("type_item"));

                                BaseContent content = null;
                                if (type == TypeContent.list_question_quiz) {
                                    content = QuizObj.parse(jsonObject);
                                } else if (type == TypeContent.list_question_voting) {
                                    content = VotingObj.parse(jsonObject);
                                } else if (type == TypeContent.upload_menu) {
                                    content = FileObj.parse(jsonObject);
                                } else if (type == TypeContent.list_menu) {
                                    content = MenuObj.parse(jsonObject);
                                }else if (type == TypeContent.ad) {
                                    content = AdObj.parse(jsonObject);
                                }else if (type == TypeContent.ad_banner) {
                                    content = AdPartnerObj.parse(jsonObject);
                                }else if (type == TypeContent.ad_native_feed) {
                                    // Banner and native-feed ads both parse into the same
                                    // partner-ad object.
                                    content = AdPartnerObj.parse(jsonObject);
                                }

                                if(content != null){
                                    contents.add(content);
                                }
                            }
                        }

                        // An empty result leaves the adapter untouched, so a replacing load that
                        // returns no items keeps the previous items on screen.
                        if(contents.size() != 0){
                            contentAdapter.addContent(contents, isAppend);
                            contentAdapter.notifyDataSetChanged();
                        }
                    } else if (status.equalsIgnoreCase("error")) {
                        JSONObject error = response.getJSONObject("error");
                        int code = error.getInt("code");
                        DialogView.SingleButtonCallback singleButtonCallback = null;

                        // Only error code 2000 makes the OK button also finish the activity; for
                        // other codes the callback stays null.
                        if(code == 2000){
                            singleButtonCallback = new DialogView.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull DialogView dialog) {
                                    dialog.dismiss();
                                    finish();
                                }
                            };
                        }

                        // Falls back to a generic alert text when the error object carries no
                        // message.
                        String errorMessage = getString(R.string.default_alert);
                        if (error.has("message")) {
                            errorMessage = error.getString("message");
                        }
                        DialogMessage dialogMessage = new DialogMessage(
                                1, getString(R.string.dialog_title_alert), errorMessage);
                        Application.getInstance().showSingleButtonDialog(
                                CategoryMixActivity.this, dialogMessage, getString(R.string.dialog_ok_btn), singleButtonCallback);
                    }
                } catch (Exception ex) {
                    // Any JSON problem, such as a missing key, lands here; the finally block still
                    // resets the loading state and UI.
                    ex.printStackTrace();
                }finally {
                    // Runs for every outcome of the success listener, so the loading flag, error
                    // view, refresh indicator, progress dialog and footer are always restored.
                    isLoading = false;
                    errorView.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    Application.getInstance().hideProgressDialog(CategoryMixActivity.this);
                    // Also called when no footer was added, for example on the first load, in
                    // which case the ListView has nothing to remove.
                    contentList.removeFooterView(contentFooter);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                Application.getInstance().hideProgressDialog(CategoryMixActivity.this);
                contentList.removeFooterView(contentFooter);

                // Here we check if connection is available or not.
                String messageError = "Unknown Error!";
                // Checks run from most specific to most general: timeout, then connection or
                // network failure, then the error's own message. If none of these applies, the
                // literal fallback text is used.
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance()
                            .getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    messageError = Application.getInstance()
                            .getString(R.string.no_internet_connection);
                } else if (error.getMessage() != null) {
                    messageError = error.getMessage();
                }

                errorView.setErrorSubtitle(messageError);
                // The error view is shown in place of content; its retry listener reloads from the
                // intent's endpoint.
                errorView.setVisibility(View.VISIBLE);
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        };

        // parameter map..
        Map<String, String> parameters = Collections.emptyMap();
        // Parameters are built only when no endpoint is given; otherwise an empty map is passed.
        if(endpointAPI == null){
            ImmutableMap.Builder<String, String> objectMap = ImmutableMap.<String,String>builder()
                    .put("white_label_id", getString(R.string.white_label_id))
                    .put("page", String.valueOf(page));
            parameters = objectMap.build();
        }

        // The loading indicator depends on state. An empty adapter shows the progress dialog, a
        // non-empty list that is not refreshing shows the footer, and during a swipe refresh the
        // swipe spinner alone indicates loading.
        if(contentAdapter.isEmpty()){
            Application.getInstance().showProgressDialog(this, null);
        }else if(!swipeRefreshLayout.isRefreshing()){
            // Before KitKat a footer cannot be added after an adapter is set. The adapter is
            // detached, the footer added, the adapter reattached, and the selection moved to the
            // last item so the footer stays in view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                contentList.addFooterView(contentFooter, null, false);
            } else {
                contentList.setAdapter(null);
                contentList.addFooterView(contentFooter, null, false);
                contentList.setAdapter(contentAdapter);
                contentList.setSelection(contentAdapter.getCount()-1);
            }
        }

        // The success callback is wrapped in a ResponseAPIListener built with this activity.
        APIManager.getInstance().listMix(TAG, endpointAPI,
                new ResponseAPIListener(this, successListener),
                errorListener, parameters);
    }
}
