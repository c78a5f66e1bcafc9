/*
 * Binds a mixed list of content items to list rows, choosing a layout from each item's class and
 * template mode, and builds rows of its own for web ads, partner ads from two ad SDKs and
 * horizontal card strips. The list view calls getItemViewType and getView; getView inflates or
 * reuses a row with its ViewHolder, then passes it to the display overload for the item's class.
 * Ad and card rows are built once per position and kept in two position-keyed maps, which
 * addContent and clear reset together with the item list. Partner ads load asynchronously: their
 * callbacks fill or hide the cached row, some call notifyDataSetChanged to rebind, and a failed
 * primary partner falls back once to a secondary at the same position.
 */
package net.minebex.soccer.ui.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiNative;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minebex.soccer.R;
import net.minebex.soccer.manager.ActivityManager;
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
import net.minebex.soccer.ui.helper.DataType;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

/**
 * Extends BaseAdapter, so the owning list view drives it through getCount, getItemViewType and
 * getView. The Activity is held for launching screens, reading window metrics, getting resources
 * and constructing ad SDK objects, while the application context serves inflation, image loading
 * and string lookups.
 */
public class BaseContentAdapter extends BaseAdapter {

    private static final String TAG = BaseContentAdapter.class.getSimpleName();

    /**
     * Row view types. The list keeps one recycle pool per type and hands getView only a view made
     * for the same type, so every value here must stay within 0 to getViewTypeCount() - 1, which
     * is 0 to 7.
     */
    private final int TYPE_DEFAULT = 0;
    private final int TYPE_VIDEO_FULL = 1;
    private final int TYPE_VIDEO_SIDE = 2;
    private final int TYPE_VIDEO_CENTER = 3;
    private final int TYPE_THUMBNAIL_FULL = 4;
    private final int TYPE_AD = 5;
    private final int TYPE_VIDEO_THUMB_TEXT = 6;
    private final int TYPE_CARD = 7;

    /**
     * Built from the application context in the constructor and used for every row and card this
     * adapter inflates.
     */
    private LayoutInflater inflater;
    private Activity activity;
    private Context context;
    /**
     * Items in list order; the position given to getView indexes this list and is also the key
     * into both view maps.
     */
    private ArrayList<BaseContent> contents;
    /**
     * Card strip rows by list position, built by addCardList on the first getView for that
     * position and returned unchanged afterwards.
     */
    private Map<Integer, View> cardsContents;
    /**
     * Ad rows by list position. The partner methods overwrite the entry for their position, so the
     * row shown is whichever was cached last when getView reads the map.
     */
    private Map<Integer, View> adsContents;

    /**
     * Read by display(VideoObj) while a row is being bound.
     */
    private boolean isLiveBroadcast = false;

    /**
     * The activity must be non-null: its application context backs the inflater, and all three
     * collections start empty.
     */
    public BaseContentAdapter(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        inflater = LayoutInflater.from(context);
        contents = new ArrayList<BaseContent>();
        cardsContents = new HashMap<Integer, View>();
        adsContents = new HashMap<Integer, View>();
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
        // The position doubles as the id, so ids shift when the list is replaced through
        // addContent with isAppend false or through clear().
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct TYPE_ values, eight, so that every value
        // getItemViewType returns has a recycle pool.
        return 8;
    }

    /**
     * Maps an item to a TYPE_ value first by class, then by template mode compared
     * case-insensitively. Video, deeplink and menu items must have a non-null template mode, since
     * equalsIgnoreCase is called on it. Classes not tested here fall through to TYPE_DEFAULT, as
     * do deeplink and menu templates that match no branch. For example, a VideoObj whose template
     * is neither the default nor the centre template gets TYPE_VIDEO_FULL.
     */
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_DEFAULT;

        BaseContent content = getItem(position);
        if (content instanceof VideoObj) {
            if (((VideoObj) content).getTemplateMode().equalsIgnoreCase(DataType.DEFAULT_TEMPLATE)) {
                type = TYPE_VIDEO_SIDE;
            } else if (((VideoObj) content).getTemplateMode().equalsIgnoreCase(DataType.THUMBNAIL_CENTER_TEMPLATE)) {
                type = TYPE_VIDEO_CENTER;
            } else {
                type = TYPE_VIDEO_FULL;
            }
        } else if (content instanceof AdObj || content instanceof AdPartnerObj) {
            type = TYPE_AD;
        } else if (content instanceof DeeplinkObj) {
            if (((DeeplinkObj) content).getTemplateMode().equalsIgnoreCase(DataType.DEFAULT_TEMPLATE)) {
                type = TYPE_DEFAULT;
            } else if (((DeeplinkObj) content).getTemplateMode().equalsIgnoreCase(DataType.THUMBNAIL_FULL_TEMPLATE)) {
                type = TYPE_THUMBNAIL_FULL;
            } else if (((DeeplinkObj) content).getTemplateMode().equalsIgnoreCase(DataType.THUMBNAIL_CENTER_TEMPLATE)) {
                // The centre template shares TYPE_THUMBNAIL_FULL, and so the full-thumbnail
                // layout, with the full template; display(DeeplinkObj) tells the two apart by
                // showing the title only for the centre one.
                type = TYPE_THUMBNAIL_FULL;
            } else if (((DeeplinkObj) content).getTemplateMode().equalsIgnoreCase(DataType.THUMBNAIL_TEXT_TEMPLATE)) {
                // Only deeplinks reach TYPE_VIDEO_THUMB_TEXT, so views from that pool are only
                // ever bound by display(DeeplinkObj).
                type = TYPE_VIDEO_THUMB_TEXT;
            }
        } else if (content instanceof MenuObj) {
            if (((MenuObj) content).getTemplateMode().equalsIgnoreCase(DataType.DEFAULT_TEMPLATE)) {
                type = TYPE_DEFAULT;
            } else if (((MenuObj) content).getTemplateMode().equalsIgnoreCase(DataType.THUMBNAIL_FULL_TEMPLATE)) {
                type = TYPE_THUMBNAIL_FULL;
            } else if (((MenuObj) content).getTemplateMode().equalsIgnoreCase(DataType.THUMBNAIL_CENTER_TEMPLATE)) {
                // Menus have no text-thumbnail branch; any unmatched mode keeps TYPE_DEFAULT.
                type = TYPE_THUMBNAIL_FULL;
            }
        } else if (content instanceof CardsObj) {
            // Card strips get their own type, so a card strip row is never handed back to getView
            // for another kind of item.
            type = TYPE_CARD;
        }

        return type;
    }

    /**
     * Inflates or reuses a row, then binds it by content class. Because the list recycles by view
     * type, a reused view was made for an item of the same type, and its tag is the ViewHolder
     * created at that time. Ad and card rows end differently: the view returned is taken from
     * adsContents or cardsContents, so the reused or freshly inflated view is dropped and the
     * holder goes unused.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;

        int type = getItemViewType(i);
        BaseContent content = getItem(i);

        if (null != view) {
            // Views inflated by this method carry a ViewHolder tag; cached ad and card views carry
            // none, so holder is null when one of those is reused, and those two types never read
            // it.
            holder = (ViewHolder) view.getTag();
        } else if (null == view) {
            // view not set, then inflate layout
            if (type == TYPE_VIDEO_FULL) {
                // Full-template videos share base_item_thumb_full with full-thumbnail deeplinks
                // and menus, while centre-template videos get base_video_thumb_full.
                view = inflater.inflate(R.layout.base_item_thumb_full, viewGroup, false);
            } else if (type == TYPE_VIDEO_SIDE) {
                view = inflater.inflate(R.layout.base_video_thumb_side, viewGroup, false);
            } else if (type == TYPE_VIDEO_CENTER) {
                view = inflater.inflate(R.layout.base_video_thumb_full, viewGroup, false);
            } else if (type == TYPE_AD) {
                // Web ads and partner ads share TYPE_AD but differ in layout; the view inflated
                // here is replaced below by the cached ad row anyway.
                if (content instanceof AdPartnerObj) {
                    view = inflater.inflate(R.layout.base_item_ad_partner, viewGroup, false);
                } else {
                    view = inflater.inflate(R.layout.base_item_ad, viewGroup, false);
                }
            } else if (type == TYPE_THUMBNAIL_FULL) {
                view = inflater.inflate(R.layout.base_item_thumb_full, viewGroup, false);
            } else if (type == TYPE_VIDEO_THUMB_TEXT) {
                view = inflater.inflate(R.layout.base_video_thumb_text, viewGroup, false);
            } else {
                // TYPE_DEFAULT rows land here, and so do TYPE_CARD rows, whose inflated view is
                // replaced below by the cached card strip.
                view = inflater.inflate(R.layout.base_item_default, viewGroup, false);
            }

            // The holder looks up the video-only fields only when this first item is a default- or
            // centre-template video. Items bound to this view later have the same type, so those
            // fields are present whenever display(VideoObj) reads them.
            holder = new ViewHolder(view, content);
            view.setTag(holder);
        }

        // The class tests run in this order, so an item matching more than one class is bound by
        // the first match. The chosen display overload must find every view it touches in the
        // layout inflated for the item's type.
        if (content instanceof VotingObj) {
            VotingObj voting = (VotingObj) content;
            display(holder, voting);
        } else if (content instanceof QuizObj) {
            QuizObj quiz = (QuizObj) content;
            display(holder, quiz);
        } else if (content instanceof FileObj) {
            Log.d(TAG, "aaaaa " + i);
            FileObj file = (FileObj) content;
            display(holder, file);
        } else if (content instanceof MenuObj) {
            MenuObj menu = (MenuObj) content;
            display(holder, menu);
        } else if (content instanceof VideoObj) {
            VideoObj video = (VideoObj) content;
            display(holder, video);
        } else if (content instanceof DeeplinkObj) {
            DeeplinkObj deeplink = (DeeplinkObj) content;
            display(holder, deeplink);
        } else if (content instanceof AdObj || content instanceof AdPartnerObj) {
            //generate views for ads
            if (adsContents.get(i) == null) {
                // An ad row is built only on the first getView for its position; later calls,
                // including those after notifyDataSetChanged, reuse the map entry.
                if (content instanceof AdPartnerObj) {
                    addAdsList((AdPartnerObj) content, i, viewGroup);
                } else {
                    addAdsList((AdObj) content, i, viewGroup);
                }
            }
            // Read after building, so a row a partner method cached during setup is what gets
            // returned; rows cached later by ad callbacks appear the next time getView runs for
            // this position.
            view = adsContents.get(i);
        } else if (content instanceof CardsObj) {
            if (cardsContents.get(i) == null) {
                // A card strip is built once per position, and every later getView returns the
                // same view from the map.
                addCardList((CardsObj) content, i, viewGroup);
            }
            view = cardsContents.get(i);
        }

        return view;
    }

    /**
     * Picks the ad format and the primary partner for an AdPartnerObj row. Each partner method
     * caches its own row at pos, replacing the empty one, and may later hand the position to the
     * secondary partner from an SDK callback.
     */
    private void addAdsList(final AdPartnerObj adPartnerObj, final int pos, final ViewGroup viewGroup) {
        // An empty partner row is cached first, so getView has a row for this position even when
        // no partner below caches its own: an unknown name or ad type, or a placement id that
        // fails to parse.
        adsContents.put(pos, inflater.inflate(R.layout.base_item_ad_partner, viewGroup, false));
        // Catches exceptions thrown during synchronous setup, such as a NumberFormatException from
        // a non-numeric InMobi id or a null primary ad or partner name. Exceptions raised in SDK
        // callbacks that run later are outside this try.
        try {
            // Only the native-feed and banner item types load an ad; any other type keeps the
            // empty row cached above.
            if (adPartnerObj.getTypeItem() == TypeContent.ad_native_feed) {
                // Partner names are matched case-insensitively. A name other than "inmobi" or
                // "facebook" leaves the empty row for this position.
                if (adPartnerObj.getPrimaryAd().getPartnerName().equalsIgnoreCase("inmobi")) {
                    adPartnerInMobiNative(adPartnerObj.getPrimaryAd(), adPartnerObj.getSecondaryAd(), pos, viewGroup);
                } else if (adPartnerObj.getPrimaryAd().getPartnerName().equalsIgnoreCase("facebook")) {
                    adPartnerFacebookNative(adPartnerObj.getPrimaryAd(), adPartnerObj.getSecondaryAd(), pos, viewGroup);
                }
            } else if (adPartnerObj.getTypeItem() == TypeContent.ad_banner) {
                if (adPartnerObj.getPrimaryAd().getPartnerName().equalsIgnoreCase("inmobi")) {
                    adPartnerInMobiBanner(adPartnerObj.getPrimaryAd(), adPartnerObj.getSecondaryAd(), pos, viewGroup);
                } else if (adPartnerObj.getPrimaryAd().getPartnerName().equalsIgnoreCase("facebook")) {
                    adPartnerFacebookBanner(adPartnerObj.getPrimaryAd(), adPartnerObj.getSecondaryAd(), pos, viewGroup);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a web-ad row: a WebView loads the ad's next URL and stays hidden behind a progress
     * bar until a page finishes with no recorded error. The row is cached before loading starts,
     * so getView can return it at once, and the client below changes its visibility as loading
     * progresses.
     */
    private void addAdsList(final AdObj adObj, int pos, ViewGroup viewGroup) {
        // Captured once, so the comparisons below keep using the starting URL even after
        // onPageFinished stores a newer one in the ad object.
        final String originalUrl = adObj.getNextUrl();
        View v = inflater.inflate(R.layout.base_item_ad, viewGroup, false);
        adsContents.put(pos, v);

        final WebView adWebview = (WebView) v.findViewById(R.id.ad_webview);
        final ProgressBar adProgressBar = (ProgressBar) v.findViewById(R.id.ad_loading_bar);

        // JavaScript, file access and an app cache in the activity's cache directory are enabled,
        // and LOAD_DEFAULT lets the WebView answer from that cache under normal HTTP caching
        // rules.
        adWebview.getSettings().setJavaScriptEnabled(true);
        adWebview.setVerticalScrollBarEnabled(false);
        adWebview.setHorizontalScrollBarEnabled(false);
        adWebview.getSettings().setAppCacheMaxSize(2 * 1024 * 1024); // 2MB
        adWebview.getSettings().setAppCachePath(activity.getCacheDir().getAbsolutePath());
        adWebview.getSettings().setAllowFileAccess(true);
        adWebview.getSettings().setAppCacheEnabled(true);
        adWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Kept hidden until onPageFinished sees no recorded error, so a page caught by the checks
        // below is never revealed in the list.
        adWebview.setVisibility(View.GONE);
        adWebview.setWebViewClient(new WebViewClient() {
            // Shared by the callbacks of this one client. It starts at HTTP_OK and only
            // handleError changes it, with no reset, so after any recorded error later pages in
            // this WebView also stay hidden.
            private int errorCode = HttpURLConnection.HTTP_OK;

            // Decides which navigations stay in the WebView; returning true consumes the
            // navigation so the WebView does not load it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading - " + url);
                // hasLoad is false while a page is still loading, so redirects during a load stay
                // inside the WebView. After a page has finished, a navigation to any URL other
                // than the starting one, compared case-insensitively, goes to another activity
                // instead. For example, a redirect arriving before onPageFinished loads in place,
                // while a navigation started after it opens outside the list.
                if (!url.equalsIgnoreCase(originalUrl) && adObj.hasLoad) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                return false;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d(TAG, "onReceivedError - error: " + error.toString());
                // This overload is the API 23 form. It also reports failed images and scripts of
                // the page, so only a main-frame error hides the ad. Calling super keeps the base
                // class behaviour, and the int overload below reports errors on older releases.
                // handleError only hides views and resets flags, so a repeated call does no harm.
                super.onReceivedError(view, request, error);
                if (request.isForMainFrame()) handleError(error.getErrorCode());
            }

            // Whatever its value, every error code reported through this form hides the ad by way
            // of handleError.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError errorCode - " + errorCode);
                handleError(errorCode);
            }

            // Each page start, including redirects and later navigations, shows the progress bar
            // and clears hasLoad, so shouldOverrideUrlLoading keeps navigations inside the WebView
            // until that page finishes.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted - " + url);
                adProgressBar.setVisibility(View.VISIBLE);
                adObj.hasLoad = false;
            }

            // Treats certain page titles as a not-found page, reveals the WebView only when no
            // error has been recorded, then stores the final URL and marks the ad as loaded.
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished - title: " + view.getTitle() + " " + url);
                super.onPageFinished(view, url);
                // Example: a title of "404 Not Found" starts with "404", so errorCode becomes 404
                // and both views are hidden. A title equal to the starting URL is handled the same
                // way.
                if (view.getTitle() != null && (view.getTitle().startsWith("404") || view.getTitle().equalsIgnoreCase("Webpage not available") || view.getTitle().equalsIgnoreCase(originalUrl))) {
                    errorCode = HttpURLConnection.HTTP_NOT_FOUND;
                    handleError(errorCode);
                }

                // Only a load with no recorded error swaps the progress bar for the WebView; after
                // an error, handleError has already hidden both.
                if (errorCode == HttpURLConnection.HTTP_OK) {
                    adProgressBar.setVisibility(View.GONE);
                    adWebview.setVisibility(View.VISIBLE);
                }
                // Stored on the ad object, so a rebuild of this row from the same object after the
                // view maps are cleared starts from the page that last finished. hasLoad ends true
                // here even when handleError has just cleared it.
                adObj.setNextUrl(url);
                adObj.hasLoad = true;
            }

            // Records the code, hides both the progress bar and the WebView, and clears hasLoad;
            // it changes no other state.
            private void handleError(int errorCode) {
                Log.d(TAG, "handleError - " + errorCode);
                this.errorCode = errorCode;
                adProgressBar.setVisibility(View.GONE);
                adWebview.setVisibility(View.GONE);
                adObj.hasLoad = false;
            }
        });
        // Starts the load; the client callbacks run later on the main thread, after getView has
        // already returned this row.
        adWebview.loadUrl(originalUrl);
    }

    /**
     * Builds a card strip row: a title, an optional "more" link and a horizontal container holding
     * one inflated card per child item. The row is cached at pos first, and an empty child list
     * leaves it in the map but hidden. getContentList() must return a non-null list. Child classes
     * not handled below produce a card with an empty title and no image.
     */
    private void addCardList(final CardsObj cardsObj, int pos, ViewGroup viewGroup) {
        // This local list shadows the adapter's contents field for the rest of the method.
        List<BaseContent> contents = cardsObj.getContentList();
        View v = inflater.inflate(R.layout.card_container_layout, viewGroup, false);
        cardsContents.put(pos, v);

        if (contents.size() != 0) {

            Log.d(TAG, "CardsObj title: " + cardsObj.getTitle() + " size: " + contents.size());
            TextView titleGroupTx = (TextView) v.findViewById(R.id.title_tx);
            final TextView moreTx = (TextView) v.findViewById(R.id.more_tx);

            // The link is hidden when the strip has no next menu, and also on a click when
            // ActivityManager returns no intent, so a link that leads nowhere disappears after one
            // tap.
            if (cardsObj.getNextMenu() != null) {
                moreTx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent nextIntent = ActivityManager.getInstance().getIntentActivity(cardsObj.getTitle(), cardsObj.getNextMenu(), activity);
                        if (nextIntent != null) {
                            activity.startActivity(nextIntent);
                        } else {
                            moreTx.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                moreTx.setVisibility(View.GONE);
            }

            titleGroupTx.setText(cardsObj.getTitle());
            LinearLayout cardContainer = (LinearLayout) v.findViewById(R.id.card_view_container);
            int widthImg = 0, heightImg = 0;
            // In the detail template every card image is sized from the screen width and uses the
            // medium image; otherwise the layout's own sizes and the small image are kept.
            boolean isCardViewDetail = cardsObj.getTemplateMode().equalsIgnoreCase(DataType.CARDVIEWTHUMBNAILDETAIL);
            if (isCardViewDetail) {
                //resize image
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Width is the screen width minus 80 px, and height follows a 1.78 ratio,
                // truncated: on a screen 1080 px wide that gives 1000 x 561, since 1000 / 1.78 =
                // 561.8.
                widthImg = displayMetrics.widthPixels - 80;
                heightImg = (int) (widthImg / 1.78);
            }
            // Each child gets a freshly inflated card; nothing is recycled here because the whole
            // strip is built once and then cached.
            for (int j = 0; j < contents.size(); j++) {
                BaseContent content = contents.get(j);
                View baseCard = inflater.inflate(R.layout.base_card_horizontal, viewGroup, false);
                // Stays null for classes without an image branch, which skips image sizing and
                // loading below.
                String imageUrl = null;
                String title = "";

                TextView titleTx = (TextView) baseCard.findViewById(R.id.title_tx);
                final ImageView photoIv = (ImageView) baseCard.findViewById(R.id.photo_iv);

                // Deeplink cards show a description when one is present and always hide the
                // sub-title panel.
                if (content instanceof DeeplinkObj) {
                    DeeplinkObj deeplinkObj = ((DeeplinkObj) content);
                    title = deeplinkObj.getTitle();

                    if (isCardViewDetail) {
                        imageUrl = deeplinkObj.getImageMediumUrl();
                    } else {
                        imageUrl = deeplinkObj.getImageSmallUrl();
                    }

                    if (deeplinkObj.getDescription() != null) {
                        TextView desc = (TextView) baseCard.findViewById(R.id.desc_tx);
                        desc.setText(deeplinkObj.getDescription());
                        desc.setVisibility(View.VISIBLE);
                    }

                    View subTitle = baseCard.findViewById(R.id.sub_title_panel);
                    subTitle.setVisibility(View.GONE);
                } else if (content instanceof VideoObj) {
                    VideoObj videoObj = ((VideoObj) content);
                    title = videoObj.getTitle();

                    if (isCardViewDetail) {
                        imageUrl = videoObj.getImageMedium();
                    } else {
                        imageUrl = videoObj.getImageSmall();
                    }

                    // Only streaming videos show the duration panel; live ones keep the panel but
                    // hide its duration, view count and update text.
                    if (videoObj.getTypeItem() == TypeContent.video_streaming) {
                        View durationLayout = baseCard.findViewById(R.id.duration_panel);
                        durationLayout.setVisibility(View.VISIBLE);

                        //if live update the layout
                        if (videoObj.getVideoType() != null && videoObj.getVideoType().equalsIgnoreCase("live")) {
                            View durationTx = baseCard.findViewById(R.id.duration_tx);
                            View viewTx = baseCard.findViewById(R.id.views_total_panel);
                            View updateTx = baseCard.findViewById(R.id.update_tx);

                            durationTx.setVisibility(View.GONE);
                            viewTx.setVisibility(View.GONE);
                            updateTx.setVisibility(View.GONE);
                        } else {
                            // Zero seconds hides the duration text rather than formatting it.
                            if (videoObj.getDurationSeconds() != 0) {
                                String durationFormat = Util.getDurationFormat(videoObj.getDurationSeconds());
                                TextView durationTx = (TextView) baseCard.findViewById(R.id.duration_tx);
                                durationTx.setText(durationFormat);
                            } else {
                                View durationTx = baseCard.findViewById(R.id.duration_tx);
                                durationTx.setVisibility(View.GONE);
                            }

                            TextView totalViewTx = (TextView) baseCard.findViewById(R.id.views_total_tx);
                            totalViewTx.setText(Util.formatNumber(videoObj.getTotalView()) + " views");

                            View liveNow = baseCard.findViewById(R.id.live_now_tx);
                            liveNow.setVisibility(View.GONE);

                            if (videoObj.getCreatedTimeUtc() != 0) {
                                // The stored value is a long in seconds, so multiplying by 1000
                                // does not overflow; for example, 1500000000 s becomes
                                // 1500000000000 ms. A value of 0 leaves the update text as the
                                // layout defines it.
                                String when = Util.getFormatTime(new Date(videoObj.getCreatedTimeUtc() * 1000));
                                TextView updateTx = (TextView) baseCard.findViewById(R.id.update_tx);
                                updateTx.setText(when);
                                updateTx.setVisibility(View.VISIBLE);
                            }
                        }

                        //check promo
                        if (videoObj.isPromo()) {
                            // Promo visibility is set both ways for streaming videos only; other
                            // video cards keep the promo visibility the layout defines.
                            View promoTx = baseCard.findViewById(R.id.promo_tx);
                            promoTx.setVisibility(View.VISIBLE);
                        } else {
                            View promoTx = baseCard.findViewById(R.id.promo_tx);
                            promoTx.setVisibility(View.GONE);
                        }

                    } else if (videoObj.getTypeItem() == TypeContent.video_category) {
                        // Category cards drop the duration panel and sub-title and show a
                        // description instead when one is given.
                        View durationLayout = baseCard.findViewById(R.id.duration_panel);
                        durationLayout.setVisibility(View.GONE);

                        View subTitle = baseCard.findViewById(R.id.sub_title_panel);
                        subTitle.setVisibility(View.GONE);

                        if (videoObj.getDesc() != null) {
                            TextView desc = (TextView) baseCard.findViewById(R.id.desc_tx);
                            desc.setText(videoObj.getDesc());
                            desc.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Other video item types show only the title and the image.
                        View subTitle = baseCard.findViewById(R.id.sub_title_panel);
                        subTitle.setVisibility(View.GONE);
                    }
                } else if (content instanceof FileObj) {
                    // File, voting and quiz cards follow one pattern: no view count, the live
                    // label text when isLiveNow() holds, and the schedule in the update slot
                    // coloured with R.color.tvone_red_btn_dark; a null schedule hides that slot.
                    FileObj fileObj = (FileObj) content;
                    title = fileObj.getTitle();

                    if (isCardViewDetail) {
                        imageUrl = fileObj.getImageMediumUrl();
                    } else {
                        imageUrl = fileObj.getImageSmallUrl();
                    }

                    View totalViewLayout = baseCard.findViewById(R.id.views_total_panel);
                    totalViewLayout.setVisibility(View.GONE);
                    TextView liveNowTx = (TextView) baseCard.findViewById(R.id.live_now_tx);
                    TextView updateTx = (TextView) baseCard.findViewById(R.id.update_tx);

                    if (!fileObj.isLiveNow()) {
                        liveNowTx.setVisibility(View.GONE);
                    } else {
                        liveNowTx.setText(context.getString(R.string.live_text));
                    }

                    if (fileObj.getSchedule() != null) {
                        updateTx.setTextColor(activity.getResources().getColor(R.color.tvone_red_btn_dark));
                        updateTx.setText(fileObj.getSchedule());
                    } else {
                        updateTx.setVisibility(View.GONE);
                    }
                } else if (content instanceof MenuObj) {
                    // Menu cards, like deeplink cards, show a description when present and always
                    // hide the sub-title panel.
                    MenuObj menuObj = ((MenuObj) content);
                    title = menuObj.getTitle();

                    if (isCardViewDetail) {
                        imageUrl = menuObj.getImageMedium();
                    } else {
                        imageUrl = menuObj.getImageSmall();
                    }

                    if (menuObj.getDesc() != null) {
                        TextView desc = (TextView) baseCard.findViewById(R.id.desc_tx);
                        desc.setText(menuObj.getDesc());
                        desc.setVisibility(View.VISIBLE);
                    }

                    View subTitle = baseCard.findViewById(R.id.sub_title_panel);
                    subTitle.setVisibility(View.GONE);
                } else if (content instanceof VotingObj) {
                    VotingObj votingObj = (VotingObj) content;
                    title = votingObj.getTitle();

                    if (isCardViewDetail) {
                        imageUrl = votingObj.getImageMediumUrl();
                    } else {
                        imageUrl = votingObj.getImageSmallUrl();
                    }

                    View totalViewLayout = baseCard.findViewById(R.id.views_total_panel);
                    totalViewLayout.setVisibility(View.GONE);
                    TextView liveNowTx = (TextView) baseCard.findViewById(R.id.live_now_tx);
                    TextView updateTx = (TextView) baseCard.findViewById(R.id.update_tx);

                    if (!votingObj.isLiveNow()) {
                        liveNowTx.setVisibility(View.GONE);
                    } else {
                        liveNowTx.setText(context.getString(R.string.live_text));
                    }

                    if (votingObj.getSchedule() != null) {
                        updateTx.setTextColor(activity.getResources().getColor(R.color.tvone_red_btn_dark));
                        updateTx.setText(votingObj.getSchedule());
                    } else {
                        updateTx.setVisibility(View.GONE);
                    }
                } else if (content instanceof QuizObj) {
                    QuizObj quizObj = (QuizObj) content;
                    title = quizObj.getTitle();

                    if (isCardViewDetail) {
                        imageUrl = quizObj.getImageMediumUrl();
                    } else {
                        imageUrl = quizObj.getImageSmallUrl();
                    }

                    View totalViewLayout = baseCard.findViewById(R.id.views_total_panel);
                    totalViewLayout.setVisibility(View.GONE);
                    TextView liveNowTx = (TextView) baseCard.findViewById(R.id.live_now_tx);
                    TextView updateTx = (TextView) baseCard.findViewById(R.id.update_tx);

                    if (!quizObj.isLiveNow()) {
                        liveNowTx.setVisibility(View.GONE);
                    } else {
                        liveNowTx.setText(context.getString(R.string.live_text));
                    }

                    if (quizObj.getSchedule() != null) {
                        updateTx.setTextColor(activity.getResources().getColor(R.color.tvone_red_btn_dark));
                        updateTx.setText(quizObj.getSchedule());
                    } else {
                        updateTx.setVisibility(View.GONE);
                    }
                }

                titleTx.setText(title);
                // With no image URL chosen, sizing and loading are both skipped, leaving the
                // layout's own image in place.
                if (imageUrl != null) {

                    if (isCardViewDetail) {

                        // The card layout must place photo_iv inside a RelativeLayout, because its
                        // layout params are cast to RelativeLayout.LayoutParams.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) photoIv.getLayoutParams();
                        layoutParams.width = widthImg;
                        layoutParams.height = heightImg;
                        photoIv.setLayoutParams(layoutParams);

                        // Detail cards also get a fixed 14 sp title size.
                        titleTx.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }

                    // Glide decodes a bitmap and the SimpleTarget sets it on this card's ImageView
                    // when ready; the request is tied to the application context rather than to
                    // the activity's lifecycle.
                    Glide.with(context).load(imageUrl).asBitmap().error(R.drawable.placeholder200).placeholder(R.drawable.placeholder200).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            photoIv.setImageBitmap(bitmap);
                        }
                    });
                }

                View card = baseCard.findViewById(R.id.card_view);
                // Every card after the first gets a start margin to separate it from its
                // neighbour; setMarginStart needs API 17, so older releases skip this margin.
                if (j > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) card.getLayoutParams();
                    // The cast applies to density before the multiplication: density 2.625 gives 2
                    // * 8 = 16 px, and density 3.0 gives 24 px.
                    layoutParams.setMarginStart((int) context.getResources().getDisplayMetrics().density * 8);
                    card.setLayoutParams(layoutParams);
                }

                if (isCardViewDetail) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) card.getLayoutParams();
                    //60dp additional for text view
                    int heightItem = (int) (heightImg + 60 * context.getResources().getDisplayMetrics().density + 0.5f);
                    layoutParams.height = heightItem;
                    card.setLayoutParams(layoutParams);
                }

                // A click passes the child item, not the strip, to ActivityManager.itemClick.
                baseCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityManager.getInstance().itemClick(activity, content);
                    }
                });

                cardContainer.addView(baseCard);
            }
        } else {
            // An empty strip keeps its map entry, so getView returns this hidden row for its
            // position.
            v.setVisibility(View.GONE);
        }


    }

    //append to the list
    public void addContent(ArrayList<BaseContent> contents, boolean isAppend) {
        // Replacing the list clears both view maps, because they are keyed by position and old
        // positions would point at the wrong item. Appending keeps them, since items added at the
        // end do not move any existing position. Either way notifyDataSetChanged makes the list
        // call getView again.
        if (!isAppend) {
            this.contents.clear();
            cardsContents.clear();
            adsContents.clear();
        }
        this.contents.addAll(contents);
        notifyDataSetChanged();
    }

    /**
     * Holds child views found by id in one row; an id the layout lacks leaves its field null. The
     * display overloads use these fields without null checks, except panelVideo.
     */
    private class ViewHolder {
        ImageView photo;
        View titlePanel, shadow, panelVideo, totalPanel;
        TextView title, desc, schedule, liveNow, totalViewTx, durationTx, promoTx;
        ImageView videoPlayIcon;

        public ViewHolder(View view, BaseContent content) {
            photo = (ImageView) view.findViewById(R.id.photo_iv);
            titlePanel = view.findViewById(R.id.panel_title);
            title = (TextView) view.findViewById(R.id.title_tx);
            desc = (TextView) view.findViewById(R.id.desc_tx);
            schedule = (TextView) view.findViewById(R.id.update_tx);
            liveNow = (TextView) view.findViewById(R.id.live_now_tx);
            videoPlayIcon = (ImageView) view.findViewById(R.id.video_play_iv);
            shadow = view.findViewById(R.id.shadow);
            // Only some layouts have video_panel; otherwise panelVideo stays null, which
            // display(VideoObj) checks before using it.
            if (view.findViewById(R.id.video_panel) != null) {
                panelVideo = view.findViewById(R.id.video_panel);
            }

            // The video extras are looked up only for default- and centre-template videos, the
            // only cases in which display(VideoObj) reads them.
            if (content instanceof VideoObj) {
                if (((VideoObj) content).getTemplateMode().equalsIgnoreCase(DataType.DEFAULT_TEMPLATE)
                        || ((VideoObj) content).getTemplateMode().equalsIgnoreCase(DataType.THUMBNAIL_CENTER_TEMPLATE)) {

                    totalViewTx = (TextView) view.findViewById(R.id.views_total_tx);
                    durationTx = (TextView) view.findViewById(R.id.duration_tx);
                    totalPanel = view.findViewById(R.id.total_panel);
                    promoTx = (TextView) view.findViewById(R.id.promo_tx);
                }
            }
        }
    }

    /**
     * Binds a voting row. Each optional part sets its visibility both ways, because a recycled row
     * may still carry the state of another item: the live label, the schedule when non-null and
     * the description when non-empty. The big image is loaded, with placeholder200 shown while
     * loading and on error.
     */
    private void display(ViewHolder holder, VotingObj votingObj) {
        holder.title.setText(votingObj.getTitle());
        holder.videoPlayIcon.setVisibility(View.GONE);

        if (votingObj.isLiveNow()) {
            holder.liveNow.setText(context.getString(R.string.live_text));
            holder.liveNow.setVisibility(View.VISIBLE);
        } else {
            holder.liveNow.setVisibility(View.GONE);
        }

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

        Glide.with(holder.photo.getContext()).load(votingObj.getImageBigUrl()).asBitmap().error(R.drawable.placeholder200)
                .placeholder(R.drawable.placeholder200).into(holder.photo);

    }

    /**
     * Same binding as display(VotingObj), reading the quiz's live flag, schedule, description and
     * big image.
     */
    private void display(ViewHolder holder, QuizObj quizObj) {
        holder.title.setText(quizObj.getTitle());
        holder.videoPlayIcon.setVisibility(View.GONE);

        if (quizObj.isLiveNow()) {
            holder.liveNow.setText(context.getString(R.string.live_text));
            holder.liveNow.setVisibility(View.VISIBLE);
        } else {
            holder.liveNow.setVisibility(View.GONE);
        }

        if (quizObj.getSchedule() != null) {
            holder.schedule.setText(quizObj.getSchedule());
            holder.schedule.setVisibility(View.VISIBLE);
        } else {
            holder.schedule.setVisibility(View.GONE);
        }

        if (quizObj.getDescription() != null && !quizObj.getDescription().isEmpty()) {
            holder.desc.setText(quizObj.getDescription());
            holder.desc.setVisibility(View.VISIBLE);
        } else {
            holder.desc.setVisibility(View.GONE);
        }

        Glide.with(holder.photo.getContext()).load(quizObj.getImageBigUrl()).asBitmap().error(R.drawable.placeholder200)
                .placeholder(R.drawable.placeholder200).into(holder.photo);

    }

    /**
     * Binds a deeplink row. The play icon, live label and schedule start hidden and the shadow
     * shown, then the template decides which of them reappear.
     */
    private void display(ViewHolder holder, DeeplinkObj deeplinkObj) {
        holder.title.setText(deeplinkObj.getTitle());
        holder.videoPlayIcon.setVisibility(View.GONE);
        holder.liveNow.setVisibility(View.GONE);
        holder.schedule.setVisibility(View.GONE);
        holder.shadow.setVisibility(View.VISIBLE);

        // Full-thumbnail rows show the image alone, with no title or description.
        if (deeplinkObj.getTemplateMode().equalsIgnoreCase(DataType.THUMBNAIL_FULL_TEMPLATE)) {
            holder.title.setVisibility(View.GONE);
            holder.desc.setVisibility(View.GONE);
        } else if (deeplinkObj.getTemplateMode().equalsIgnoreCase(DataType.THUMBNAIL_TEXT_TEMPLATE)) {
            // The text template reuses the live label for the viewer count and the schedule view
            // for the location; each text is only set when its value is non-null, so a null value
            // leaves whatever text the view already had.
            holder.liveNow.setVisibility(View.VISIBLE);
            holder.schedule.setVisibility(View.VISIBLE);
            holder.shadow.setVisibility(View.VISIBLE);

            if (deeplinkObj.getTotalViewer() != null) {
                holder.liveNow.setText(deeplinkObj.getTotalViewer());
            }
            if (deeplinkObj.getLocation() != null) {
                holder.schedule.setText(deeplinkObj.getLocation());
            }
            if (deeplinkObj.getDeeplinkName() != null) {
                holder.desc.setText(deeplinkObj.getDescription());
            }
        } else {
            // The default, centre and any other template show the title; centre rows hide the
            // description, and other rows show it only when non-empty. Showing the title here also
            // undoes a hidden title left by a full-template row, since full and centre rows share
            // a layout.
            holder.title.setVisibility(View.VISIBLE);
            if (deeplinkObj.getDescription() != null && !deeplinkObj.getDescription().isEmpty() && !deeplinkObj.getTemplateMode().equalsIgnoreCase(DataType.THUMBNAIL_CENTER_TEMPLATE)) {
                holder.desc.setText(deeplinkObj.getDescription());
                holder.desc.setVisibility(View.VISIBLE);
            } else {
                holder.desc.setVisibility(View.GONE);
            }
        }

        // Every deeplink template loads the big image.
        Glide.with(holder.photo.getContext()).load(deeplinkObj.getImageBigUrl()).asBitmap().error(R.drawable.placeholder200)
                .placeholder(R.drawable.placeholder200).into(holder.photo);
    }

    /**
     * Binds a file row the same way as display(VotingObj), except that the small image is loaded.
     */
    private void display(final ViewHolder holder, FileObj fileObj) {

        holder.title.setText(fileObj.getTitle());
        holder.videoPlayIcon.setVisibility(View.GONE);

        if (fileObj.isLiveNow()) {
            holder.liveNow.setText(context.getString(R.string.live_text));
            holder.liveNow.setVisibility(View.VISIBLE);
        } else {
            holder.liveNow.setVisibility(View.GONE);
        }

        if (fileObj.getSchedule() != null) {
            holder.schedule.setText(fileObj.getSchedule());
            holder.schedule.setVisibility(View.VISIBLE);
        } else {
            holder.schedule.setVisibility(View.GONE);
        }

        if (fileObj.getDescription() != null && !fileObj.getDescription().isEmpty()) {
            holder.desc.setText(fileObj.getDescription());
            holder.desc.setVisibility(View.VISIBLE);
        } else {
            holder.desc.setVisibility(View.GONE);
        }

        Glide.with(holder.photo.getContext()).load(fileObj.getImageSmallUrl()).asBitmap().error(R.drawable.placeholder200).placeholder(R.drawable.placeholder200).into(holder.photo);
    }

    /**
     * Takes effect only for rows bound after the call, since it triggers no rebind; while true,
     * display(VideoObj) clears the video panel's padding.
     */
    public void setIsLiveBroadcast(boolean isLiveBroadcast) {
        this.isLiveBroadcast = isLiveBroadcast;
    }

    /**
     * Binds a video row. It first hides every optional view and resets the title to two lines so
     * that state from a recycled row does not leak, then the template decides which parts are
     * shown again.
     */
    private void display(final ViewHolder holder, VideoObj videoObj) {
        Log.d(TAG, "title: " + videoObj.getTitle());
        holder.liveNow.setVisibility(View.GONE);
        holder.schedule.setVisibility(View.GONE);
        holder.videoPlayIcon.setVisibility(View.GONE);
        holder.shadow.setVisibility(View.GONE);
        holder.desc.setVisibility(View.GONE);
        holder.title.setMaxLines(2);

        // panelVideo is null for layouts without video_panel, and the flag then has no effect.
        if (isLiveBroadcast && holder.panelVideo != null) {
            holder.panelVideo.setPadding(0, 0, 0, 0);
        }

        // Medium images are the default; the default (side-thumbnail) template uses the small
        // image. With no URL, the row's earlier load is cleared and the placeholder set directly.
        String imageUrl = videoObj.getImageMedium();

        if (videoObj.getTemplateMode().equalsIgnoreCase(DataType.DEFAULT_TEMPLATE)) {
            imageUrl = videoObj.getImageSmall();
        }

        if (imageUrl != null) {
            Glide.with(holder.photo.getContext()).load(imageUrl).asBitmap().error(R.drawable.placeholder900)
                    .placeholder(R.drawable.placeholder900).into(holder.photo);
        } else {
            // Glide.clear cancels any load still pending for this view, so a late result cannot
            // replace the placeholder set next.
            Glide.clear(holder.photo);
            holder.photo.setImageResource(R.drawable.placeholder900);
        }

        // Default template: streaming videos show duration, view count and promo and allow four
        // title lines; other item types hide duration and view count.
        if (videoObj.getTemplateMode().equalsIgnoreCase(DataType.DEFAULT_TEMPLATE)) {
            if (videoObj.getTypeItem() == TypeContent.video_streaming) {

                if (videoObj.getDurationSeconds() != 0) {
                    String durationFormat = Util.getDurationFormat(videoObj.getDurationSeconds());
                    holder.durationTx.setText(durationFormat);
                    holder.durationTx.setVisibility(View.VISIBLE);
                } else {
                    holder.durationTx.setVisibility(View.GONE);
                }

                holder.totalViewTx.setText(Util.formatNumber(videoObj.getTotalView()) + " views");
                holder.totalViewTx.setVisibility(View.VISIBLE);
                holder.totalPanel.setVisibility(View.VISIBLE);
                //check if live
                if (videoObj.getVideoType() != null && videoObj.getVideoType().equalsIgnoreCase("live")) {
                    // Live videos hide the duration and view panel that were just shown above; the
                    // live label itself is shown further down.
                    holder.durationTx.setVisibility(View.GONE);
                    holder.totalPanel.setVisibility(View.GONE);
                }

                //check if high promo
                if (videoObj.isPromo()) {
                    holder.promoTx.setVisibility(View.VISIBLE);
                } else {
                    holder.promoTx.setVisibility(View.GONE);
                }
                // Streaming titles get four lines, overriding the two set at the top.
                holder.title.setMaxLines(4);
            } else {
                holder.durationTx.setVisibility(View.GONE);
                holder.totalViewTx.setVisibility(View.GONE);
                holder.totalPanel.setVisibility(View.GONE);
            }

            holder.title.setText(videoObj.getTitle());
            holder.title.setVisibility(View.VISIBLE);
            holder.shadow.setVisibility(View.VISIBLE);

            // A zero creation time leaves the schedule hidden, as set at the top.
            if (videoObj.getCreatedTimeUtc() != 0) {
                Date published = new Date(videoObj.getCreatedTimeUtc() * 1000);
                String when = Util.getFormatTime(published);
                holder.schedule.setText(when);
                holder.schedule.setVisibility(View.VISIBLE);
            }

            //check if live
            if (videoObj.getVideoType() != null && videoObj.getVideoType().equalsIgnoreCase("live")) {
                holder.liveNow.setVisibility(View.VISIBLE);
            } else {
                holder.liveNow.setVisibility(View.GONE);
            }

        } else if (videoObj.getTemplateMode().equalsIgnoreCase(DataType.THUMBNAIL_CENTER_TEMPLATE)) {
            // Centre template: live streaming videos show the live label and hide duration and
            // view panel, while other streaming videos show the view panel and, when non-zero, the
            // duration. Category videos hide both duration and view panel.
            if (videoObj.getTypeItem() == TypeContent.video_streaming) {
                if (videoObj.getDurationSeconds() != 0) {
                    String durationFormat = Util.getDurationFormat(videoObj.getDurationSeconds());
                    holder.durationTx.setText(durationFormat);
                    holder.durationTx.setVisibility(View.VISIBLE);
                } else {
                    holder.durationTx.setVisibility(View.GONE);
                }

                holder.totalViewTx.setText(Util.formatNumber(videoObj.getTotalView()) + " views");

                if (videoObj.getCreatedTimeUtc() != 0) {
                    Date published = new Date(videoObj.getCreatedTimeUtc() * 1000);
                    String when = Util.getFormatTime(published);
                    holder.schedule.setText(when);
                    holder.schedule.setVisibility(View.VISIBLE);
                }

                //check if high promo
                if (videoObj.isPromo()) {
                    holder.promoTx.setVisibility(View.VISIBLE);
                } else {
                    holder.promoTx.setVisibility(View.GONE);
                }

                //check if live
                if (videoObj.getVideoType() != null && videoObj.getVideoType().equalsIgnoreCase("live")) {
                    holder.liveNow.setVisibility(View.VISIBLE);
                    holder.durationTx.setVisibility(View.GONE);
                    holder.totalPanel.setVisibility(View.GONE);
                } else {
                    holder.liveNow.setVisibility(View.GONE);
                    holder.durationTx.setVisibility(videoObj.getDurationSeconds() != 0 ? View.VISIBLE : View.GONE);
                    holder.totalPanel.setVisibility(View.VISIBLE);
                }
                holder.totalViewTx.setVisibility(View.VISIBLE);

            } else if (videoObj.getTypeItem() == TypeContent.video_category) {
                holder.durationTx.setVisibility(View.GONE);
                holder.totalPanel.setVisibility(View.GONE);
            }

            holder.title.setText(videoObj.getTitle());
            holder.title.setVisibility(View.VISIBLE);
            holder.shadow.setVisibility(View.VISIBLE);
        } else {
            // The full template and any other mode show only the image and the shadow.
            holder.title.setVisibility(View.GONE);
            holder.shadow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds a menu row. Title and description text are always set, but the template-driven
     * visibility changes apply only when the menu has a next menu; otherwise visibility stays as
     * the layout or the previously bound item left it.
     */
    private void display(final ViewHolder holder, MenuObj menuObj) {
        holder.title.setText(menuObj.getTitle());
        holder.desc.setText(menuObj.getDesc());

        EndpointAPI nextApi = menuObj.getNextMenu();

        if (nextApi != null) {

            if (menuObj.getTemplateMode().equalsIgnoreCase(DataType.THUMBNAIL_FULL_TEMPLATE)) {
                holder.titlePanel.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.desc.setVisibility(View.GONE);
            } else if (menuObj.getTemplateMode().equalsIgnoreCase(DataType.THUMBNAIL_CENTER_TEMPLATE)) {
                holder.titlePanel.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.liveNow.setVisibility(View.GONE);
                holder.desc.setVisibility(View.GONE);
            } else {
                holder.titlePanel.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.desc.setVisibility(View.VISIBLE);
            }
            holder.videoPlayIcon.setVisibility(View.GONE);
        }

        // The medium image is used by default and the small one for the default template, matching
        // display(VideoObj).
        String imageUrl = menuObj.getImageMedium();

        if (menuObj.getTemplateMode().equalsIgnoreCase(DataType.DEFAULT_TEMPLATE)) {
            imageUrl = menuObj.getImageSmall();
        }
        Glide.with(holder.photo.getContext()).load(imageUrl).asBitmap().error(R.drawable.placeholder200)
                .placeholder(R.drawable.placeholder200).into(holder.photo);

        // Schedule and live label are hidden for every menu row, whichever branch ran above.
        holder.schedule.setVisibility(View.GONE);
        holder.liveNow.setVisibility(View.GONE);
    }

    /**
     * Empties the items and both view maps together, so no position keeps a view belonging to a
     * removed item, then lets the list redraw empty.
     */
    public void clear() {
        contents.clear();
        cardsContents.clear();
        adsContents.clear();
        notifyDataSetChanged();
    }

    /**
     * Creates a banner AdView for the trimmed placement id with the SDK's 50-height banner size,
     * caches a new partner row holding it at pos and starts the load. On error the banner is
     * removed and its container hidden, and the secondary partner, if given, builds its own row at
     * the same position.
     */
    private void adPartnerFacebookBanner(final AdPartnerObj.AdPartner primAd, final AdPartnerObj.AdPartner secAd, final int pos, final ViewGroup viewGroup) {
        //insert ad partner banner type
        String placementId = primAd.getPlacementId().trim();
        final com.facebook.ads.AdView adView = new com.facebook.ads.AdView(activity, placementId, AdSize.BANNER_HEIGHT_50);

        View v = inflater.inflate(R.layout.base_item_ad_partner, viewGroup, false);
        // Overwrites whatever row is cached at pos, including the empty one from addAdsList or,
        // during a fallback, the failed primary's row.
        adsContents.put(pos, v);

        final LinearLayout adContainer = (LinearLayout) v.findViewById(R.id.banner_container);
        adContainer.addView(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.d(TAG, "[facebook banner] onAdError: " + adError.getErrorMessage());
                adContainer.removeView((View) ad);
                adContainer.setVisibility(View.GONE);
                // secAd is null when this method itself runs as a fallback, so the chain stops
                // after one retry.
                if (secAd != null) {
                    adSecondPartnerBanner(secAd, pos, viewGroup);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
                Log.d(TAG, "[facebook banner] onAdLoad");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(TAG, "[facebook banner] onAdClicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(TAG, "[facebook banner] onImpression");
            }
        });

        // Request an ad
        Log.d(TAG, "[facebook banner] load placement id: " + placementId);
        adView.loadAd();
    }

    /**
     * Caches an empty partner row at pos and requests a native ad for the trimmed placement id.
     * When it loads, a second copy of the partner layout is inflated into the row's native
     * container and filled from the ad; when it fails, the secondary partner, if any, takes over
     * the position.
     */
    private void adPartnerFacebookNative(final AdPartnerObj.AdPartner primAd, final AdPartnerObj.AdPartner secAd, final int pos, final ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.base_item_ad_partner, viewGroup, false);
        adsContents.put(pos, view);

        // Instantiate a NativeAd object.
        String placementId = primAd.getPlacementId().trim();
        NativeAd nativeAd = new NativeAd(activity, placementId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d(TAG, "[facebook native] onAdError: " + adError.getErrorMessage());
                if (secAd != null) {
                    adSecondPartnerNative(secAd, pos, viewGroup);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The ad is added into the cached row view itself, so a row that getView has
                // already returned shows it without rebinding.
                LinearLayout nativeAdContainer = (LinearLayout) view.findViewById(R.id.ad_inmobi_native_stream);

                // Inflated with the activity's inflater rather than the adapter's, from the same
                // partner layout, so the ids looked up below resolve inside this inner copy and
                // not in the outer row.
                LinearLayout adView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.base_item_ad_partner, nativeAdContainer, false);
                nativeAdContainer.addView(adView);

                ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.ad_icon);
                TextView nativeAdTitle = (TextView) adView.findViewById(R.id.ad_title);
                MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
                FrameLayout content = (FrameLayout) adView.findViewById(R.id.ad_content);
                TextView nativeAdBody = (TextView) adView.findViewById(R.id.ad_description);
                Button nativeAdCallToAction = (Button) adView.findViewById(R.id.ad_action_btn);

                // Set the Text.
                nativeAdTitle.setText(nativeAd.getAdTitle());
                nativeAdBody.setText(nativeAd.getAdBody());
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

                // The ad_content frame is the slot the InMobi native path fills; here it is hidden
                // and the MediaView shows the ad's media instead.
                content.setVisibility(View.GONE);

                // Download and display the ad icon.
                NativeAd.Image adIcon = nativeAd.getAdIcon();
                NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                // Render the Media View
                nativeAdMedia.setNativeAd(nativeAd);

                // Create a list of clickable views
                List<View> clickableViews = new ArrayList<>();
                // Only the title and the call-to-action button are registered as clickable for
                // this ad.
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);

                // Register the Title and CTA button to listen for clicks.
                nativeAd.registerViewForInteraction(nativeAdContainer, clickableViews);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(TAG, "[facebook native] onAdClicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(TAG, "[facebook native] onImpression");
            }

        });

        // Initiate a request to load an ad.
        nativeAd.loadAd();
    }

    /**
     * Builds an InMobi banner row at pos. On load failure or dismissal the banner is removed and
     * its container hidden, but only a failure tries the secondary partner; onAdDisplayed calls
     * notifyDataSetChanged so the list lays rows out again with the banner showing.
     */
    private void adPartnerInMobiBanner(final AdPartnerObj.AdPartner primAd, final AdPartnerObj.AdPartner secAd, final int pos, final ViewGroup viewGroup) {
        // InMobi placement ids must parse as a long. A non-numeric id throws NumberFormatException
        // before this method caches a view; from addAdsList, that exception is caught there and
        // the empty row cached there stays.
        long placementId = Long.parseLong(primAd.getPlacementId().trim());
        final InMobiBanner bannerAd = new InMobiBanner(activity, placementId);

        View v = inflater.inflate(R.layout.base_item_ad_partner, viewGroup, false);
        // Cached only after the id has parsed and the banner has been created, so a failure before
        // this point keeps the earlier entry at pos.
        adsContents.put(pos, v);

        //init ads
        final RelativeLayout adContainer = (RelativeLayout) v.findViewById(R.id.ad_inmobi_banner);

        bannerAd.setAnimationType(InMobiBanner.AnimationType.ROTATE_HORIZONTAL_AXIS);
        // Set the listener for callback
        bannerAd.setListener(new InMobiBanner.BannerAdListener() {

            @Override
            public void onAdLoadSucceeded(InMobiBanner banner) {
                Log.d(TAG, "[inmobi banner] onAdLoadSucceeded");
            }

            @Override
            public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus requestStatus) {
                Log.d(TAG, "[inmobi banner] onAdLoadFailed: " + requestStatus.getMessage());
                adContainer.removeView(bannerAd);
                adContainer.setVisibility(View.GONE);
                if (secAd != null) {
                    adSecondPartnerBanner(secAd, pos, viewGroup);
                }
            }

            @Override
            public void onAdDisplayed(InMobiBanner banner) {
                // Rebinding makes the list measure this row again now that the banner has content.
                Log.d(TAG, "[inmobi banner] onAdDisplayed");
                //update the layout
                notifyDataSetChanged();
            }

            @Override
            public void onAdDismissed(InMobiBanner banner) {
                Log.d(TAG, "[inmobi banner] onAdDismissed");
                adContainer.removeView(bannerAd);
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdInteraction(InMobiBanner banner, Map<Object, Object> params) {
                Log.d(TAG, "[inmobi banner] onAdInteraction");
            }

            @Override
            public void onUserLeftApplication(InMobiBanner banner) {
                Log.d(TAG, "[inmobi banner] onUserLeftApplication");
            }

            @Override
            public void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> params) {
                Log.d(TAG, "[inmobi banner] onAdRewardActionCompleted");
            }

        });

        // The banner is full width and Util.toPixelUnits(50) tall, centred horizontally, and its
        // container is made visible before the load starts.
        int height = Util.toPixelUnits(50);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                height);

        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bannerAd.setLayoutParams(layoutParams);
        adContainer.setVisibility(View.VISIBLE);
        adContainer.addView(bannerAd);

        Log.d(TAG, "[inmobi banner] load placement id: " + placementId);
        bannerAd.load(activity);
    }

    /**
     * Unlike the banner, this caches its row before parsing the id, so a non-numeric id leaves
     * this method's empty row at pos. On success the icon, title, description, call-to-action and
     * the SDK's primary view are put into the row and the list rebinds; on failure the secondary
     * partner, if any, takes over.
     */
    private void adPartnerInMobiNative(final AdPartnerObj.AdPartner primAd, final AdPartnerObj.AdPartner secAd, final int pos, final ViewGroup viewGroup) {
        View v = inflater.inflate(R.layout.base_item_ad_partner, viewGroup, false);
        adsContents.put(pos, v);

        long placementId = Long.parseLong(primAd.getPlacementId().trim());
        InMobiNative adNative = new InMobiNative(activity, placementId, new InMobiNative.NativeAdListener() {
            @Override
            public void onAdLoadSucceeded(@NonNull final InMobiNative inMobiNative) {
                Log.d(TAG, "[inmobi native] onAdLoadSucceeded");
                // Picasso loads the icon asynchronously through the application context.
                Picasso.with(context).load(inMobiNative.getAdIconUrl()).into((ImageView) v.findViewById(R.id.ad_icon));
                ((TextView) v.findViewById(R.id.ad_title)).setText(inMobiNative.getAdTitle());
                ((TextView) v.findViewById(R.id.ad_description)).setText(inMobiNative.getAdDescription());

                final ViewGroup adContainer = (ViewGroup) v.findViewById(R.id.ad_inmobi_native_stream);
                Button actionBtn = (Button) v.findViewById(R.id.ad_action_btn);
                actionBtn.setText(inMobiNative.getAdCtaText());
                // A click on the button is reported to the SDK, which also opens the ad's landing
                // page.
                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inMobiNative.reportAdClickAndOpenLandingPage();
                    }
                });

                FrameLayout content = (FrameLayout) v.findViewById(R.id.ad_content);
                MediaView nativeAdMedia = (MediaView) v.findViewById(R.id.native_ad_media);
                // The MediaView slot serves only the Facebook path, so it is hidden here and the
                // InMobi view goes into ad_content instead.
                nativeAdMedia.setVisibility(View.GONE);

                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // The primary view is requested at the full screen width in pixels, with the
                // native container passed as its parent.
                content.addView(inMobiNative.getPrimaryViewOfWidth(content, adContainer, displayMetrics.widthPixels));

                adContainer.setVisibility(View.VISIBLE);
                // notifyDataSetChanged makes the list call getView again, which returns this same
                // cached row, now filled.
                notifyDataSetChanged();
            }

            @Override
            public void onAdLoadFailed(@NonNull InMobiNative inMobiNative, @NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {
                Log.d(TAG, "[inmobi native] onAdLoadFailed");
                // The fallback builds a fresh row at pos, so the row filled by this method is no
                // longer the one getView returns.
                if (secAd != null) {
                    adSecondPartnerNative(secAd, pos, viewGroup);
                }
            }

            @Override
            public void onAdFullScreenDismissed(InMobiNative inMobiNative) {
                Log.d(TAG, "[inmobi native] onAdFullScreenDismissed");
            }

            @Override
            public void onAdFullScreenWillDisplay(InMobiNative inMobiNative) {
                Log.d(TAG, "[inmobi native] onAdFullScreenWillDisplay");
            }

            @Override
            public void onAdFullScreenDisplayed(InMobiNative inMobiNative) {
                Log.d(TAG, "[inmobi native] onAdFullScreenDisplayed");
            }

            @Override
            public void onUserWillLeaveApplication(InMobiNative inMobiNative) {
                Log.d(TAG, "[inmobi native] onUserWillLeaveApplication");
            }

            @Override
            public void onAdImpressed(@NonNull InMobiNative inMobiNative) {
                Log.d(TAG, "[inmobi native] onAdImpressed");
            }

            @Override
            public void onAdClicked(@NonNull InMobiNative inMobiNative) {
                Log.d(TAG, "[inmobi native] onAdClicked");
            }

            @Override
            public void onMediaPlaybackComplete(@NonNull InMobiNative inMobiNative) {
                Log.d(TAG, "[inmobi native] onMediaPlaybackComplete");
            }

            @Override
            public void onAdStatusChanged(@NonNull InMobiNative inMobiNative) {
                Log.d(TAG, "[inmobi native] onAdStatusChanged");
            }
        });

        Log.d(TAG, "[inmobi native] load placement id: " + placementId);
        // Starts the load; the listener above runs later, after getView has already returned the
        // empty row.
        adNative.load(activity);
    }

    /**
     * Dispatches a fallback banner by the secondary's partner name, passing null as its own
     * secondary so no further fallback follows. An unknown name does nothing, and the failed
     * primary's row stays cached at pos.
     */
    private void adSecondPartnerBanner(AdPartnerObj.AdPartner secAd, int pos, ViewGroup viewGroup) {
        if (secAd.getPartnerName().equalsIgnoreCase("inmobi")) {
            adPartnerInMobiBanner(secAd, null, pos, viewGroup);
        } else if (secAd.getPartnerName().equalsIgnoreCase("facebook")) {
            adPartnerFacebookBanner(secAd, null, pos, viewGroup);
        }
    }

    /**
     * Same dispatch for native ads: the matching partner gets a null secondary, and an unknown
     * name leaves the failed primary's row at pos.
     */
    private void adSecondPartnerNative(AdPartnerObj.AdPartner secAd, int pos, ViewGroup viewGroup) {
        if (secAd.getPartnerName().equalsIgnoreCase("inmobi")) {
            adPartnerInMobiNative(secAd, null, pos, viewGroup);
        } else if (secAd.getPartnerName().equalsIgnoreCase("facebook")) {
            adPartnerFacebookNative(secAd, null, pos, viewGroup);
        }
    }


}
