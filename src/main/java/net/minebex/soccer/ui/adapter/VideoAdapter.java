/*
 * Feeds a ListView with rows for a mixed list of video items and ad items, choosing a view type, a
 * layout and a holder of looked-up child views for each position. getView creates or reuses the
 * row, then one of two display overloads fills it. Video rows get text, a thumbnail and badges,
 * and inside VODFavoriteActivity also a spinner menu whose second entry sends a request and drops
 * the item once the server answers ok. Ad rows load a URL into a WebView that stays hidden until
 * the page finishes without a main-frame error. The list is filled only through addItems, and the
 * template given at construction stays fixed.
 */
package net.minebex.soccer.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.common.collect.ImmutableMap;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.ui.VODFavoriteActivity;
import net.minebex.soccer.ui.content.AdObj;
import net.minebex.soccer.ui.content.BaseContent;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

import org.json.JSONObject;

public class VideoAdapter extends BaseAdapter {

    /**
     * Rows in display order; cleared and refilled by addItems and shrunk by the remove in the
     * spinner callback, each change followed by notifyDataSetChanged.
     */
    private List<BaseContent> contents;

    private LayoutInflater inflater;

    /**
     * Application context, used only to build the inflater; the activity is kept separately
     * because the spinner adapter, the VODFavoriteActivity check, the request listener and browser
     * intents use it.
     */
    private Context context;

    private Activity activity;

    private static final String TAG = VideoAdapter.class.getSimpleName();

    /**
     * The four template values double as view-type ids, so they must stay in the range 0 to 3 that
     * getViewTypeCount allows.
     */
    public static int DEFAULT_TEMPLATE = 0;

    public static int FULL_IMAGE_TEMPLATE = 1;

    public static int SIDE_IMAGE_TEMPLATE = 2;

    public static int AD_TEMPLATE = 3;

    /**
     * Set once in the constructor; decides the layout and the thumbnail size used for every
     * VideoObj row.
     */
    private int currentTemplate = DEFAULT_TEMPLATE;

    public VideoAdapter(Activity activity, int template) {
        this.activity = activity;
        this.currentTemplate = template;
        context = activity.getApplicationContext();
        inflater = LayoutInflater.from(context);
        contents = new ArrayList<>();
    }

    /**
     * Replaces the list when isAppend is false and extends it otherwise; with 10 rows, appending 5
     * gives 15, while a non-append call with 5 leaves 5. Elements are added one by one, so later
     * changes to the passed list do not reach the adapter.
     */
    public void addItems(List<BaseContent> contents, boolean isAppend) {
        if (!isAppend) this.contents.clear();
        this.contents.addAll(contents);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    @Override
    public BaseContent getItem(int position) {
        return contents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, so an id moves to another item when a row before it is
        // removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns (0 to 3); ListView
        // keeps one recycle pool per type, which lets getView reuse a row's holder without
        // checking its kind.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // A VideoObj gets the side or full type only when the adapter's template is one of those;
        // under DEFAULT_TEMPLATE it falls to type 0, like any item that is neither video nor ad.
        // An AdObj always gets AD_TEMPLATE, whatever the template.
        BaseContent content = getItem(position);
        if (content instanceof VideoObj) {
            if (currentTemplate == SIDE_IMAGE_TEMPLATE) {
                return SIDE_IMAGE_TEMPLATE;
            } else if (currentTemplate == FULL_IMAGE_TEMPLATE) {
                return FULL_IMAGE_TEMPLATE;
            }
        } else if (content instanceof AdObj) {
            return AD_TEMPLATE;
        }
        return DEFAULT_TEMPLATE;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        final BaseContent content = getItem(position);
        final ViewHolder holder;
        // A reused row comes from the pool of the same view type, so its tag holds a holder of the
        // matching kind, ad or non-ad.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            if (type == SIDE_IMAGE_TEMPLATE) {
                convertView = inflater.inflate(R.layout.base_video_thumb_side, parent, false);
            } else if (type == FULL_IMAGE_TEMPLATE) {
                convertView = inflater.inflate(R.layout.base_video_thumb_full, parent, false);
            } else if (type == AD_TEMPLATE) {
                convertView = inflater.inflate(R.layout.base_item_ad, parent, false);
            } else {
                // Type 0 uses the full-image layout, so default-template videos look like
                // full-image ones.
                convertView = inflater.inflate(R.layout.base_video_thumb_full, parent, false);
            }

            // The holder looks up views according to the item it is first made for and is kept as
            // the tag, so later reuse skips the lookups.
            holder = new ViewHolder(convertView, content);
            convertView.setTag(holder);
        }

        // Items that are neither VideoObj nor AdObj get a row inflated but never filled.
        if (content instanceof VideoObj) {
            display(holder, (VideoObj) content);
        }
        else if (content instanceof AdObj) {
            display(holder, (AdObj) content);
        }

        return convertView;
    }


    private void display(final ViewHolder holder, final VideoObj videoObj) {
        String videoTitle = videoObj.getTitle();
        // The created time is in seconds; multiplying by 1000L gives milliseconds in long
        // arithmetic, so 1,500,000,000 s becomes 1,500,000,000,000 ms without wrapping at the int
        // limit.
        Date date = new Date(videoObj.getCreatedTimeUtc() * 1000L);
        String updateTime = Util.getFormatTime(date);
        String thumbmail = videoObj.getImageMedium();
        String duration = Util.getDurationFormat(videoObj.getDurationSeconds());

        // The row menu is shown only on the favorites screen; in every other activity the panel is
        // hidden, which also resets recycled rows.
        if (activity instanceof VODFavoriteActivity) {

            // A new spinner adapter and listener are set on every bind, so a recycled row never
            // keeps the menu callbacks of the video it showed before.
            ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, R.id.spinner_text,
                    Application.getInstance().getResources()
                            .getStringArray(R.array.menu_library_video)) {

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v;
                    if (position == 0) {
                        // Hide the first entry, which only serves as the spinner hint
                        TextView tv = new TextView(getContext());
                        // Zero height together with GONE keeps the hint entry from taking any
                        // space in the drop-down list.
                        tv.setHeight(0);
                        tv.setVisibility(View.GONE);
                        v = tv;
                    } else {
                        String name = getItem(position);
                        v = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, parent, false);
                        TextView tvName = (TextView) v.findViewById(R.id.spinner_text);
                        tvName.setText(name);
                    }
                    return v;
                }
            };
            holder.menuSpinner.setAdapter(menuAdapter);

            // Selecting position 0 without animation before the listener is attached resets a
            // recycled spinner to the hidden hint entry; a later report of position 0 does
            // nothing, since only index 1 acts.
            holder.menuSpinner.setSelection(0, false);
            holder.menuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                    Log.d(TAG, "onItemSelected i - " + i);
                    // Only the second entry of the menu array sends the request; the first is the
                    // hint and any others are ignored.
                    if (i == 1) {

                        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d(TAG, response.toString());
                                try {
                                    String status = response.getString("status");
                                    if (status.equalsIgnoreCase("ok")) {
                                        // getJSONObject throws when "results" is missing or not an
                                        // object, so the item is removed only when an ok status
                                        // comes with a results object; such failures are caught
                                        // and printed.
                                        response.getJSONObject("results");
                                        // Removal uses the captured videoObj, so it finds that
                                        // item by equality even if rows have shifted since the
                                        // menu opened; the list then redraws with one row fewer.
                                        contents.remove(videoObj);
                                        notifyDataSetChanged();
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        };

                        Response.ErrorListener errorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, error.toString());
                            }
                        };

                        // The values are read when the entry is chosen, not at bind time, so they
                        // reflect the current stored account; each missing property is sent as an
                        // empty string.
                        String userName = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                                Application.getInstance().getString(R.string.account_username_prop), "");
                        String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                                Application.getInstance().getString(R.string.account_user_id_prop), "");
                        String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                                Application.getInstance().getString(R.string.account_session_id_prop), "");

                        // Guava's ImmutableMap builder rejects null values, so a null getContentId
                        // throws NullPointerException here before any request is sent.
                        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                                .put("username", userName)
                                .put("user_id", userId)
                                .put("session_id", sessionId)
                                .put("video_id", String.valueOf(videoObj.getId()))
                                .put("content_source_id", String.valueOf(videoObj.getContentSourceId()))
                                .put("content_id", videoObj.getContentId());

                        Map<String, String> paramBody = builder.build();
                        APIManager.getInstance().videoCommentUnlikeSubmit(TAG, new ResponseAPIListener(activity, responseListener), errorListener, paramBody);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Log.d(TAG, "onNothingSelected");
                }
            });
            // Taps anywhere on the panel are forwarded to the spinner, so the whole panel opens
            // the menu.
            holder.menuPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "menu panel -- onClick");
                    holder.menuSpinner.performClick();
                }
            });
            holder.menuPanel.setVisibility(View.VISIBLE);
        } else {
            holder.menuPanel.setVisibility(View.GONE);
        }

        holder.titleTx.setText(videoTitle);
        holder.updateDateTx.setText(updateTime);
        holder.durationTx.setText(duration);
        holder.viewsCountTx.setText(videoObj.getTotalView() + " views");

        // The side layout uses the small image; the other templates keep the medium one read
        // above.
        if (currentTemplate == SIDE_IMAGE_TEMPLATE) {
            thumbmail = videoObj.getImageSmall();
        }
        // The row's earlier load is cleared and the placeholder set first, so a recycled row does
        // not show the previous thumbnail while loading, when there is no URL, or when that load
        // ends late.
        Glide.clear(holder.thumbnail);
        holder.thumbnail.setImageResource(R.drawable.placeholder900);
        // Only values starting with "http", which includes https, are loaded; null or anything
        // else leaves the placeholder.
        if (thumbmail != null && thumbmail.startsWith("http")) {
            Glide.with(holder.thumbnail.getContext())
                    .load(thumbmail)
                    .asBitmap()
                    .error(R.drawable.placeholder900)
                    .placeholder(R.drawable.placeholder900)
                    .into(holder.thumbnail);
        }

        // Both branches set the visibility, since a recycled row may still show the badge of its
        // previous video.
        if (videoObj.isPromo()) {
            holder.promoTx.setVisibility(View.VISIBLE);
        } else {
            holder.promoTx.setVisibility(View.GONE);
        }

        // A null video type counts as not live; "live", compared without case, hides the duration
        // and the total panel instead.
        if (videoObj.getVideoType() != null && videoObj.getVideoType().equalsIgnoreCase("live")) {
            holder.liveTx.setVisibility(View.VISIBLE);
            holder.durationTx.setVisibility(View.GONE);
            holder.totalPanel.setVisibility(View.GONE);
        } else {
            holder.liveTx.setVisibility(View.GONE);
            holder.durationTx.setVisibility(View.VISIBLE);
            holder.totalPanel.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Holds the child views of one row; only the fields for its kind are looked up and the others
     * stay null, so ad holders must reach only the ad display and non-ad holders only the video
     * display.
     */
    private class ViewHolder {

        TextView titleTx, durationTx, descTx, updateDateTx, viewsCountTx, promoTx, menuTx, liveTx;

        ImageView thumbnail;

        ProgressBar adProgressBar;

        WebView adWebview;

        View totalPanel;

        Spinner menuSpinner;

        View menuPanel;

        public ViewHolder(View convertView, BaseContent content) {
            // Ad rows get a JavaScript-enabled WebView without scroll bars and with an app cache
            // of 1024 * 1024 * 2 = 2,097,152 bytes kept in the activity's cache directory.
            if (content instanceof AdObj) {
                adWebview = (WebView) convertView.findViewById(R.id.ad_webview);
                adWebview.getSettings().setJavaScriptEnabled(true);
                adWebview.setVerticalScrollBarEnabled(false);
                adWebview.setHorizontalScrollBarEnabled(false);
                adWebview.getSettings().setAppCacheMaxSize(1024 * 1024 * 2);
                adWebview.getSettings().setAppCachePath(activity.getCacheDir().getAbsolutePath());
                adWebview.getSettings().setAllowFileAccess(true);
                adWebview.getSettings().setAppCacheEnabled(true);
                adWebview.getSettings().setJavaScriptEnabled(true);
                adWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                adProgressBar = (ProgressBar) convertView.findViewById(R.id.ad_loading_bar);
            } else {
                titleTx = (TextView) convertView.findViewById(R.id.title_tx);
                updateDateTx = (TextView) convertView.findViewById(R.id.update_tx);
                descTx = (TextView) convertView.findViewById(R.id.desc_tx);
                durationTx = (TextView) convertView.findViewById(R.id.duration_tx);
                thumbnail = (ImageView) convertView.findViewById(R.id.photo_iv);
                liveTx = (TextView) convertView.findViewById(R.id.live_now_tx);
                promoTx = (TextView) convertView.findViewById(R.id.promo_tx);
                viewsCountTx = (TextView) convertView.findViewById(R.id.views_total_tx);
                totalPanel = convertView.findViewById(R.id.total_panel);

                menuPanel = convertView.findViewById(R.id.panel_menu_item);
                menuTx = (TextView) convertView.findViewById(R.id.menu_item_iv);
                menuSpinner = (Spinner) convertView.findViewById(R.id.menu_item_spinner);
            }
        }
    }

    /**
     * Each bind installs a fresh WebViewClient, so its error state starts at HTTP_OK and the
     * previous ad's callbacks on this row are replaced; the WebView stays hidden until
     * onPageFinished sees no recorded error.
     */
    private void display(final ViewHolder holder, final AdObj adObj) {
        final String originalUrl = adObj.getNextUrl();
        holder.adWebview.setVisibility(View.GONE);
        holder.adWebview.setWebViewClient(new WebViewClient() {

            // HTTP_OK (200) serves only as the no-error mark; handleError overwrites it with the
            // code a WebView error callback reports.
            private int errorCode = HttpURLConnection.HTTP_OK;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading -- " + url);
                // While the page is still loading, hasLoad is false, so redirects stay inside the
                // WebView; once loaded, navigation to any URL other than the ad URL (compared
                // without case) goes to an external app, and returning true keeps the ad page in
                // place.
                if (!url.equalsIgnoreCase(originalUrl) && adObj.hasLoad) {
                    try {
                        // ACTION_VIEW with NEW_TASK hands the link to whichever app handles it; a
                        // failure such as no matching app is caught and only printed.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(browserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }

            // This variant exists from API 23 on, where WebResourceRequest and WebResourceError
            // are available.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.d(TAG, "onReceivedError url -- " + request.getUrl());
                // Failed images or scripts of the page are reported here too; only a main-frame
                // error hides the ad.
                if (request.isForMainFrame()) handleError(error.getErrorCode());
            }

            // The older callback is handled without any frame check.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError errorCode -- " + errorCode);
                handleError(errorCode);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                holder.adProgressBar.setVisibility(View.VISIBLE);
                // Cleared at each start so redirects during a new load are not sent out of the
                // WebView.
                adObj.hasLoad = false;
                Log.d(TAG, "onPageStarted -- " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once an error is recorded, this client never shows the WebView again, even for
                // later pages; only a new bind starts from HTTP_OK again.
                if (errorCode == HttpURLConnection.HTTP_OK) {
                    holder.adProgressBar.setVisibility(View.GONE);
                    holder.adWebview.setVisibility(View.VISIBLE);
                }
                // Set whether or not an error was recorded, so from here on navigation to another
                // URL leaves the WebView.
                adObj.hasLoad = true;

                Log.d(TAG, "onPageFinished -- " + url);
            }

            // Records the code, hides the progress bar and the WebView, and clears hasLoad.
            private void handleError(int errorCode) {
                this.errorCode = errorCode;
                holder.adProgressBar.setVisibility(View.GONE);
                holder.adWebview.setVisibility(View.GONE);
                adObj.hasLoad = false;
            }
        });
        // Loading starts only after the client is set, so the first onPageStarted already reaches
        // it.
        holder.adWebview.loadUrl(originalUrl);
    }
}
