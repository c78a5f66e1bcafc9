/*
 * Shows a scrolling list of voting questions mixed with ads, fetched page by page from an API
 * endpoint that either comes in the launching intent or is built from the white label id, a
 * category id and a page number. Both routes meet in the endpoint-taking loadContent, which posts
 * the request and, on success, turns the JSON rows into adapter content, either replacing or
 * appending. Scrolling to the bottom loads the endpoint stored in currentNextPage, and a swipe
 * refresh reloads the first data after a one-second delay. The isLoading flag is shared by every
 * request path and stops the scroll listener from starting a second request while one is running.
 * Tapping a question row opens its details screen.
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
import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.ui.adapter.VotingAdapter;
import net.minebex.soccer.ui.content.AdObj;
import net.minebex.soccer.ui.content.BaseContent;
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

public class VotingActivity extends ManagedActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{
    /**
     * Used as the log tag and also passed to APIManager.listVoting as the request tag.
     */
    private static String TAG = VotingActivity.class.getSimpleName();

    /**
     * Key for the toolbar title shown until the first successful response replaces it with the
     * server's title.
     */
    public static final String TITLE_EXTRA = "category.title";

    /**
     * Key for the category id; when it is missing, getIntExtra yields -1 and that value is sent as
     * category_id.
     */
    public static String CATEGORY_ID_EXTRA = "category.extra";
    /**
     * Key for a serializable EndpointAPI; when present it takes priority over the category/page
     * route everywhere in this class.
     */
    public static String ENDPOINT_EXTRA = "endpoint.extra";

    private Toolbar toolbar;
    private ErrorView errorView;

    private ListView contentList;
    private VotingAdapter contentAdapter;

    /**
     * Inflated once in onCreate and reused: added to the list while a further page loads and
     * removed by either response listener.
     */
    private View contentFooter;
    private LayoutInflater layoutInflater;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Current page number; the success listener overwrites it with the "page" value from the
     * response.
     */
    private int page = 1;

    /**
     * Endpoint for the next page, taken from the response's next_page object; null means there is
     * nothing more to load, which disables infinite scroll.
     */
    private EndpointAPI currentNextPage;
    /**
     * True from the start of a request until its success or error listener finishes; onScroll
     * returns early while it is set.
     */
    private boolean isLoading = false;

    /**
     * Puts only the title and the endpoint into the intent, so activities started this way never
     * carry CATEGORY_ID_EXTRA.
     */
    public static Intent createIntent(Context context, String categoryTitle, EndpointAPI endpointAPI){
        Intent intent = new Intent(context, VotingActivity.class);
        intent.putExtra(TITLE_EXTRA, categoryTitle);
        intent.putExtra(ENDPOINT_EXTRA, endpointAPI);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voting);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the custom text_bar view inside the toolbar shows
        // the title instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Swaps the logo for the text title; the intent title shown here is replaced by the
        // "title" field of each successful response.
        TextView title = (TextView) toolbar.findViewById(R.id.text_bar);
        title.setText(getIntent().getStringExtra(TITLE_EXTRA));
        toolbar.findViewById(R.id.text_bar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.GONE);


        contentList = (ListView) findViewById(R.id.program_list_content);
        errorView = (ErrorView) findViewById(R.id.error_view);

        layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because it becomes a list footer rather than a child of a
        // layout.
        contentFooter = layoutInflater.inflate(R.layout.content_list_footer, null);

        contentAdapter = new VotingAdapter(this);
        contentList.setAdapter(contentAdapter);
        contentList.setOnItemClickListener(this);
        contentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView absListView, int scrollState) { }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
                // Without this guard, each scroll event at the bottom would start another request
                // for the same next page.
                if (isLoading){ return; }
                    // Index one past the last visible row. Example: firstVisibleItem 8 and
                    // visibleItemCount 5 give 13; with totalItemCount 13 the end is reached and
                    // the next page is requested.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    // The network check stops repeated failing requests while offline; on failure
                    // the error listener shows the error view instead.
                    if((lastInScreen >= totalItemCount) && (currentNextPage != null) &&
                            Util.isAvailableNetwork(VotingActivity.this)){
                        loadContent(currentNextPage, true);
                    }
            }

        });

        // The retry listener reloads the original endpoint captured here (or the first page), not
        // currentNextPage, replacing the rows.
        if (getIntent().getSerializableExtra(ENDPOINT_EXTRA) != null){
            // The initial load passes isAppend true even though the adapter is still empty.
            final EndpointAPI endpointAPI = (EndpointAPI) getIntent().getSerializableExtra(ENDPOINT_EXTRA);

            loadContent(endpointAPI, true);
            errorView.setOnRetryListener(new RetryListener() {
                @Override
                public void onRetry() {
                    // Retry replaces the rows (isAppend false) and reuses the endpoint captured
                    // above, so it does not resume from currentNextPage.
                    loadContent(endpointAPI, false);
                }
            });

        }else{
            // Uses the field's starting value of 1, so the first load replaces the rows.
            loadContent(page);
            errorView.setOnRetryListener(new RetryListener() {
                @Override
                public void onRetry() {
                    loadContent(1);
                }
            });
        }

        // get the reference of SwipeRefreshLayout and set listener
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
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
        // Closes the activity directly; the toolbar's navigation arrow also routes here.
        finish();
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "Swipe refresh..");

        // Keeps the spinner visible; loadContent sees isRefreshing() and therefore skips the
        // footer, and both listeners turn the spinner off when done.
        swipeRefreshLayout.setRefreshing(true);

        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // The reload runs on the UI thread after 1000 ms, because it touches views and the
                // adapter.
                Application.getInstance().runOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        if (getIntent().getSerializableExtra(ENDPOINT_EXTRA) != null){
                            EndpointAPI endpointAPI = (EndpointAPI)getIntent().getSerializableExtra(ENDPOINT_EXTRA);
                            loadContent(endpointAPI, false);
                        }else {
                            // Reset so the page-building overload computes isAppend as false (1 >
                            // 1 is false) and replaces the rows.
                            page = 1;
                            loadContent(page);
                        }
                    }
                },1000);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        try{
            // Ad rows are not VotingObj, so the cast throws ClassCastException, which the catch
            // below logs; tapping an ad therefore does nothing.
            VotingObj questionObj = (VotingObj)contentList.getItemAtPosition(position);

            EndpointAPI endpointAPI = questionObj.getQuestionEndpoint();

            // Questions without an endpoint are ignored rather than opening an empty details
            // screen.
            if (endpointAPI != null){
                Intent intent = VotingDetailsActivity.createIntent(this, endpointAPI, questionObj.getTitle());
                intent.putExtra(VotingDetailsActivity.SCHEDULE_EXTRA, questionObj.getSchedule());
                startActivity(intent);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the list endpoint from the white label id, the category id and a page number, then
     * loads it: the first page replaces the rows, later pages are appended.
     */
    private void loadContent(int page){
        // The page parameter shadows the field, so this overload never changes the stored page
        // itself.
        String whiteLabelId = getString(R.string.white_label_id);
        String categoryId = String.valueOf(getIntent().getIntExtra(CATEGORY_ID_EXTRA, -1));

        ImmutableMap.Builder<String, String> mapBuilder = ImmutableMap.<String, String>builder()
                .put("white_label_id", whiteLabelId)
                .put("category_id", categoryId)
                .put("page", String.valueOf(page));

        Map<String, String> paramUrl = mapBuilder.build();

        EndpointAPI endpointAPI = APIManager.getInstance().generateListVotingEndpoint(paramUrl);

        // Only page 1 replaces the rows. Example: page 3 gives isAppend true, so its rows are
        // added after the existing ones.
        loadContent(endpointAPI, page > 1);
    }

    private void loadContent(final EndpointAPI endpointAPI, final boolean isAppend) {
        // activate the loading process flag
        isLoading = true;
        // success listener for voting list request
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    // A missing status or results key throws JSONException, which lands in the
                    // catch below.
                    String stat = response.getString("status");
                    if (stat.equalsIgnoreCase("ok")) {
                        JSONObject dataJsonObject = response.getJSONObject("results");
                        JSONArray itemsJsonArray = dataJsonObject.getJSONArray("list");

                        // Every successful page overwrites the toolbar title, including appended
                        // pages.
                        String title = dataJsonObject.getString("title");

                        TextView titleToolbar = (TextView) toolbar.findViewById(R.id.text_bar);
                        titleToolbar.setText(title);

                        page = dataJsonObject.getInt("page");

                        // The instanceof check treats a next_page that is JSON null, a string or
                        // any non-object value as the last page, which clears currentNextPage and
                        // ends infinite scroll.
                        if (dataJsonObject.has("next_page") &&
                                dataJsonObject.get("next_page") instanceof JSONObject){
                            JSONObject nextPageJson = dataJsonObject.getJSONObject("next_page");
                            currentNextPage = EndpointAPI.parseFrom(nextPageJson);

                        }else {
                            currentNextPage = null;
                        }

                        BaseContent content;
                        ArrayList<BaseContent> contents = new ArrayList<BaseContent>();

                        if (itemsJsonArray.length() != 0){
                            for (int i=0; i<itemsJsonArray.length(); i++){
                                JSONObject contentJson = itemsJsonArray.getJSONObject(i);
                                // Rows whose type maps to neither voting question nor ad leave
                                // content null and are dropped, so a page can add fewer rows than
                                // the array holds, or none.
                                TypeContent type = TypeContent.getTypeContent(contentJson.getString("type_item"));

                                content = null;

                                if (type == TypeContent.list_question_voting){
                                    content = VotingObj.parse(contentJson);

                                }else if(type == TypeContent.ad){
                                    content = AdObj.parse(contentJson);
                                }

                                if(content != null){
                                    contents.add(content);
                                }

                            }
                        }

                        // An empty list still reaches the adapter; with isAppend false this clears
                        // the old rows.
                        contentAdapter.addContent(contents, isAppend);
                        contentAdapter.notifyDataSetChanged();

                    }else if (stat.equalsIgnoreCase("error")){
                        JSONObject jsonErr = response.getJSONObject("error");
                        int code = jsonErr.getInt("code");

                        DialogView.SingleButtonCallback callback = null;

                        // Error code 2000 gets a callback that closes the activity when OK is
                        // pressed; other codes pass a null callback.
                        if (code == 2000) {
                            callback = new DialogView.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull DialogView dialogView) {
                                    finish();
                                }
                            };
                        }
                        // The server message is preferred; the default_alert string covers error
                        // objects that have no message.
                        String message = (jsonErr.has("message"))
                                ? jsonErr.getString("message")
                                : getString(R.string.default_alert);

                        DialogMessage dialogMessage = new DialogMessage(1,
                                getString(R.string.dialog_title_alert),
                                message);
                        Application.getInstance().showSingleButtonDialog(VotingActivity.this,
                                dialogMessage,
                                getString(R.string.dialog_ok_btn),
                                callback);

                    }

                } catch (Exception e) {
                    // Any failure while reading the response, such as a missing key, a wrong type
                    // or a failed item parse, ends in a dialog whose OK button closes the
                    // activity.
                    DialogView.SingleButtonCallback callback = new DialogView.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull DialogView dialogView) {
                            finish();
                        }
                    };

                    DialogMessage dialogMessage = new DialogMessage(1,
                            getString(R.string.dialog_title_alert),
                            "Sorry, this voting list not ready yet!");
                    Application.getInstance().showSingleButtonDialog(VotingActivity.this,
                            dialogMessage,
                            getString(R.string.dialog_ok_btn),
                            callback);
                    e.printStackTrace();

                } finally {
                    // Runs after every outcome, including a status that is neither ok nor error,
                    // so the progress dialog, footer, refresh spinner and loading flag are reset
                    // in each case.
                    Application.getInstance().hideProgressDialog(VotingActivity.this);
                    // A successful reply hides any error view left by an earlier failed request.
                    errorView.setVisibility(View.GONE);
                    // The check avoids removing a footer that was never added, which happens on
                    // the first load or during a swipe refresh.
                    if (contentList.getFooterViewsCount() != 0) {
                        contentList.removeFooterView(contentFooter);
                    }
                    swipeRefreshLayout.setRefreshing(false);

                    // deactivate the loading process flag
                    isLoading = false;
                }
            }
        };

        // error listener for voting list request
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                // Fallback text used when the error is not a timeout or a network error and has no
                // message of its own.
                String message = "Unknown Error!";
                Application.getInstance().hideProgressDialog(VotingActivity.this);
                if (contentList.getFooterViewsCount() != 0) {
                    contentList.removeFooterView(contentFooter);
                }
                swipeRefreshLayout.setRefreshing(false);

                // Order matters: the timeout and connection checks come first so those errors show
                // a localized message instead of the raw Volley message.
                if (error instanceof TimeoutError) {
                    message = Application.getInstance().getString(R.string.error_timeout);
                }else if ((error instanceof NoConnectionError) || (error instanceof NetworkError)) {
                    message = Application.getInstance().getString(R.string.no_internet_connection);
                }else if (error.getMessage()!= null){
                    message = error.getMessage();
                }
                errorView.setErrorSubtitle(message);
                // The rows already loaded stay in the adapter; the error view is only made visible
                // over them, and its retry listener was set in onCreate.
                errorView.setVisibility(View.VISIBLE);
                // deactivate the loading process flag
                isLoading = false;
            }
        };

        // An empty list means a first load or a reload after an empty result, so a blocking
        // progress dialog is shown instead of the footer.
        if (contentAdapter.isEmpty()) {
            Application.getInstance().showProgressDialog(this, null);

        } else {
            // Loads data from next pages.
            if (!swipeRefreshLayout.isRefreshing()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    contentList.addFooterView(contentFooter, null, false);

                } else {
                    // Before KitKat a ListView only accepts a footer before its adapter is set, so
                    // the adapter is detached, the footer added and the adapter reattached.
                    contentList.setAdapter(null);
                    contentList.addFooterView(contentFooter, null, false);
                    contentList.setAdapter(contentAdapter);

                    // Reattaching the adapter jumps the list back to the top, so the selection is
                    // moved to the last row to keep the user near the bottom.
                    contentList.setSelection(contentAdapter.getCount() - 1);
                }
            }
        }

        // The success listener is handed over wrapped in ResponseAPIListener together with this
        // activity, while the error listener goes to listVoting directly.
        ResponseAPIListener responseAPIListener = new ResponseAPIListener(this, successListener);

        APIManager.getInstance().listVoting(TAG, endpointAPI, responseAPIListener, errorListener, null);

    }

}
