/*
 * Shows one tab of a multi-tab screen as a scrolling list of content items, starting with the
 * content carried in the tab object passed through the fragment arguments. onCreateView fills the
 * adapter with that content and records the first-page and next-page endpoints. After that,
 * requests reach the adapter by three routes: the scroll listener fetches the next page, swipe
 * refresh reloads the first page and caches it, and search queries the video search endpoint. The
 * isLoading flag and currentNextPage are shared by the scroll listener, load, display and search,
 * and network callbacks update them and the views as responses arrive.
 */
package net.minebex.soccer.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.ActivityManager;
import net.minebex.soccer.manager.AnalitycsManager;
import net.minebex.soccer.manager.CacheEndpointManager;
import net.minebex.soccer.ui.adapter.BaseContentAdapter;
import net.minebex.soccer.ui.content.AdObj;
import net.minebex.soccer.ui.content.AdPartnerObj;
import net.minebex.soccer.ui.content.BaseContent;
import net.minebex.soccer.ui.content.CardsObj;
import net.minebex.soccer.ui.content.DeeplinkObj;
import net.minebex.soccer.ui.content.FileObj;
import net.minebex.soccer.ui.content.MenuObj;
import net.minebex.soccer.ui.content.MultiTabObj;
import net.minebex.soccer.ui.content.QuizObj;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.ui.content.VotingObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

/**
 * List fragment that also serves as its own swipe-refresh and row-click listener, so onRefresh and
 * onItemClick are the callbacks wired in onCreateView.
 */
public class MultiTabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Used both as the log tag and as the request tag passed to APIManager with every call.
     */
    private static final String TAG = MultiTabFragment.class.getSimpleName();

    /**
     * Argument key under which onCreateView expects a serialized MultiTabObj.TabObj; it is read
     * and cast without checks, so the caller must supply it.
     */
    public static final String CONTENTS = "contents";
    private BaseContentAdapter contentAdapter;
    public ListView contentList;
    private TextView noContentTx;
    private MultiTabObj.TabObj tabObj;
    private ErrorView errorView;
    /**
     * Set true by load and cleared on every success and error path; the scroll listener checks it
     * so only one page request is in flight from scrolling.
     */
    private boolean isLoading = false;
    /**
     * Endpoint of the next page, or null when no further page exists; display and search overwrite
     * it from the response's next_page.
     */
    private EndpointAPI currentNextPage;
    /**
     * Endpoint that swipe refresh reloads; while it is null, a refresh only stops the spinner.
     */
    private EndpointAPI firstPage;
    /**
     * Loading row that load attaches under the list while a page is fetched; the response handlers
     * remove it.
     */
    private View contentFooter;
    private SwipeRefreshLayout swipeRefreshLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.multi_tab_fragment, container, false);

        tabObj = (MultiTabObj.TabObj) getArguments().getSerializable(CONTENTS);

        // Inflated without a parent because it is only ever attached through addFooterView.
        contentFooter = inflater.inflate(R.layout.content_list_footer, null);
        contentList = (ListView) rootView.findViewById(R.id.list_content);
        noContentTx = (TextView) rootView.findViewById(R.id.no_video);
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        contentAdapter = new BaseContentAdapter(getActivity());


        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        contentList.setAdapter(contentAdapter);
        contentList.setOnItemClickListener(this);

        contentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Wait for the adapter to be filled
                if (totalItemCount == 0)
                    return;
                if (!isLoading) {
                    // Example: with firstVisibleItem 10, visibleItemCount 5 and totalItemCount 15,
                    // the index is 15, which is not below 15, so the next page loads; with a total
                    // of 16 the method returns. The footer row counts toward the total.
                    int lastVisibleIndex = firstVisibleItem + visibleItemCount;

                    // Only load the next page once the end of the list is reached
                    if (lastVisibleIndex < totalItemCount) {
                        return;
                    }

                    if (currentNextPage != null) {

                        // Without a network nothing is requested and nothing is queued; a later
                        // scroll event checks again.
                        if (Util.isAvailableNetwork(getActivity())) {
                            Log.d(TAG, "lastVisibleItem: " + lastVisibleIndex + " totalItemCount: " + totalItemCount
                                    + " currentNextPage: " + currentNextPage.getUrl());
                            // Appends the page to the current rows and skips the cache, which only
                            // refresh writes.
                            load(currentNextPage, true, false);

                        }
                    }
                }
            }
        });

        // Retry reloads the tab's own first page without appending, reading it from tabObj rather
        // than the firstPage field.
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                load(tabObj.getFirstPage(), false, false);
            }
        });

        // Unchecked cast: getListContent must actually return an ArrayList, or this line throws.
        contentAdapter.addContent((ArrayList<BaseContent>) tabObj.getListContent(), true);

        // Both endpoints are copied only when present, so they stay null otherwise, which disables
        // paging or the refresh reload.
        if (tabObj.getNextPage() != null) {
            currentNextPage = tabObj.getNextPage();
        }

        if (tabObj.getFirstPage() != null) {
            firstPage = tabObj.getFirstPage();
        }

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Reads the item through the ListView so the position matches the list's own row
        // numbering; the footer is added as non-selectable.
        BaseContent baseContent = (BaseContent) contentList.getItemAtPosition(position);

        ActivityManager.getInstance().itemClick(getActivity(), baseContent);
    }


    @Override
    public void onRefresh() {
        Log.d(TAG, "Swipe refresh..");

        // The spinner starts at once, and the background task only schedules a UI-thread runnable
        // 1000 ms later. load must run there because it changes views.
        swipeRefreshLayout.setRefreshing(true);
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                Application.getInstance().runOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        if (firstPage != null) {
                            // Cache flag true: a successful first-page response is stored by URL,
                            // and the adapter receives it with append off.
                            load(firstPage, false, true);
                        } else {
                            // With no first page there is nothing to reload, so the spinner must
                            // be stopped here or it would keep spinning.
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Sends the search text with the stored account values to the video search endpoint for this
     * tab's category. Parsed results keep only video_streaming and ad items.
     */
    public void search(final String textSearch) {
        Log.d(TAG, "search - " + textSearch);

        swipeRefreshLayout.setRefreshing(true);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    final String status = response.getString("status");

                    if (status.equalsIgnoreCase("ok")) {

                        JSONObject results = response.getJSONObject("results");
                        final JSONArray videoArray = results.getJSONArray("list");
                        final ArrayList<BaseContent> list = new ArrayList<>();

                        if (videoArray.length() > 0) {


                            for (int i = 0; i < videoArray.length(); i++) {
                                BaseContent obj = null;
                                JSONObject item = videoArray.getJSONObject(i);

                                // Item types other than video_streaming and ad leave obj null and
                                // are dropped.
                                TypeContent typeContent = TypeContent.getTypeContent(item.getString("type_item"));

                                if (typeContent == TypeContent.video_streaming) {

                                    obj = VideoObj.parse(item);


                                } else if (typeContent == TypeContent.ad) {

                                    obj = AdObj.parse(item);
                                }

                                if (obj != null) {
                                    list.add(obj);
                                }
                            }
                        }

                        // A missing or JSON-null next_page clears currentNextPage, which stops
                        // scroll paging after a search.
                        if (results.has("next_page") && !results.isNull("next_page")) {
                            currentNextPage = EndpointAPI.parseFrom(results.getJSONObject("next_page"));
                        } else {

                            currentNextPage = null;

                        }

                        // Adapter and visibility changes are posted through the application's
                        // UI-thread runner once the list is built.
                        Application.getInstance().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // An empty result hides the list and shows the no-content text
                                // instead of leaving the previous rows visible.
                                if (list.size() != 0) {

                                    contentAdapter.addContent(list, false);


                                    contentList.setVisibility(View.VISIBLE);
                                    noContentTx.setVisibility(View.GONE);

                                } else {

                                    contentList.setVisibility(View.GONE);
                                    noContentTx.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                    } else if (status.equalsIgnoreCase("error")) {
                        // Only code 2000, marked in the code as no search result, changes the
                        // views, and it does so directly in this callback; other error codes leave
                        // them as they were.
                        int code = response.getJSONObject("error").getInt("code");
                        if (code == 2000) {
                            //no search result
                            contentList.setVisibility(View.GONE);
                            noContentTx.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                } finally {

                    // Runs whether parsing succeeded or threw, so the loading flag, error view,
                    // spinner, progress dialog and footer are always reset.
                    isLoading = false;

                    errorView.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    Application.getInstance().hideProgressDialog(getActivity());
                    contentList.removeFooterView(contentFooter);
                    isLoading = false;
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());

                swipeRefreshLayout.setRefreshing(false);
                Application.getInstance().hideProgressDialog(getActivity());

                contentList.removeFooterView(contentFooter);

                // The message is chosen in order: a timeout gets the timeout string, a connection
                // or network error gets the no-internet string, otherwise the error's own message
                // is used, and "Unknown Error!" is used only when that is null.
                String messageError = "Unknown Error!";
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError
                        || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.no_internet_connection);
                } else if (error.getMessage() != null) {
                    messageError = error.getMessage();
                }

                errorView.setErrorSubtitle(messageError);
                errorView.setVisibility(View.VISIBLE);

                isLoading = false;
            }
        };

        // Each account value falls back to an empty string when the property is absent.
        String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_username_prop), "");
        String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_user_id_prop), "");
        String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_session_id_prop), "");
        String categoryId = tabObj.getCategoryId();

        // Guava's ImmutableMap builder throws on a null value, so textSearch must not be null.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                .put("username", username)
                .put("user_id", userId)
                .put("session_id", sessionId)
                .put("search", textSearch);

        Map<String, String> params = builder.build();
        swipeRefreshLayout.setRefreshing(true);

        APIManager.getInstance().videoSearch(TAG, new ResponseAPIListener(getActivity(), success),
                error, params, categoryId);

        // Analytics runs after the request is sent and inside its own try, so a failure here
        // cannot affect the search.
        try {
            //send fb analytics
            Bundle bundle = new Bundle();

            bundle.putString("search_term", textSearch);
            AnalitycsManager.getInstance().hitFB("search", bundle);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MultiTabObj.TabObj getTabObj() {
        return tabObj;
    }


    /**
     * Requests the given endpoint through mainMenu. isAppend is handed on to display, and cache
     * decides whether a successful raw response is stored.
     */
    private void load(final EndpointAPI endpointAPI, final boolean isAppend, final boolean cache) {
        // Set before the request is issued so that scroll events during the round trip do not
        // start a second page load.
        isLoading = true;

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    final String status = response.getString("status");

                    if (status.equalsIgnoreCase("ok")) {

                        // Caches only responses with status ok, keyed by the MD5 of the endpoint
                        // URL and storing the full response text.
                        if (cache && endpointAPI != null) {
                            String url = endpointAPI.getUrl();

                            CacheEndpointManager.getInstance().add(Util.md5(url), url, response.toString());
                        }

                        // Responses with any other status fall through to the cleanup in finally
                        // without touching the list.
                        display(response, isAppend);
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                } finally {

                    isLoading = false;

                    Application.getInstance().hideProgressDialog(getActivity());
                    // The success path removes the footer only if a footer is attached, while the
                    // error path removes it unconditionally.
                    if (contentList.getFooterViewsCount() != 0) {
                        contentList.removeFooterView(contentFooter);
                    }

                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());

                Application.getInstance().hideProgressDialog(getActivity());

                contentList.removeFooterView(contentFooter);

                swipeRefreshLayout.setRefreshing(false);

                isLoading = false;
            }
        };

        // Stays empty unless no endpoint is given, in which case the white label id from resources
        // is sent as the only parameter.
        Map<String, String> paramUrl = Collections.emptyMap();

        if (endpointAPI == null) {
            ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                    .put("white_label_id", Application
                            .getInstance().getString(R.string.white_label_id));
            paramUrl = builder.build();
        }

        // Picks one loading indicator: a progress dialog when the list is empty, the footer row
        // when it has rows and no swipe refresh is running, and otherwise the swipe spinner alone.
        if (contentAdapter.isEmpty()) {
            Application.getInstance().showProgressDialog(getActivity(), null);
        } else if (!swipeRefreshLayout.isRefreshing()) {
            // Before KitKat, a ListView accepts footers only before an adapter is set, so the
            // adapter is detached, the footer added and the adapter reattached. The selection then
            // moves to the last row so the view stays at the bottom.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                contentList.addFooterView(contentFooter, null, false);
            } else {
                contentList.setAdapter(null);
                contentList.addFooterView(contentFooter, null, false);
                contentList.setAdapter(contentAdapter);
                contentList.setSelection(contentAdapter.getCount() - 1);
            }
        }

        APIManager.getInstance().mainMenu(TAG, endpointAPI,
                new ResponseAPIListener(getActivity(), success), error, paramUrl);
    }

    /**
     * Parses the response's results.list into content objects according to each item's type_item,
     * updates the next-page endpoint and hands the objects to the adapter.
     */
    private void display(JSONObject content, boolean isAppend) {

        try {

            JSONObject results = content.getJSONObject("results");
            JSONArray list = results.getJSONArray("list");

            // The next page is read only when next_page is a JSON object; a JSON null or any other
            // value ends paging.
            if (results.has("next_page") && results.get("next_page") instanceof JSONObject) {
                currentNextPage = EndpointAPI.parseFrom(results.getJSONObject("next_page"));
            } else {

                currentNextPage = null;

            }

            final ArrayList<BaseContent> contents = new ArrayList<>();

            if (list.length() != 0) {

                BaseContent baseContent;

                for (int i = 0; i < list.length(); i++) {
                    baseContent = null;

                    JSONObject item = list.getJSONObject(i);

                    // Types not matched by the branches below leave baseContent null, so those
                    // items are skipped.
                    TypeContent typeContent = TypeContent.getTypeContent(item.getString("type_item"));

                    if (typeContent == TypeContent.list_question_quiz) {
                        baseContent = QuizObj.parse(item);

                    } else if (typeContent == TypeContent.list_question_voting) {
                        baseContent = VotingObj.parse(item);

                    } else if (typeContent == TypeContent.list_menu) {
                        baseContent = MenuObj.parse(item);
                    } else if (typeContent == TypeContent.upload_menu) {
                        baseContent = FileObj.parse(item);

                    } else if (typeContent == TypeContent.video_category) {

                        // video_category and video_streaming both become VideoObj, just as
                        // ad_banner and ad_native_feed below both become AdPartnerObj.
                        baseContent = VideoObj.parse(item);

                    } else if (typeContent == TypeContent.video_streaming) {

                        baseContent = VideoObj.parse(item);

                    } else if (typeContent == TypeContent.deeplink) {

                        baseContent = DeeplinkObj.parse(item);

                    } else if (typeContent == TypeContent.ad) {

                        baseContent = AdObj.parse(item);

                    } else if (typeContent == TypeContent.cardview) {

                        baseContent = CardsObj.parse(item);

                    } else if (typeContent == TypeContent.ad_banner) {

                        baseContent = AdPartnerObj.parse(item);

                    } else if (typeContent == TypeContent.ad_native_feed) {

                        baseContent = AdPartnerObj.parse(item);
                    }

                    if (baseContent != null) {
                        contents.add(baseContent);
                    }
                }
            }

            // When nothing was parsed, the adapter and view visibility stay as they were, whereas
            // search switches to the no-content text.
            if (contents.size() != 0) {
                contentAdapter.addContent(contents, isAppend);
                contentList.setVisibility(View.VISIBLE);
                noContentTx.setVisibility(View.GONE);
            }

        } catch (Exception e) {

            // A parse failure is only logged; currentNextPage may already have been updated, but
            // the adapter is untouched because addContent runs after the loop.
            e.printStackTrace();
        }
    }


}
