/*
 * Feeds a ListView with rows for a list mixing voting items and ads, using two view types with
 * their own layouts and a holder whose looked-up views depend on the item kind. getView creates or
 * reuses a row and passes it to one of two display overloads. Voting rows get a title, live badge,
 * schedule, description and a Glide image; ad rows load the ad's URL into a WebView that appears
 * only after the page finishes without an error. addContent replaces or extends the list, and each
 * finished ad page's URL is written back into its AdObj.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.ui.content.AdObj;
import net.minebex.soccer.ui.content.BaseContent;
import net.minebex.soccer.ui.content.VotingObj;
import net.minebex.soccer.util.Log;

public class VotingAdapter extends BaseAdapter {

    private ArrayList<BaseContent> contents;

    private LayoutInflater inflater;

    private Activity activity;

    private Context context;

    private static final String TAG = VotingAdapter.class.getSimpleName();

    /**
     * View-type ids; they must stay within 0 to getViewTypeCount() - 1, that is 0 and 1.
     */
    private final int TYPE_DEFAULT = 0, TYPE_AD = 1;

    public VotingAdapter(Activity act) {
        activity = act;
        // Application context for the inflater and string lookups; the activity is kept for the
        // cache path and for starting browser intents.
        context = Application.getInstance().getApplicationContext();
        inflater = LayoutInflater.from(context);
        contents = new ArrayList<>();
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
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps one recycle pool per type, so a reused row always carries a holder of the
        // kind it was made for.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        BaseContent content = getItem(position);
        if (content instanceof AdObj) {
            return TYPE_AD;
        } else {
            return TYPE_DEFAULT;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        final BaseContent content = getItem(position);
        final ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            // Every non-ad item uses the default layout.
            if (type == TYPE_AD) {
                convertView = inflater.inflate(R.layout.base_item_ad, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.base_item_default, parent, false);
            }

            holder = new ViewHolder(convertView, content);
            convertView.setTag(holder);
        }

        // Non-ad items that are not VotingObj get the default row but no content.
        if (content instanceof VotingObj) {
            VotingObj votingObj = (VotingObj) content;
            display(holder, votingObj);
        } else if (content instanceof AdObj) {
            AdObj adObj = (AdObj) content;
            display(holder, adObj);
        }

        return convertView;
    }

    private class ViewHolder {

        TextView title, desc, liveNow, schedule;

        ImageView photo, videoPlayIcon;

        ProgressBar adProgressBar;

        WebView adWebview;

        View panelLikes;

        public ViewHolder(View convertView, BaseContent content) {
            if (content instanceof AdObj) {
                adWebview = (WebView) convertView.findViewById(R.id.ad_webview);
                adWebview.getSettings().setJavaScriptEnabled(true);
                adWebview.setVerticalScrollBarEnabled(false);
                adWebview.setHorizontalScrollBarEnabled(false);
                // App cache of 1024 * 1024 = 1,048,576 bytes, half the size VideoAdapter gives its
                // ad rows.
                adWebview.getSettings().setAppCacheMaxSize(1024 * 1024);
                adWebview.getSettings().setAppCachePath(activity.getCacheDir().getAbsolutePath());
                adWebview.getSettings().setAllowFileAccess(true);
                adWebview.getSettings().setAppCacheEnabled(true);
                adWebview.getSettings().setJavaScriptEnabled(true);
                adWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                adProgressBar = (ProgressBar) convertView.findViewById(R.id.ad_loading_bar);
            } else {
                title = (TextView) convertView.findViewById(R.id.title_tx);
                desc = (TextView) convertView.findViewById(R.id.desc_tx);
                photo = (ImageView) convertView.findViewById(R.id.photo_iv);
                panelLikes = convertView.findViewById(R.id.panel_likes);
                schedule = (TextView) convertView.findViewById(R.id.update_tx);
                liveNow = (TextView) convertView.findViewById(R.id.live_now_tx);
                videoPlayIcon = (ImageView) convertView.findViewById(R.id.video_play_iv);
            }
        }
    }

    private void display(final ViewHolder holder, final VotingObj votingObj) {

        holder.title.setText(votingObj.getTitle());

        // The play icon is hidden for every voting row.
        holder.videoPlayIcon.setVisibility(View.GONE);

        // Each optional element sets visibility in both branches, so a recycled row does not keep
        // the previous item's badge, schedule or description.
        if (votingObj.isLiveNow()) {
            holder.liveNow.setText(context.getString(R.string.live_text));
            holder.liveNow.setVisibility(View.VISIBLE);
        } else {
            holder.liveNow.setVisibility(View.GONE);
        }

        // Only null hides the schedule; an empty string leaves an empty view visible, while the
        // description below hides on empty too.
        if (votingObj.getSchedule() != null) {
            holder.schedule.setText(votingObj.getSchedule());
            holder.schedule.setVisibility(View.VISIBLE);
        } else {
            holder.schedule.setVisibility(View.GONE);
        }

        if (votingObj.getDescription() != null && !votingObj.getDescription().isEmpty()) {
            holder.desc.setText(votingObj.getDescription());
            holder.desc.setVisibility(View.VISIBLE);
        } else {
            holder.desc.setVisibility(View.GONE);
        }

        // Both placeholder and error image are placeholder200, so a row shows it while loading and
        // when the load fails.
        Glide.with(holder.photo.getContext())
                .load(votingObj.getImageBigUrl())
                .asBitmap()
                .error(R.drawable.placeholder200)
                .placeholder(R.drawable.placeholder200)
                .into(holder.photo);
    }

    private void display(final ViewHolder holder, final AdObj adObj) {
        // Captured at bind; link checks compare against this value even after onPageFinished
        // stores a newer URL in the AdObj.
        final String originalUrl = adObj.getNextUrl();
        holder.adWebview.setVisibility(View.GONE);
        holder.adWebview.setWebViewClient(new WebViewClient() {

            private int errorCode = HttpURLConnection.HTTP_OK;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading -- " + url);

                // Redirects during a load stay in the WebView; after the page has finished,
                // navigation to another URL goes to an external app.
                if (!url.equalsIgnoreCase(originalUrl) && adObj.hasLoad) {
                    try {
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

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.d(TAG, "onReceivedError url -- " + request.getUrl());
                // Failed images or scripts of the page are reported here too; only a main-frame
                // error hides the ad.
                if (request.isForMainFrame()) handleError(error.getErrorCode());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError errorCode -- " + errorCode);
                handleError(errorCode);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                holder.adProgressBar.setVisibility(View.VISIBLE);
                adObj.hasLoad = false;
                Log.d(TAG, "onPageStarted -- " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // HTTP_OK here means no error was recorded; after any error this client keeps the
                // WebView hidden.
                if (errorCode == HttpURLConnection.HTTP_OK) {
                    holder.adProgressBar.setVisibility(View.GONE);
                    holder.adWebview.setVisibility(View.VISIBLE);
                }
                // Storing the URL the page ended on makes the next bind of this item load that URL
                // directly and compare links against it; if the ad URL redirects to a second page,
                // a rebind starts from the second page.
                adObj.setNextUrl(url);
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
        holder.adWebview.loadUrl(originalUrl);
    }

    /**
     * Replaces the list when append is false and extends it otherwise, then notifies the list so
     * it redraws.
     */
    public void addContent(ArrayList<BaseContent> votingList, boolean append) {
        if (!append) this.contents.clear();
        contents.addAll(votingList);
        notifyDataSetChanged();
    }
}
