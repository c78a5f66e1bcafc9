/*
 * Shows a scrollable list of mixed content items fetched from an API endpoint passed in through
 * the launching intent, with swipe-to-refresh, endless paging and a retry screen. Every load goes
 * through loadContent, which builds the request parameters, picks a progress indicator and hands
 * two Volley callbacks to APIManager.listMix. The success callback parses the JSON "results" into
 * BaseContent objects and gives them to BaseContentAdapter. It also stores the next-page endpoint
 * that the scroll listener later loads. The shared isLoading flag is set before each request and
 * cleared in both callbacks, so scrolling cannot start a second request while one is pending.
 */
package net.minebex.soccer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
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
import net.minebex.soccer.ui.content.AdPartnerObj;
import net.minebex.soccer.ui.content.BaseContent;
import net.minebex.soccer.ui.content.CardsObj;
import net.minebex.soccer.ui.content.DeeplinkObj;
import net.minebex.soccer.ui.content.FileObj;
import net.minebex.soccer.ui.content.MenuObj;
import net.minebex.soccer.ui.content.QuizObj;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.ui.content.VotingObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

public class ListMenuActivity extends ManagedActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static String TAG = ListMenuActivity.class.getSimpleName();
    public static final String TITLE_EXTRA = "category.title";
    public static final String ENDPOINT_EXTRA = "category.url";

    private Toolbar toolbar;
    private LayoutInflater layoutInflater;
    private View contentFooter;
    private BaseContentAdapter contentAdapter;
    private ListView contentList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ErrorView errorView;
    private EndpointAPI currentNextPage;

    private final int OPEN_LOGIN_BROADCAST_RESULT = 100;
    private int page = 1;
    private boolean isLoading = false;

    /**
     * Builds the launch intent for this screen; the endpoint is stored as a Serializable extra
     * because onCreate and onRefresh read it back with getSerializableExtra.
     */
    public static Intent createIntent(Context context, String title, EndpointAPI endPointAPI) {
        Intent intent = new Intent(context, ListMenuActivity.class);
        intent.putExtra(TITLE_EXTRA, title);
        intent.putExtra(ENDPOINT_EXTRA, endPointAPI);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_menu);

        layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentList = (ListView) findViewById(R.id.list_content);
        errorView = (ErrorView) findViewById(R.id.error_view);
        contentFooter = layoutInflater.inflate(R.layout.content_list_footer, null);
        contentAdapter = new BaseContentAdapter(this);
        contentList.setAdapter(contentAdapter);
        contentList.setOnItemClickListener(this);
        contentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // isLoading stops repeated scroll events from firing one request per event while a
                // page is still in flight.
                if (!isLoading) {
                    // Loads the next page once the list is scrolled to its end, e.g.
                    // firstVisibleItem 8 plus visibleItemCount 5 gives 13, which is at least a
                    // totalItemCount of 13.
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem >= totalItemCount) {
                        // A null next page means the last response had no "next_page" object, so
                        // paging stops there.
                        if (currentNextPage != null) {
                            loadContent(currentNextPage, true);
                        }
                    }
                }
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar's own title is hidden; the title is shown in the toolbar's custom
        // text_bar view instead, and the logo view is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView titleText = ((TextView) toolbar.findViewById(R.id.text_bar));
        // This intent title is shown only until the first successful response overwrites it with
        // the server's title.
        titleText.setText(getIntent().getStringExtra(TITLE_EXTRA));
        toolbar.findViewById(R.id.text_bar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.GONE);

        // The endpoint is captured as final so a retry from the error view reloads this first
        // endpoint, not whatever next page was stored later.
        final EndpointAPI endpointAPI = (EndpointAPI) getIntent().getSerializableExtra(ENDPOINT_EXTRA);
        loadContent(endpointAPI, false);
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                loadContent(endpointAPI, false);
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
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
        // Finishes directly rather than using the default back handling; the toolbar's navigation
        // arrow also routes here.
        finish();
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "Swipe refresh..");
        // The spinner is turned on before loading so that loadContent sees isRefreshing and skips
        // both the progress dialog and the footer.
        swipeRefreshLayout.setRefreshing(true);
        // Hops to a background thread and back to the UI thread with a 1000 ms delay before
        // reloading the intent's endpoint with isAppend false, as the first load does.
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                Application.getInstance().runOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        EndpointAPI endpointAPI = (EndpointAPI) getIntent().getSerializableExtra(ENDPOINT_EXTRA);
                        loadContent(endpointAPI, false);
                    }
                }, 1000);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The footer is added as not selectable, so clicks only reach real content items; handling
        // of each item is left to ActivityManager.
        BaseContent baseContent = (BaseContent) contentList.getItemAtPosition(position);
        ActivityManager.getInstance().itemClick(this, baseContent);
    }

    private void loadContent(EndpointAPI endpointAPI, final boolean isAppend) {
        // Set before the request is sent and cleared in the callbacks.
        isLoading = true;
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    // Only "ok" and "error" statuses are handled; any other status leaves the list
                    // unchanged and still runs the finally block.
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("ok")) {

                        JSONObject results = response.getJSONObject("results");
                        // The server's page number is kept in the field so it can be sent as the
                        // "page" parameter when a load has no endpoint.
                        page = results.getInt("page");

                        JSONArray list = results.getJSONArray("list");
                        // The next page is kept only when "next_page" is a JSON object; a missing
                        // key or a non-object value (such as null) clears it and ends paging.
                        if (results.has("next_page") && results.get("next_page") instanceof JSONObject) {
                            currentNextPage = EndpointAPI.parseFrom(results.getJSONObject("next_page"));
                        } else {
                            currentNextPage = null;
                        }

                        String title = results.getString("title");

                        // A title containing "live broadcast" in any letter case switches the list
                        // to the live-broadcast look through setBackground.
                        if (title.toLowerCase().contains("live broadcast")) {
                            setBackground();
                        }

                        TextView titleText = ((TextView) toolbar.findViewById(R.id.text_bar));
                        titleText.setText(title);

                        ArrayList<BaseContent> contents = new ArrayList<>();
                        if (list.length() != 0) {
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject jsonObject = list.getJSONObject(i);
                                // Each item is mapped by its "type_item" string; a type that
                                // matches none of the branches below is skipped.
                                TypeContent typeContent = TypeContent.getTypeContent(jsonObject.getString("type_item"));

                                if (typeContent == TypeContent.list_question_quiz) {
                                    QuizObj quizObj = QuizObj.parse(jsonObject);
                                    contents.add(quizObj);
                                } else if (typeContent == TypeContent.list_question_voting) {
                                    VotingObj votingObj = VotingObj.parse(jsonObject);
                                    contents.add(votingObj);
                                } else if (typeContent == TypeContent.list_menu) {
                                    MenuObj menuObj = MenuObj.parse(jsonObject);
                                    contents.add(menuObj);
                                } else if (typeContent == TypeContent.upload_menu) {
                                    FileObj fileObj = FileObj.parse(jsonObject);
                                    contents.add(fileObj);
                                } else if (typeContent == TypeContent.video_category) {
                                    VideoObj videoObj = VideoObj.parse(jsonObject);
                                    contents.add(videoObj);
                                } else if (typeContent == TypeContent.video_streaming) {
                                    VideoObj videoObj = VideoObj.parse(jsonObject);
                                    contents.add(videoObj);
                                } else if (typeContent == TypeContent.deeplink) {
                                    DeeplinkObj deeplinkObj = DeeplinkObj.parse(jsonObject);
                                    contents.add(deeplinkObj);
                                } else if (typeContent == TypeContent.cardview) {
                                    CardsObj cardsObj = CardsObj.parse(jsonObject);
                                    contents.add(cardsObj);
                                } else if (typeContent == TypeContent.ad_banner) {
                                    // Ad Partner Object
                                    AdPartnerObj adPartnerObj = AdPartnerObj.parse(jsonObject);
                                    contents.add(adPartnerObj);
                                } else if (typeContent == TypeContent.ad_native_feed) {
                                    // Ad Partner Object
                                    AdPartnerObj adPartnerObj = AdPartnerObj.parse(jsonObject);
                                    contents.add(adPartnerObj);
                                }
                            }
                        }

                        // An empty result leaves the adapter untouched, so an empty next page
                        // keeps what is already shown.
                        if (contents.size() != 0) {
                            contentAdapter.addContent(contents, isAppend);
                            contentAdapter.notifyDataSetChanged();
                        }
                    } else if (status.equalsIgnoreCase("error")) {
                        JSONObject error = response.getJSONObject("error");
                        DialogView.SingleButtonCallback listener = null;
                        int code = error.getInt("code");
                        // Error code 2000 gets a dialog whose OK button also closes this screen;
                        // code 2015 clears the list and shows the live-broadcast background. Other
                        // codes only show the dialog.
                        if (code == 2000) {
                            listener = new DialogView.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull DialogView dialog) {
                                    dialog.dismiss();
                                    finish();
                                }
                            };
                        } else if (code == 2015) {
                            setBackground();
                            contentAdapter.clear();
                        }
                        String message;
                        // Falls back to the app's default alert text when the error has no
                        // "message".
                        if (error.has("message")) {
                            message = error.getString("message");
                        } else {
                            message = getString(R.string.default_alert);
                        }
                        final DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert), message);
                        if (listener != null) {
                            Application.getInstance().showSingleButtonDialog(ListMenuActivity.this, dialogMessage,
                                    getString(R.string.dialog_ok_btn), listener);
                        } else {
                            Application.getInstance().showSingleButtonDialog(ListMenuActivity.this, dialogMessage,
                                    getString(R.string.dialog_ok_btn));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isLoading = false;
                    errorView.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    Application.getInstance().hideProgressDialog(ListMenuActivity.this);

                    contentList.removeFooterView(contentFooter);
                    isLoading = false;
                }
            }
        };

        // Runs on transport failures. It shows the error view with its retry button in place of a
        // dialog and clears isLoading so scrolling or retry can load again.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                Application.getInstance().hideProgressDialog(ListMenuActivity.this);
                contentList.removeFooterView(contentFooter);
                // Picks the most specific message: timeout, then no connection or network error,
                // then the error's own message, else "Unknown Error!".
                String messageError = "Unknown Error!";
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError ||
                        error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.no_internet_connection);
                } else if (error.getMessage() != null) {
                    messageError = error.getMessage();
                }
                errorView.setErrorSubtitle(messageError);
                errorView.setVisibility(View.VISIBLE);
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        };

        // Extra URL parameters are sent only when no endpoint is given, using white label id 1 and
        // the last page number received.
        Map<String, String> paramUrl = Collections.emptyMap();
        if (endpointAPI == null) {
            ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                    .put("white_label_id", "1")
                    .put("page", String.valueOf(page));
            paramUrl = builder.build();
        }
        // The first load, with an empty list, shows a blocking progress dialog; later page loads
        // that are not swipe refreshes show a loading footer at the bottom of the list instead.
        if (contentAdapter.isEmpty()) {
            Application.getInstance().showProgressDialog(this, null);
        } else if (!swipeRefreshLayout.isRefreshing()) {
            // Before KitKat a ListView footer could only be added while no adapter was set, so the
            // adapter is detached, the footer added, the adapter reattached, and the list scrolled
            // to its last item.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                contentList.addFooterView(contentFooter, null, false);
            } else {
                contentList.setAdapter(null);
                contentList.addFooterView(contentFooter, null, false);
                contentList.setAdapter(contentAdapter);
                contentList.setSelection(contentAdapter.getCount() - 1);
            }
        }

        // The success listener is wrapped in ResponseAPIListener together with this activity
        // before the request is sent; TAG is passed along with the request.
        APIManager.getInstance().listMix(TAG, endpointAPI, new ResponseAPIListener(this, success), error, paramUrl);
    }

    /**
     * Marks the adapter as live broadcast and sets the bg_no_item drawable on the list.
     * setBackground needs API 16, so older devices use setBackgroundDrawable.
     */
    private void setBackground() {
        int sdk = android.os.Build.VERSION.SDK_INT;
        contentAdapter.setIsLiveBroadcast(true);
        if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
            contentList.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_no_item));
        } else {
            contentList.setBackground(getResources().getDrawable(R.drawable.bg_no_item));
        }
    }
}
