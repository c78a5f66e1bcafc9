/*
 * Loads a tab layout from an endpoint passed in the intent, builds ViewPager tabs from it, and
 * offers a search action only on video-list tabs. createIntent stores the endpoint, onCreate wires
 * the views and calls loadContent, and the response is parsed into tabs that the adapter adds
 * before the default tab is selected. Request failures show an ErrorView whose retry calls
 * loadContent again. The page listener, search expand and collapse handlers, clear button and
 * submit listener all share currentPosition, currentSearch and shownSearch to route queries to the
 * selected tab and to block repeat submissions.
 */
package net.minebex.soccer.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.List;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.ui.adapter.MultiTabAdapter;
import net.minebex.soccer.ui.content.MultiTabObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;

import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

public class MultiTabActivity extends ManagedActivity {
    private final String TAG = MultiTabActivity.class.getSimpleName();
    /**
     * Key under which createIntent stores the endpoint and loadContent reads it back.
     */
    private static final String ENDPOINT_EXTRA = "endpoint";
    private InputMethodManager inputMethodManager;
    private MultiTabAdapter adapter;
    private MultiTabObj multiTabObj;
    private ErrorView errorView;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private SearchView searchView;
    private MenuItem searchMenuItem;
    private EditText editSearch;
    /**
     * Updated by onPageSelected; submit and collapse use it to find the fragment for the selected
     * tab.
     */
    private int currentPosition = 0;
    /**
     * Last accepted query, written back into the search box when the action expands and cleared
     * only by the clear button.
     */
    private String currentSearch = "";
    /**
     * The query whose results the selected tab shows. A collapse (which reloads the tab) or a tab
     * change empties it, so the same query can be submitted again.
     */
    private String shownSearch = "";

    /**
     * The endpoint travels as a serializable extra; if it is missing, loadContent finishes the
     * activity.
     */
    public static Intent createIntent(Context context, EndpointAPI endpointAPI) {
        Intent intent = new Intent(context, MultiTabActivity.class);
        intent.putExtra(ENDPOINT_EXTRA, endpointAPI);
        return intent;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.multi_tab);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.errorView = (ErrorView) findViewById(R.id.error_view);
        this.viewPager = (ViewPager) findViewById(R.id.tabs_viewpager);
        this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The adapter starts empty, and tabs are added only when the load response arrives.
        this.adapter = new MultiTabAdapter(this, getSupportFragmentManager());
        this.viewPager.setAdapter(this.adapter);

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Resetting shownSearch lets the query already in the box be submitted again against
            // the new tab.
            public void onPageSelected(int position) {
                currentPosition = position;
                shownSearch = "";
                Log.d(TAG, "onPageSelected - " + position);
                MultiTabObj.TabObj tabObj = MultiTabActivity.this.adapter.getTabObj(position);
                if(tabObj != null){
                    Log.d(TAG,"onPageSelected category_id - " + tabObj.getCategoryId() + " type_item - " + tabObj.getTypeItem().toString());
                    // Search visibility follows the type of the newly selected tab.
                    MultiTabActivity.this.visibleHideSearch(tabObj);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        this.tabLayout = (TabLayout) findViewById(R.id.tabs_sliding);
        this.tabLayout.setupWithViewPager(this.viewPager);
        // Retry repeats the whole load, including the progress dialog and the request.
        this.errorView.setOnRetryListener(new RetryListener() {
            public void onRetry() {
                MultiTabActivity.this.loadContent();
            }
        });
        this.toolbar.setTitle("");
        this.toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MultiTabActivity.this.onBackPressed();
            }
        });
        this.setSupportActionBar(this.toolbar);
        this.loadContent();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets up the search action: the text field's hint colour, searchable info, the query
     * listener, expand and collapse handling, and a custom clear button.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_video, menu);
        this.searchMenuItem = menu.findItem(R.id.action_search);
        this.searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        this.editSearch = (EditText)searchView.findViewById(R.id.search_src_text);
        this.editSearch.setHintTextColor(getResources().getColor(R.color.white));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        this.searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        this.searchView.setOnQueryTextListener(this.OnQuerySearchView);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            // Puts the last query back into the text field so reopening search shows it.
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d(TAG,"search expand -- " + currentSearch);
                if (!TextUtils.isEmpty(currentSearch)) {
                    MultiTabActivity.this.editSearch.setText(currentSearch);
                }
                return true;
            }

            // Collapsing reloads a video-list tab through onRefresh, and clearing shownSearch
            // allows the same query to be submitted again.
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Log.d(TAG,"search collapse");
                MultiTabFragment multiTabFragment = MultiTabActivity.this.adapter.getTabFragment(currentPosition);
                if (multiTabFragment != null && multiTabFragment.getTabObj().getTypeItem() == TypeContent.list_video) {
                    multiTabFragment.onRefresh();
                }
                shownSearch = "";
                return true;
            }
        });
        View clearBtn = this.searchView.findViewById(R.id.search_close_btn);
        // Replaces the close button's default handling: it clears the text and both query fields
        // but starts no reload.
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "search clear");
                MultiTabActivity.this.editSearch.setText("");
                currentSearch = "";
                shownSearch = "";
            }
        });
        return true;
    }

    /**
     * Both callbacks return true, which tells SearchView the event is handled, so its default
     * search handling does not run.
     */
    private SearchView.OnQueryTextListener OnQuerySearchView = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newText) {
            try {
                // Empty queries and a repeat of the query the tab shows (ignoring case) are ignored.
                if (!TextUtils.isEmpty(newText) && !shownSearch.equalsIgnoreCase(newText)) {
                    Log.d(TAG,"search submit - " + newText + " currentPosition - " + currentPosition);
                    // Example: shownSearch is "Goal", so submitting "goal" is ignored; after a tab
                    // change shownSearch is empty and "goal" is accepted.
                    currentSearch = newText;
                    shownSearch = newText;
                    // The query is recorded even when the selected fragment is missing or not a
                    // video list; in that case nothing is searched.
                    MultiTabFragment multiTabFragment = adapter.getTabFragment(currentPosition);
                    if(multiTabFragment != null && multiTabFragment.getTabObj().getTypeItem() == TypeContent.list_video){
                        multiTabFragment.search(currentSearch);
                    }
                    // Hides the keyboard only after an accepted submission.
                    MultiTabActivity.this.inputMethodManager.hideSoftInputFromWindow(editSearch.getWindowToken(),0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return true;
        }
    };

    /**
     * The search action is shown for list_video tabs and hidden for every other type; it needs
     * searchMenuItem from onCreateOptionsMenu.
     */
    private void visibleHideSearch(MultiTabObj.TabObj tabObj){
        if(tabObj.getTypeItem() == TypeContent.list_video){
            searchMenuItem.setVisible(true);
        } else {
            searchMenuItem.setVisible(false);
        }
    }


    /**
     * Finishes the activity when no endpoint was passed; otherwise shows a progress dialog and
     * requests the tab layout.
     */
    private void loadContent() {
        EndpointAPI endpointAPI = (EndpointAPI) this.getIntent().getSerializableExtra(ENDPOINT_EXTRA);
        if (endpointAPI == null) {
            this.finish();
            return;
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.d(MultiTabActivity.this.TAG, response.toString());
                // Hidden both here and in the finally block, so the dialog closes even if parsing
                // throws.
                Application.getInstance().hideProgressDialog(MultiTabActivity.this);
                MultiTabActivity.this.errorView.setVisibility(View.GONE);
                try {
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        JSONObject results = response.getJSONObject("results");
                        MultiTabActivity.this.multiTabObj = MultiTabObj.parse(results);
                        List<MultiTabObj.TabObj> listTab = MultiTabActivity.this.multiTabObj.getListTab();
                        // The tab number is one-based: 3 selects page index 2.
                        int defaultTabDisplay = MultiTabActivity.this.multiTabObj.getTabNumber();
                        for (MultiTabObj.TabObj tabObj : listTab) {
                            MultiTabActivity.this.adapter.addTab(tabObj.getTitle(), tabObj);
                        }

                        try{
                            // Selecting page 0 while it is already current raises no page-selected
                            // event, so the first tab's search visibility is set directly.
                            if(defaultTabDisplay == 1){
                                MultiTabObj.TabObj tabObj = listTab.get(0);
                                MultiTabActivity.this.visibleHideSearch(tabObj);
                            }
                            MultiTabActivity.this.viewPager.setCurrentItem(defaultTabDisplay-1);
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    } else if (status.equalsIgnoreCase("error")) {
                        // Shows the server message, or the default alert text when none is given,
                        // in a dialog whose button dismisses it and closes the activity.
                        JSONObject error = response.getJSONObject("error");
                        String messageAlert = error.has("message") ? error.getString("message") : Application.getInstance().getString(R.string.default_alert);
                        DialogView.SingleButtonCallback singleButtonCallback = new DialogView.SingleButtonCallback() {
                            public void onClick(@NonNull DialogView dialog) {
                                try {
                                    dialog.dismiss();
                                    MultiTabActivity.this.finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        DialogMessage dialogMessage = new DialogMessage(1, Application.getInstance().getString(R.string.dialog_title_alert), messageAlert);
                        Application.getInstance().showSingleButtonDialog(MultiTabActivity.this, dialogMessage, Application.getInstance().getString(R.string.dialog_ok_btn), singleButtonCallback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Application.getInstance().hideProgressDialog(MultiTabActivity.this);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            // Timeouts and connection or network failures map to localized strings; other errors
            // use their message, and the text falls back to "Unknown Error!" when that is null.
            public void onErrorResponse(VolleyError error) {
                Log.e(MultiTabActivity.this.TAG, error.toString());
                Application.getInstance().hideProgressDialog(MultiTabActivity.this);
                String printError = "Unknown Error!";
                if ((error instanceof TimeoutError)) {
                    printError = Application.getInstance().getString(R.string.error_timeout);
                } else if (((error instanceof NoConnectionError)) || ((error instanceof NetworkError))) {
                    printError = Application.getInstance().getString(R.string.no_internet_connection);
                } else if (error.getMessage() != null) {
                    printError = error.getMessage();
                }
                MultiTabActivity.this.errorView.setErrorSubtitle(printError);
                // The error view stays visible until a later successful response hides it.
                MultiTabActivity.this.errorView.setVisibility(View.VISIBLE);
            }
        };
        // Shown before the request and hidden by whichever listener runs.
        Application.getInstance().showProgressDialog(this, null);
        APIManager.getInstance().videoList(this.TAG, endpointAPI.getUrl(), new ResponseAPIListener(this, listener), errorListener);
    }
}
