/*
 * Shows a paged list of quizzes fetched from an API, opened either with a category id or with a
 * ready-made endpoint, and opens a details screen when a quiz row is tapped. onCreate wires up the
 * list, toolbar and error view and starts the first load. Both loadContent overloads end in the
 * EndpointAPI version, which sends the request and parses the JSON into QuizObj and AdObj rows for
 * QuizAdapter. Scrolling to the bottom follows the next_page endpoint saved from the last
 * response, and swipe-to-refresh reloads the first page. The isLoading flag is set before each
 * request and cleared in both callbacks; the scroll listener checks it, so it never starts a
 * second request while one is pending.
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
import net.minebex.soccer.ui.adapter.QuizAdapter;
import net.minebex.soccer.ui.content.AdObj;
import net.minebex.soccer.ui.content.BaseContent;
import net.minebex.soccer.ui.content.QuizObj;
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
 * Acts as its own listener for row taps, view clicks and swipe refreshes; the scroll, navigation
 * and retry listeners are anonymous classes created in onCreate.
 */
public class QuizActivity extends ManagedActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener
{
    private static String TAG = QuizActivity.class.getSimpleName();

    /**
     * Intent extra keys. CATEGORY_ID_EXTRA holds an int; ENDPOINT_EXTRA holds an EndpointAPI that
     * is read back with getSerializableExtra in onCreate and onRefresh.
     */
    public static String CATEGORY_ID_EXTRA = "category.extra";
    public static String TITLE_EXTRA = "title.extra";
    public static String ENDPOINT_EXTRA = "endpoint.extra";

    private ErrorView errorView;

    /**
     * Starts at 1 for the first category request, is overwritten with the response's page after
     * each successful load, and is reset to 1 by onRefresh; scroll loads use currentNextPage
     * instead.
     */
    private int page = 1;
    private LayoutInflater layoutInflater;
    /**
     * Loading footer, shown only while a non-empty list fetches more rows; one instance is reused
     * for every add and remove.
     */
    private View contentFooter;
    private ListView contentList;
    private QuizAdapter contentAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Toolbar toolbar;

    /**
     * Endpoint of the next page from the last successful response; it becomes null when that
     * response had no next_page object, and this stops scroll loading.
     */
    private EndpointAPI currentNextPage;
    private boolean isLoading = false;

    /**
     * Category mode; no TITLE_EXTRA is set, so the toolbar text starts empty until the first
     * response supplies the title.
     */
    public static Intent createIntent(Context context, int categoryId)
    {
        Intent intent = new Intent(context, QuizActivity.class);
        intent.putExtra(CATEGORY_ID_EXTRA, categoryId);
        return intent;
    }

    /**
     * Endpoint mode; the title is shown right away and the endpoint takes precedence over any
     * category id when the screen loads.
     */
    public static Intent createIntent(Context context, String title, EndpointAPI endpointAPI) {
        Intent intent = new Intent(context, QuizActivity.class);
        intent.putExtra(TITLE_EXTRA, title);
        intent.putExtra(ENDPOINT_EXTRA, endpointAPI);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quiz);

        // content list
        contentList = (ListView) findViewById(R.id.program_list_content);
        errorView = (ErrorView) findViewById(R.id.error_view);

        // Inflated with a null parent and kept, so the same footer view can be added and removed
        // across many page loads.
        layoutInflater =
                (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentFooter = layoutInflater.inflate(R.layout.content_list_footer, null);
        contentAdapter = new QuizAdapter(this);
        contentList.setAdapter(contentAdapter);
        contentList.setOnItemClickListener(this);
        contentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(!isLoading) {
                    // True once the last visible row reaches the end of the data, e.g. first 8 +
                    // visible 5 >= total 13; ListView also calls onScroll on layout, so a short
                    // first page can trigger the next load at once.
                    if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        if (currentNextPage != null) {
                            // With no network the scroll does nothing: no footer, no error view; a
                            // later scroll tries again.
                            if (Util.isAvailableNetwork(QuizActivity.this))
                                loadContent(currentNextPage, true);
                        }
                    }
                }
            }
        });

        // toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden; the text_bar view shows the title and the logo is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) toolbar.findViewById(R.id.text_bar)).setText(getIntent().getStringExtra(TITLE_EXTRA));
        toolbar.findViewById(R.id.text_bar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.GONE);

        // An endpoint extra takes precedence over the category id; retry reloads that first
        // endpoint (or the first page), not currentNextPage, replacing the rows.
        if(getIntent().getSerializableExtra(ENDPOINT_EXTRA) != null) {
            final EndpointAPI endpointAPI = (EndpointAPI) getIntent().getSerializableExtra(ENDPOINT_EXTRA);
            loadContent(endpointAPI, true);
            errorView.setOnRetryListener(new RetryListener()
            {
                @Override
                public void onRetry()
                {
                    loadContent(endpointAPI, false);
                }
            });
        } else {
            // page is still 1 here, so the category list starts with a load that replaces the
            // rows.
            loadContent(page);
            errorView.setOnRetryListener(new RetryListener()
            {
                @Override
                public void onRetry()
                {
                    loadContent(1);
                }
            });
        }

        // Retrieve layout elements
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // The response callbacks call setRefreshing on this view, so it must be set before any
        // response is delivered.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Finishes directly instead of calling super.onBackPressed(); the toolbar's back arrow
        // also ends up here.
        finish();
    }

    @Override
    public void onRefresh()
    {
        Log.d(TAG, "Swipe refresh..");
        // Turning the spinner on first makes loadContent see isRefreshing and skip adding the
        // footer.
        swipeRefreshLayout.setRefreshing(true);
        // The reload is scheduled through the application's background and UI-thread helpers with
        // a 1000 ms delay.
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                Application.getInstance().runOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        // Mirrors onCreate's choice: endpoint mode reloads the original endpoint,
                        // and category mode resets page to 1; in both cases loadContent gets
                        // isAppend false, so the rows are replaced.
                        if(getIntent().getSerializableExtra(ENDPOINT_EXTRA) != null) {
                            EndpointAPI endpointAPI = (EndpointAPI) getIntent().getSerializableExtra(ENDPOINT_EXTRA);
                            loadContent(endpointAPI, false);
                        } else {
                            page = 1;
                            loadContent(page);
                        }
                    }
                }, 1000L);
            }
        });
    }


    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any failure here, for example a tapped row that is not a QuizObj, is caught and only
        // logged.
        try {
            QuizObj quizObj = (QuizObj) contentList.getItemAtPosition(position);
            EndpointAPI endpointAPI = quizObj.getQuestionEndpoint();

            // Quizzes without a question endpoint do nothing when tapped; otherwise the title and
            // schedule go to the details screen.
            if (endpointAPI != null) {
                Intent intent = QuizDetailsActivity.createIntent(this, endpointAPI, quizObj.getTitle());
                intent.putExtra(QuizDetailsActivity.SCHEDULE_EXTRA, quizObj.getSchedule());
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* For Load All Content */
    private void loadContent(int page) {
        String whiteLabel = getString(R.string.white_label_id);
        // A missing category extra is sent as the string -1.
        String categoryId = String.valueOf(getIntent().getIntExtra(CATEGORY_ID_EXTRA, -1));
        // Guava's ImmutableMap.Builder throws on null values and duplicate keys, so each of the
        // three parameters must be non-null and added once.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                .put("white_label_id", whiteLabel)
                .put("category_id", categoryId)
                .put("page", String.valueOf(page));
        Map<String, String> paramUrl = builder.build();

        EndpointAPI endpointAPI = APIManager.getInstance().generateListQuizEndpoint(paramUrl);
        // The first page replaces the rows; later pages are appended.
        loadContent(endpointAPI, page > 1);
    }

    /**
     * isAppend decides whether QuizAdapter.addContent extends or replaces the current rows.
     */
    private void loadContent(EndpointAPI endpointAPI, final boolean isAppend) {
        isLoading = true;
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    String status = response.getString("status");
                    // A status other than ok or error changes no rows, but the finally block still
                    // clears the loading state.
                    if (status.equalsIgnoreCase("ok")) {
                        JSONObject results = response.getJSONObject("results");
                        JSONArray jarr = results.getJSONArray("list");

                        // A missing key makes getString, getJSONObject or getInt throw
                        // JSONException, which leads to the catch block's dialog that closes the
                        // screen.
                        String categoryName = results.getString("title");
                        ((TextView) toolbar.findViewById(R.id.text_bar)).setText(categoryName);

                        // The page field is overwritten from the response.
                        page = results.getInt("page");
                        // A next_page that is absent or not an object, such as JSON null, clears
                        // currentNextPage.
                        if (results.has("next_page") && results.get("next_page") instanceof JSONObject) {
                            currentNextPage = EndpointAPI.parseFrom(results.getJSONObject("next_page"));
                        } else {
                            currentNextPage = null;
                        }

                        ArrayList<BaseContent> contents = new ArrayList<BaseContent>();

                        if (jarr.length() != 0) {
                            for (int i = 0; i < jarr.length(); i++) {
                                JSONObject jo = jarr.getJSONObject(i);
                                // Items whose type is neither list_question_quiz nor ad are
                                // skipped, so a page can add fewer rows than its list holds, or
                                // none.
                                TypeContent typeContent = TypeContent.getTypeContent(jo.getString("type_item"));

                                BaseContent objectContent = null;
                                if (typeContent == TypeContent.list_question_quiz) {
                                    objectContent = QuizObj.parse(jo);
                                } else if (typeContent == TypeContent.ad) {
                                    objectContent = AdObj.parse(jo);
                                }

                                if (objectContent != null) {
                                    contents.add(objectContent);
                                }
                            }
                        }

                        // Rows reach the adapter only after the whole array parses; one bad item
                        // throws before this line, and none of that page's rows are added.
                        contentAdapter.addContent(contents, isAppend);
                        contentAdapter.notifyDataSetChanged();
                    } else if (status.equalsIgnoreCase("error")) {
                        JSONObject jo = response.getJSONObject("error");
                        int code = jo.getInt("code");
                        DialogView.SingleButtonCallback listener = null;

                        // Only error code 2000 closes the screen when the dialog is confirmed;
                        // other codes leave the current rows in place.
                        if (code == 2000) {
                            listener = new DialogView.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull DialogView dialog) {
                                    finish();
                                }
                            };
                        }

                        String message = jo.has("message") ? jo.getString("message") : getString(R.string.default_alert);

                        DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert), message);
                        Application.getInstance().showSingleButtonDialog(QuizActivity.this, dialogMessage, getString(R.string.dialog_ok_btn), listener);
                    }
                } catch (Exception e) {
                    // Any exception in the success path shows a fixed message, and tapping OK
                    // finishes the activity.
                    DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull DialogView dialog) {
                            finish();
                        }
                    };

                    DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert), "Sorry, this quiz list not ready yet!");
                    Application.getInstance().showSingleButtonDialog(QuizActivity.this, dialogMessage, getString(R.string.dialog_ok_btn), listener);
                    e.printStackTrace();
                } finally {
                    // Runs for ok, error and failed parses alike: it hides the progress dialog and
                    // any earlier error view, removes the footer and resets both loading
                    // indicators.
                    Application.getInstance().hideProgressDialog(QuizActivity.this);
                    errorView.setVisibility(View.GONE);
                    if (contentList.getFooterViewsCount() != 0)
                        contentList.removeFooterView(contentFooter);

                    swipeRefreshLayout.setRefreshing(false);
                    isLoading = false;
                }
            }
        };

        final Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike a successful response, this keeps the current rows and shows the error
                // view; its retry listener, set in onCreate, reloads the first endpoint or page.
                Log.e(TAG, error.toString());
                Application.getInstance().hideProgressDialog(QuizActivity.this);
                if (contentList.getFooterViewsCount() != 0)
                    contentList.removeFooterView(contentFooter);

                swipeRefreshLayout.setRefreshing(false);
                String messageError = "Unknown Error!";
                // Timeouts and connection failures map to localized strings; any other error shows
                // its own message, or Unknown Error! when it has none.
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.no_internet_connection);
                } else {
                    if (error.getMessage() != null) messageError = error.getMessage();
                }

                errorView.setErrorSubtitle(messageError);
                errorView.setVisibility(View.VISIBLE);
                isLoading = false;
            }
        };

        // An empty list shows a blocking progress dialog; a non-empty list shows the footer
        // instead, unless swipe refresh already shows its spinner.
        if (contentAdapter.isEmpty()) {
            Application.getInstance().showProgressDialog(this, null);
        } else {
            if (!swipeRefreshLayout.isRefreshing()) {
                // Before KitKat a footer can only be added while no adapter is set, so the adapter
                // is detached and reattached around the add, and the selection moves to the last
                // row to keep the view at the bottom.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    contentList.addFooterView(contentFooter, null, false);
                } else {
                    contentList.setAdapter(null);
                    contentList.addFooterView(contentFooter, null, false);
                    contentList.setAdapter(contentAdapter);
                    contentList.setSelection(contentAdapter.getCount() - 1);
                }
            }
        }

        // fetch the data over NET
        APIManager.getInstance().listQuiz(TAG, endpointAPI, new ResponseAPIListener(this, success), error, null);
    }
}
