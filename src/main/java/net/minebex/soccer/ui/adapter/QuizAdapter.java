/*
 * Lists quiz entries and ad entries in one ListView using two row layouts. getItemViewType tells
 * the list which layout a position needs, so recycled rows only return to items of the same kind.
 * Quiz rows get text, a live badge and a Glide image. Ad rows load a URL into a WebView whose
 * client keeps the WebView hidden until a page finishes without error. Once a page has finished,
 * taps to other addresses go to an external app. Load state lives on the AdObj itself (hasLoad,
 * nextUrl), so it survives row recycling.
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

import net.minebex.soccer.R;
import net.minebex.soccer.ui.content.AdObj;
import net.minebex.soccer.ui.content.BaseContent;
import net.minebex.soccer.ui.content.QuizObj;
import net.minebex.soccer.util.Log;

public class QuizAdapter extends BaseAdapter {
    private static final String TAG = QuizAdapter.class.getSimpleName();
    /**
     * These must stay within 0 to getViewTypeCount() - 1, as ListView uses them to index its
     * recycle pools.
     */
    private final int TYPE_DEFAULT = 0;
    private final int TYPE_AD = 1;

    private Activity activity;
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<BaseContent> contents;

    public QuizAdapter(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.inflater = LayoutInflater.from(this.context);
        this.contents = new ArrayList<BaseContent>();
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    @Override
    public BaseContent getItem(int i) {
        return contents.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        BaseContent baseContent = getItem(position);
        return (baseContent instanceof AdObj)?TYPE_AD:TYPE_DEFAULT;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int type = getItemViewType(i);

        BaseContent obj = getItem(i);

        ViewHolder viewHolder = null;
        // Because there are two view types, a recycled view always comes from the same kind of
        // item, so its holder has the matching set of fields filled.
        if (view != null) {
            viewHolder = (ViewHolder) view.getTag();
        } else {
            if(type==TYPE_AD){
                view = inflater.inflate(R.layout.base_item_ad, viewGroup, false);
            } else {
                view = inflater.inflate(R.layout.base_item_default, viewGroup, false);
            }

            // The holder fills only the fields for the item's own kind. The other kind's fields
            // stay null, so a holder must not be used for the other layout.
            viewHolder = new ViewHolder(view, obj);
            view.setTag(viewHolder);
        }

        // An item that is neither QuizObj nor AdObj gets the default layout but nothing is written
        // into it.
        if (obj instanceof QuizObj) {
            QuizObj quizObj = (QuizObj) getItem(i);
            display(viewHolder, quizObj);
        } else if (obj instanceof AdObj){
            AdObj adObj = (AdObj) obj;
            display(viewHolder, adObj);
        }

        return view;
    }

    private class ViewHolder {
        TextView title;
        TextView description;
        ImageView photo;
        View panelLikes;
        TextView schedule;
        TextView liveNow;
        WebView adWebview;
        ProgressBar adProgressBar;

        public ViewHolder(View view, BaseContent baseContent) {
            if (baseContent instanceof AdObj ) {
                adWebview = (WebView) view.findViewById(R.id.ad_webview);
                adWebview.getSettings().setJavaScriptEnabled(true);
                adWebview.setVerticalScrollBarEnabled(false);
                adWebview.setHorizontalScrollBarEnabled(false);
                // App cache capped at 1024 * 1024 = 1,048,576 bytes, stored under the activity's
                // cache directory.
                adWebview.getSettings().setAppCacheMaxSize(1024 * 1024);
                adWebview.getSettings().setAppCachePath(activity.getCacheDir().getAbsolutePath());
                adWebview.getSettings().setAllowFileAccess(true);
                adWebview.getSettings().setAppCacheEnabled(true);
                adWebview.getSettings().setJavaScriptEnabled(true);
                adWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

                adProgressBar = (ProgressBar) view.findViewById(R.id.ad_loading_bar);
            } else {
                title = (TextView) view.findViewById(R.id.title_tx);
                description = (TextView) view.findViewById(R.id.desc_tx);
                photo = (ImageView) view.findViewById(R.id.photo_iv);

                panelLikes = view.findViewById(R.id.panel_likes);

                schedule = (TextView) view.findViewById(R.id.update_tx);
                liveNow = (TextView) view.findViewById(R.id.live_now_tx);
            }

        }
    }

    private void display(final ViewHolder holder, QuizObj obj) {
        holder.title.setText(obj.getTitle());
        holder.description.setText(obj.getDescription());

        holder.schedule.setText(obj.getSchedule());
        // Both cases set the visibility because a recycled row may still show the badge from an
        // earlier live entry.
        if (obj.isLiveNow()) {
            holder.liveNow.setText(context.getString(R.string.live_text));
            holder.liveNow.setVisibility(View.VISIBLE);
        } else {
            holder.liveNow.setVisibility(View.GONE);
        }

        // main image
        Glide.with(context).load(obj.getImageBigUrl()).asBitmap()
                .error(R.drawable.placeholder200)
                .placeholder(R.drawable.placeholder200)
                .into(holder.photo);
    }

    private void display(final ViewHolder holder, final AdObj obj) {
        // The address loaded on this bind. Since onPageFinished stores the final URL back with
        // setNextUrl, a rebind reloads the last page that finished rather than the first one.
        final String originalUrl = obj.getNextUrl();
        // Stays hidden until onPageFinished sees no recorded error, so a blank or failed page
        // never appears in the list.
        holder.adWebview.setVisibility(View.GONE);
        holder.adWebview.setWebViewClient(new WebViewClient() {
            // Starts at HTTP_OK (200) and is replaced by any reported error code. A new client is
            // created on every bind, so the error state resets with each display call.
            private int errorCode = HttpURLConnection.HTTP_OK;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String nextUrl) {
                Log.d(TAG, "shouldOverrideUrlLoading -- " + nextUrl);
                // Before the first page finishes (hasLoad false), redirects stay inside the
                // WebView. For example, if originalUrl is a and the page finishes at b, a later
                // tap to c differs from a with hasLoad true. It is then sent to an external app,
                // and returning true cancels the WebView's own load.
                if (!nextUrl.equalsIgnoreCase(originalUrl) && obj.hasLoad) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(nextUrl));
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(browserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                } else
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
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError errorCode -- " + errorCode);

                // Every error reported through this form is handled, with no main-frame check.
                handleError(errorCode);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                holder.adProgressBar.setVisibility(View.VISIBLE);
                // Cleared at each page start, so redirects in the middle of a load are not sent to
                // the external browser.
                obj.hasLoad = false;
                Log.d(TAG, "onPageStarted -- " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // After an error, later finishes in this client keep the WebView hidden, because
                // nothing resets errorCode back to HTTP_OK.
                if (this.errorCode == HttpURLConnection.HTTP_OK) {
                    holder.adProgressBar.setVisibility(View.GONE);
                    holder.adWebview.setVisibility(View.VISIBLE);
                }

                // Saves the finished URL on the shared AdObj. This becomes the new originalUrl at
                // the next bind, and hasLoad now lets navigations leave the WebView.
                obj.setNextUrl(url);
                obj.hasLoad = true;
                Log.d(TAG, "onPageFinished -- " + url);
            }


            private void handleError(int errorCode) {
                this.errorCode = errorCode;
                holder.adProgressBar.setVisibility(View.GONE);
                holder.adWebview.setVisibility(View.GONE);
                obj.hasLoad = false;
            }
        });
        // Every bind reloads the ad, including when a recycled row shows the same AdObj again.
        holder.adWebview.loadUrl(originalUrl);
    }

    public void addContent(ArrayList<BaseContent> contents, boolean isAppend) {
        // With isAppend false the new items replace the whole list. Otherwise they go after the
        // existing ones, and the list always redraws.
        if (!isAppend) this.contents.clear();

        this.contents.addAll(contents);
        notifyDataSetChanged();
    }
}
