/*
 * Shows the signed-in user's favourite videos in a list that can be pulled down to reload.
 * onCreate wires the views, adapter, toolbar, retry and scroll listeners, then calls loadContent.
 * loadContent reads the account username, user id and session id from the global property table
 * and sends them through APIManager.videoFavorite. Its success listener turns the "results.list"
 * array into VideoObj rows and updates the count label, or shows the server's error in a dialog,
 * while its error listener fills the ErrorView. A pull refresh or a retry tap reruns the same
 * request, and tapping a row opens that video's details screen.
 */
package net.minebex.soccer.ui;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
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
import net.minebex.soccer.ui.adapter.VideoAdapter;
import net.minebex.soccer.ui.content.BaseContent;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

/**
 * Acts as its own item-click and swipe-refresh listener, which onCreate registers on the list and
 * the SwipeRefreshLayout.
 */
public class VODFavoriteActivity extends ManagedActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = VODFavoriteActivity.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;

    private ListView contentList;
    private VideoAdapter contentAdapter;
    private TextView noContentTx;
    private ErrorView errorView;
    private TextView likesBarTx;

    private Toolbar toolbar;

    private View contentFooter;
    private LayoutInflater layoutInflater;

    /**
     * Read by the scroll listener, which ignores scroll events while this is true.
     */
    private boolean isLoading = false;
    /**
     * Starts at 1. The scroll listener advances it when the last row is on screen, hasMore is true
     * and the network is available, and onRefresh resets it to 1 before reloading.
     */
    private int page = 1;
    private int limit = 10;
    private boolean hasMore = false;

    /**
     * Builds an explicit intent with no extras, because the list is fetched from the server once
     * the screen opens.
     */
    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, VODFavoriteActivity.class);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library);

        // SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        contentList = (ListView) findViewById(R.id.video_list_content);
        noContentTx = (TextView) findViewById(R.id.no_video);
        errorView = (ErrorView) findViewById(R.id.error_view);
        likesBarTx = (TextView) findViewById(R.id.likes_bar_tx);

        contentAdapter = new VideoAdapter(this, VideoAdapter.SIDE_IMAGE_TEMPLATE);
        contentList.setAdapter(contentAdapter);
        // The count follows the rows, also when a row's menu removes a favourite.
        contentAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                likesBarTx.setText(getString(R.string.video_favorite_title) + " (" + contentAdapter.getCount() + ")");
            }
        });
        contentList.setOnItemClickListener(this);

        layoutInflater = (LayoutInflater) this.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentFooter = layoutInflater.inflate(R.layout.content_list_footer, null);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The default action bar title is hidden and cleared so that the toolbar's own text_bar
        // view, set to the library title below, is the only heading, and the logo view is hidden
        // in its place.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView)toolbar.findViewById(R.id.text_bar)).setText(getString(R.string.library_title));
        toolbar.findViewById(R.id.text_bar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.GONE);

        // Retry reissues the same request. Because no pull refresh is running at that point,
        // loadContent also shows the modal progress dialog.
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
                if (isLoading) {
                    return;
                }

                // For example, with firstVisibleItem 5 and visibleItemCount 6, lastInScreen is 11,
                // so with 11 rows in total the last row is on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen >= totalItemCount) && hasMore && Util.isAvailableNetwork(VODFavoriteActivity.this)) {
                    page++;
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(this);

        // The first load runs while the swipe layout is idle, so it shows the progress dialog.
        loadContent();
    }

    private void loadContent() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jObj) {
                Log.d(TAG, jObj.toString());
                // The dialog is hidden here and again in finally. Hiding it again covers the paths
                // that throw before reaching later code.
                Application.getInstance().hideProgressDialog(VODFavoriteActivity.this);

                try {
                    String status = jObj.getString("status");
                    // The status is compared without regard to case. A status other than "ok" or
                    // "error" skips both branches, so only the cleanup in finally runs.
                    if(status.equalsIgnoreCase("ok")) {
                        JSONObject results = jObj.getJSONObject("results");

                        // A missing "results" or "list" key throws a JSONException. The catch
                        // below swallows it and the list is left as it was.
                        JSONArray videoArray = results.getJSONArray("list");

                        // An empty array hides the list and shows the no_video text instead.
                        if(videoArray.length() > 0) {
                            List<BaseContent> objects = new ArrayList<BaseContent>();
                            for (int i = 0; i < videoArray.length(); i++) {
                                JSONObject videoItemObj = videoArray.getJSONObject(i);
                                // If any element fails to parse, the exception leaves the loop and
                                // nothing from this response reaches the adapter.
                                VideoObj video = VideoObj.parse(videoItemObj);
                                objects.add(video);
                            }

                            if(objects.size() == 0) {
                                contentList.setVisibility(View.GONE);
                                noContentTx.setVisibility(View.VISIBLE);
                            } else {
                                contentAdapter.addItems(objects, false);
                                contentList.setVisibility(View.VISIBLE);
                                noContentTx.setVisibility(View.GONE);
                            }

                        } else {
                            contentList.setVisibility(View.GONE);
                            noContentTx.setVisibility(View.VISIBLE);
                        }

                        // The label shows the adapter's count after the add, so on an empty
                        // response it reports however many rows the adapter already holds.
                        likesBarTx.setText(getString(R.string.video_favorite_title) + " (" + contentAdapter.getCount() + ")");
                    } else if(status.equalsIgnoreCase("error")){
                        final JSONObject error = jObj.getJSONObject("error");

                        // Falls back to the app's default_alert text when the server's error has
                        // no message.
                        String message = error.has("message") ? error.getString("message") : Application.getInstance().getString(R.string.default_alert);
                        DialogView.SingleButtonCallback okCallback = new DialogView.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull DialogView dialog) {
                                try {
                                    dialog.dismiss();
                                    // Only error code 2001 closes this screen once the dialog is
                                    // dismissed. Any other code just dismisses it. A missing
                                    // "code" throws after dismiss() has already run, and the
                                    // exception is caught.
                                    if(error.getInt("code") == 2001) {
                                        VODFavoriteActivity.this.finish();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        DialogMessage dm = new DialogMessage(1, Application.getInstance().getString(R.string.dialog_title_alert), message);
                        Application.getInstance().showSingleButtonDialog(VODFavoriteActivity.this,
                                dm,
                                Application.getInstance().getString(R.string.dialog_ok_btn),
                                okCallback
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including a JSON exception or an unexpected status, so
                    // neither the pull spinner, the progress dialog nor an earlier error view is
                    // left showing.
                    errorView.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    Application.getInstance().hideProgressDialog(VODFavoriteActivity.this);
                }

            }
        };

        // Picks the message by error type: a timeout, then a missing connection or network
        // failure, then the error's own message if it has one, else "Unknown Error!".
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError anError) {
                Log.e(TAG, anError.toString());
                swipeRefreshLayout.setRefreshing(false);
                Application.getInstance().hideProgressDialog(VODFavoriteActivity.this);

                String messageError = "Unknown Error!";
                if (anError instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (anError instanceof NoConnectionError || anError instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.no_internet_connection);
                } else {
                    if(anError.getMessage() != null)
                        messageError = anError.getMessage();
                }

                // The list stays as it was, and the ErrorView's retry button calls loadContent
                // again.
                errorView.setErrorSubtitle(messageError);
                errorView.setVisibility(View.VISIBLE);

            }
        };

        // Each property defaults to an empty string, so the request is still sent when the user
        // isn't stored. The request then carries empty values.
        String usernameStr = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), "");
        String userIdStr = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), "");
        String sessionIdStr = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_session_id_prop), "");

        // ImmutableMap rejects null values, and build() throws on a duplicate key. The three keys
        // here are distinct.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                .put("username", usernameStr)
                .put("user_id", userIdStr)
                .put("session_id", sessionIdStr);
        Map<String, String> paramBody = builder.build();

        // During a pull refresh the swipe spinner already shows progress, so the modal dialog is
        // only shown for the first load and for retries.
        if(!swipeRefreshLayout.isRefreshing()) {
            Application.getInstance().showProgressDialog(this, null);
        }
        APIManager.getInstance().videoFavorite(TAG, new ResponseAPIListener(this, success), error, paramBody);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "Swipe refresh..");
        // Starts the spinner explicitly, so that loadContent sees isRefreshing() as true and skips
        // the progress dialog.
        swipeRefreshLayout.setRefreshing(true);

        // Hops to a background thread only to schedule the reload back on the UI thread 1000 ms
        // later. Resetting page and calling loadContent therefore run on the UI thread, where
        // loadContent touches views. A pull at time t sends the request at about t + 1 s.
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                Application.getInstance().runOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        page = 1;
                        loadContent();
                    }
                }, 1000L);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item does anything, and it closes the screen. Every selection returns
        // true, so no menu item is passed on to other handlers.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            // The row is cast to VideoObj and passed to the details screen. A failed cast or a
            // failure to start the activity is caught and printed, so the tap does nothing instead
            // of crashing.
            VideoObj item = (VideoObj) contentList.getItemAtPosition(i);
            Intent videoDetailIntent = VODDetailsActivity.createIntent(VODFavoriteActivity.this, item);
            startActivity(videoDetailIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
