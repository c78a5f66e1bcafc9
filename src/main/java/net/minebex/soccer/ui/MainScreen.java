/*
 * Shows a swipe-to-refresh, paged list of mixed content items built from an API response. Once the
 * view exists, a background thread reads the cached landing page, shows it on the UI thread, and
 * then fetches the first page from the network. loadContent sends each request and shows either a
 * progress dialog or a footer while it runs; its listener caches the first page, and
 * displayContent turns the JSON into items and stores the next-page endpoint. Scrolling to the end
 * then requests that endpoint and appends its items, while a swipe or a silent push reloads the
 * first page.
 */
package net.minebex.soccer.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.listener.OnSilentPush;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.ActivityManager;
import net.minebex.soccer.manager.CacheEndpointManager;
import net.minebex.soccer.ui.adapter.BaseContentAdapter;
import net.minebex.soccer.ui.content.AdObj;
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
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainScreen extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, OnSilentPush {
    private static final String TAG = MainScreen.class.getSimpleName();
    /**
     * Holds the displayed items; whether it is empty decides if loadContent shows a progress
     * dialog or a footer row.
     */
    private BaseContentAdapter contentAdapter;
    private LayoutInflater layoutInflater;
    /**
     * Loading row attached under the list while a request runs on a list that already has items.
     */
    private View contentFooter;
    public ListView contentList;
    /**
     * Endpoint taken from the last response's next_page object; null means there are no more
     * pages, which stops scroll paging.
     */
    private EndpointAPI currentNextPage;
    /**
     * Set by loadContent and cleared by both of its listeners, so onScroll cannot start a second
     * page request while one is in flight.
     */
    private boolean isLoading = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View view;

    /**
     * Only inflates the view and wires the adapter and listeners; content loading starts in
     * onViewCreated.
     */
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.home_screen_fragment, container, false);
        this.contentList = (ListView) this.view.findViewById(R.id.home_list_content);
        this.layoutInflater = (LayoutInflater) Application.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentAdapter = new BaseContentAdapter(getActivity());
        try {
            this.contentFooter = this.layoutInflater.inflate(R.layout.content_list_footer, null);
        } catch (Exception e) {
            // If the footer cannot be inflated, the hosting activity is finished, but the view is
            // still returned.
            getActivity().finish();
        }
        this.contentList.setAdapter(this.contentAdapter);
        this.contentList.setOnItemClickListener(this);
        this.contentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!MainScreen.this.isLoading) {
                    // Example: the first visible item is 10, 5 are visible and there are 15 in
                    // total, so 15 >= 15 and the next page is requested.
                    int lastInView = firstVisibleItem + visibleItemCount;
                    if (lastInView >= totalItemCount && MainScreen.this.currentNextPage != null && Util.isAvailableNetwork(MainScreen.this.getActivity())) {
                        // Appends and passes cache false, so only first pages are ever written to
                        // the landing-page cache.
                        MainScreen.this.loadContent(MainScreen.this.currentNextPage, true, false);
                    }
                }
            }
        });
        this.swipeRefreshLayout = (SwipeRefreshLayout) this.view.findViewById(R.id.swipe_container);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        return this.view;
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cache is read off the main thread, and all view work is posted back to the UI
        // thread.
        Application.getInstance().runInBackground(new Runnable() {
            public void run() {
                try {
                    final JSONObject cache = CacheEndpointManager.getInstance().getLandingPage();
                    Log.d(MainScreen.TAG, "cache -- landing page: " + (cache != null ? cache.toString() : " - "));
                    Application.getInstance().runOnUiThread(new Runnable() {
                        public void run() {
                            if (cache != null) {
                                // A cached page fills the adapter first, so the network load that
                                // follows shows the footer instead of a blocking progress dialog.
                                MainScreen.this.displayContent(cache, false);
                            }
                            // The network load runs whether or not a cache existed, and passes
                            // cache true so the fresh response replaces the stored landing page.
                            MainScreen.this.loadContent(null, false, true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // An unreadable cache still leaves the first page to the network.
                    Application.getInstance().runOnUiThread(new Runnable() {
                        public void run() {
                            MainScreen.this.loadContent(null, false, true);
                        }
                    });
                }
            }
        });
        // Registered here and removed in onDestroyView, so silent pushes only reach the fragment
        // while it has a view.
        Application.getInstance().addListener(OnSilentPush.class, this);
    }

    public void onResume() {
        super.onResume();
    }

    public void onDestroyView() {
        super.onDestroyView();
        Application.getInstance().removeListener(OnSilentPush.class, this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Reloads the list and, when hosted by MainActivity, also reloads its menu.
     */
    public void onSilentPush() {
        onRefresh();
        if ((getActivity() instanceof MainActivity)) {
            ((MainActivity) getActivity()).loadHumbergerMenu(true);
        }
    }

    public void onRefresh() {
        Log.d(TAG, "Swipe refresh..");
        // The refresh state is set before loading so loadContent sees isRefreshing and adds no
        // footer; the swipe spinner is the only indicator.
        this.swipeRefreshLayout.setRefreshing(true);
        Application.getInstance().runInBackground(new Runnable() {
            public void run() {
                // The background hop only schedules the reload, which runs on the UI thread one
                // second later.
                Application.getInstance().runOnUiThreadDelay(new Runnable() {
                    public void run() {
                        MainScreen.this.loadContent(null, false, true);
                    }
                }, 1000L);
            }
        });
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        BaseContent item = (BaseContent) this.contentList.getItemAtPosition(i);
        ActivityManager.getInstance().itemClick(getActivity(), item);
    }

    /**
     * A null endpoint means the first page, which is requested with a white_label_id parameter;
     * isAppend adds items after the existing ones, and cache stores the response as the landing
     * page.
     */
    private void loadContent(final EndpointAPI endpoint, final boolean isAppend, final boolean cache) {
        this.isLoading = true;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.d(MainScreen.TAG, response.toString());
                try {
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        if (cache) {
                            // Every call in this class that passes cache true also passes a null
                            // endpoint, so the key used in practice is MAIN_MENU.
                            String endpointKey = APIManager.getInstance().MAIN_MENU;
                            if (endpoint != null) {
                                endpointKey = endpoint.getUrl();
                            }
                            CacheEndpointManager.getInstance().landingPage(endpointKey, response.toString());
                        }
                        // Items are displayed only when the status is "ok"; other statuses leave
                        // the list unchanged, but the finally block still resets the loading
                        // state.
                        MainScreen.this.displayContent(response, isAppend);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether parsing succeeds or throws, so the loading flag, dialog, footer
                    // and refresh spinner are always reset after a response.
                    MainScreen.this.isLoading = false;
                    Application.getInstance().hideProgressDialog(MainScreen.this.getActivity());
                    // Removes the footer only if one is attached, because the first load and a
                    // refresh never add it.
                    if (MainScreen.this.contentList.getFooterViewsCount() != 0) {
                        MainScreen.this.contentList.removeFooterView(MainScreen.this.contentFooter);
                    }
                    MainScreen.this.swipeRefreshLayout.setRefreshing(false);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e(MainScreen.TAG, error.toString());
                Application.getInstance().hideProgressDialog(MainScreen.this.getActivity());
                MainScreen.this.contentList.removeFooterView(MainScreen.this.contentFooter);
                MainScreen.this.swipeRefreshLayout.setRefreshing(false);
                MainScreen.this.isLoading = false;
            }
        };
        Map<String, String> params = Collections.emptyMap();
        if (endpoint == null) {
            ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            builder.put("white_label_id", Application.getInstance().getString(R.string.white_label_id));
            params = builder.build();
        }
        // An empty list gets a progress dialog, a filled list that is not refreshing gets the
        // footer, and a refresh gets neither because the swipe spinner already shows.
        if (this.contentAdapter.isEmpty()) {
            Application.getInstance().showProgressDialog(getActivity(), null);
        } else if (!this.swipeRefreshLayout.isRefreshing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                this.contentList.addFooterView(this.contentFooter, null, false);
            else {
                // Older ListView versions accept footers only before an adapter is set, so the
                // adapter is detached and reattached, and the list then jumps to its last item to
                // bring the footer into view.
                this.contentList.setAdapter(null);
                this.contentList.addFooterView(this.contentFooter, null, false);
                this.contentList.setAdapter(this.contentAdapter);
                this.contentList.setSelection(this.contentAdapter.getCount() - 1);
            }
        }
        APIManager.getInstance().mainMenu(TAG, endpoint, new ResponseAPIListener(getActivity(), listener), errorListener, params);
    }

    /**
     * Reads results.list for items and results.next_page for paging; any exception drops the whole
     * page after printing its stack trace.
     */
    private void displayContent(JSONObject response, boolean isAppend) {
        try {
            JSONObject results = response.getJSONObject("results");
            JSONArray list = results.getJSONArray("list");
            Object obj = results.has("next_page") ? results.get("next_page") : null;
            // Only an object is used; a missing, null or non-object next_page (for example false)
            // sets currentNextPage to null and ends paging.
            if ((obj instanceof JSONObject))
                this.currentNextPage = EndpointAPI.parseFrom(results.getJSONObject("next_page"));
            else {
                this.currentNextPage = null;
            }
            ArrayList<BaseContent> contents = new ArrayList();
            if (list.length() != 0) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject fetchItem = list.getJSONObject(i);
                    // Unknown or unhandled type_item values leave baseContent null, so those
                    // entries are skipped; the two video types share VideoObj, and both partner ad
                    // types share AdPartnerObj.
                    TypeContent typeContent = TypeContent.getTypeContent(fetchItem.getString("type_item"));
                    BaseContent baseContent = null;
                    if (typeContent == TypeContent.list_question_quiz)
                        baseContent = QuizObj.parse(fetchItem);
                    else if (typeContent == TypeContent.list_question_voting)
                        baseContent = VotingObj.parse(fetchItem);
                    else if (typeContent == TypeContent.list_menu)
                        baseContent = MenuObj.parse(fetchItem);
                    else if (typeContent == TypeContent.upload_menu)
                        baseContent = FileObj.parse(fetchItem);
                    else if (typeContent == TypeContent.video_category)
                        baseContent = VideoObj.parse(fetchItem);
                    else if (typeContent == TypeContent.video_streaming)
                        baseContent = VideoObj.parse(fetchItem);
                    else if (typeContent == TypeContent.deeplink)
                        baseContent = DeeplinkObj.parse(fetchItem);
                    else if (typeContent == TypeContent.ad)
                        baseContent = AdObj.parse(fetchItem);
                    else if (typeContent == TypeContent.cardview)
                        baseContent = CardsObj.parse(fetchItem);
                    else if (typeContent == TypeContent.ad_banner)
                        baseContent = AdPartnerObj.parse(fetchItem);
                    else if (typeContent == TypeContent.ad_native_feed)
                        baseContent = AdPartnerObj.parse(fetchItem);
                    if (baseContent != null) {
                        contents.add(baseContent);
                    }
                }
            }

            // A page with no usable items leaves the adapter untouched, though currentNextPage has
            // already been updated above.
            if (contents.size() != 0)
                this.contentAdapter.addContent(contents, isAppend);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
