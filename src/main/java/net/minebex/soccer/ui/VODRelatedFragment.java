/*
 * Shows the items related to one video as a vertical list of rows, and opens the matching screen,
 * app or store page when a row is tapped. newInstance packs a VideoObj and a RelatedContentObj
 * into the fragment arguments. onCreate reads them back, and onCreateView finds the container
 * views, sets the title and calls setRelatedContent to build the rows. Quiz, voting, file,
 * deeplink and menu items each get one row from the same item layout, appended in that order.
 * refreshRelatedContent swaps in a new RelatedContentObj and rebuilds; it needs onCreateView to
 * have run, since the inflater and containers are only set there.
 */
package net.minebex.soccer.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import net.minebex.soccer.R;
import net.minebex.soccer.manager.ActivityManager;
import net.minebex.soccer.ui.content.DeeplinkObj;
import net.minebex.soccer.ui.content.FileObj;
import net.minebex.soccer.ui.content.MenuObj;
import net.minebex.soccer.ui.content.QuizObj;
import net.minebex.soccer.ui.content.RelatedContentObj;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.ui.content.VotingObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.util.Log;

/**
 * Nothing here writes to savedInstanceState, so after the framework re-creates the fragment, its
 * content comes only from the arguments again.
 */
public class VODRelatedFragment extends Fragment {

    private static final String TAG = VODRelatedFragment.class.getSimpleName();

    /**
     * Argument keys: newInstance writes each object under a key and onCreate reads it back under
     * the same key, so both places must change together.
     */
    private static final String VIDEO_OBJ_EXTRA = "videoobj";
    private static final String RELATED_OBJ_EXTRA = "relatedobj";
    /**
     * Both are read from the arguments in onCreate. videoObj only supplies the title, while
     * relatedContentObj supplies the rows and is replaced by refreshRelatedContent.
     */
    private VideoObj videoObj;
    private RelatedContentObj relatedContentObj;

    /**
     * Set in onCreateView and null before it. Rows go into relatedContentView, and noRelatedTx is
     * shown only when a build adds zero rows.
     */
    private LinearLayout relatedContentView;
    private TextView noRelatedTx;
    private View relatedContainerView;

    /**
     * True once setRelatedContent has finished a build. While it is true, that method returns
     * without adding rows, so a second call cannot add each item twice; onCreateView and
     * refreshRelatedContent clear it before building.
     */
    private boolean isAlreadySetupContent = false;
    /**
     * Taken from the application context in onCreateView and used for every row, so rows are
     * inflated with the application's theme rather than the activity's.
     */
    private LayoutInflater layoutInflater;

    /**
     * The framework keeps the arguments Bundle and hands it back when it re-creates the fragment,
     * so the objects are stored there rather than only in fields. Both types must be Serializable
     * for putSerializable to compile, and either may be null.
     */
    public static VODRelatedFragment newInstance(VideoObj videoObj, RelatedContentObj relatedContentObj) {
        VODRelatedFragment f = new VODRelatedFragment();
        Bundle args = new Bundle();
        args.putSerializable(VIDEO_OBJ_EXTRA, videoObj);
        args.putSerializable(RELATED_OBJ_EXTRA, relatedContentObj);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was made by newInstance: with no arguments set, getArguments()
        // returns null and these reads throw.
        videoObj = (VideoObj)getArguments().getSerializable(VIDEO_OBJ_EXTRA);
        relatedContentObj = (RelatedContentObj)getArguments().getSerializable(RELATED_OBJ_EXTRA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.vod_related_fragment, container, false);

        layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        relatedContainerView = v.findViewById(R.id.related_container_panel);
        relatedContentView = (LinearLayout) v.findViewById(R.id.related_content_panel);
        noRelatedTx = (TextView) v.findViewById(R.id.no_content);

        TextView titleTx = (TextView) v.findViewById(R.id.title_tx);
        // With no video or no title, the text view keeps whatever the layout gives it.
        if (videoObj != null && videoObj.getTitle() != null) {
            titleTx.setText(videoObj.getTitle());
        }

        // Rows are built here, once the container views above are found, because setRelatedContent
        // adds into relatedContentView. A view made again (the fragment kept) has no rows yet, so
        // the flag is cleared first.
        isAlreadySetupContent = false;
        // setRelatedContent calls getters on this object straight away, so the arguments must
        // carry a non-null RelatedContentObj.
        setRelatedContent(relatedContentObj);

        return v;
    }

    /**
     * This override and onViewCreated only call the superclass; all view setup is done in
     * onCreateView.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * Replaces the shown rows with those of the given object. A null argument is still stored and
     * still clears the flag, but it leaves the current rows on screen and builds nothing.
     */
    public void refreshRelatedContent(RelatedContentObj relatedContentObj) {
        Log.d(TAG, "refresh related content");
        // Cleared before the build so that setRelatedContent does not return early because of an
        // earlier build.
        isAlreadySetupContent = false;
        this.relatedContentObj = relatedContentObj;
        if (relatedContentObj != null) {
            try {
                // Old rows must go first, or the new ones would be appended after them. If
                // onCreateView has not run yet, the container is null and the resulting exception
                // is only printed here.
                relatedContentView.removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }

            setRelatedContent(relatedContentObj);
        }
    }

    /**
     * Builds one row per item, in the order quiz, voting, file, deeplink, menu, and counts the
     * rows to decide whether the empty message is shown. Each of the five lists may be null or
     * empty and is then skipped. Example: two quizzes, a null voting list and one menu give 3 rows
     * and hide the message; five empty lists give 0 and show it.
     */
    private void setRelatedContent(RelatedContentObj relatedContentObj) {
        if (!isAlreadySetupContent) {
            // Inflating without a root drops the item layout's own LayoutParams, so every row gets
            // these instead: full width, height of its content, no margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);

            int counterRelatedContent = 0;

            // Any list may be null (checked below); a null one is logged as 0.
            Log.d(TAG, "setRelatedContent quiz -- " + (relatedContentObj.getQuizObjList() == null ? 0 : relatedContentObj.getQuizObjList().size())
                    + " voting -- " + (relatedContentObj.getVotingObjList() == null ? 0 : relatedContentObj.getVotingObjList().size())
                    + " upload -- " + (relatedContentObj.getFileObjList() == null ? 0 : relatedContentObj.getFileObjList().size())
                    + " deeplink -- " + (relatedContentObj.getDeeplinkObjList() == null ? 0 : relatedContentObj.getDeeplinkObjList().size())
                    + " menu -- " + (relatedContentObj.getMenuObjList() == null ? 0 : relatedContentObj.getMenuObjList().size()));

            if (relatedContentObj.getQuizObjList() != null && relatedContentObj.getQuizObjList().size() > 0) {
                for (final QuizObj obj : relatedContentObj.getQuizObjList()) {
                    // A null root means the row is not attached here; it is added to
                    // relatedContentView at the end of the loop.
                    View view = layoutInflater.inflate(R.layout.base_item_default, null);
                    View clickableVi = view.findViewById(R.id.clickable_panel);
                    TextView titleTx = (TextView) view.findViewById(R.id.title_tx);
                    TextView descTx = (TextView) view.findViewById(R.id.desc_tx);
                    TextView scheduleTx = (TextView) view.findViewById(R.id.update_tx);
                    TextView liveNowTx = (TextView) view.findViewById(R.id.live_now_tx);
                    final ImageView photoIv = (ImageView) view.findViewById(R.id.photo_iv);
                    ImageView playIv = (ImageView) view.findViewById(R.id.video_play_iv);

                    clickableVi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tap opens the quiz screen with the item's endpoint and title,
                            // and does nothing when the endpoint is null.
                            if (obj.getQuestionEndpoint() != null) {
                                startActivity(QuizDetailsActivity.createIntent(getActivity(), obj.getQuestionEndpoint(), obj.getTitle()));
                            }
                        }
                    });

                    titleTx.setText(obj.getTitle());
                    // Every row in this fragment hides the play icon and the description; only
                    // quiz, voting and file rows may show the live label and the schedule.
                    playIv.setVisibility(View.GONE);

                    // Visibility is set in both branches, so the row does not depend on the
                    // layout's default state for the live label or the schedule.
                    if (obj.isLiveNow()) {
                        liveNowTx.setText(getString(R.string.live_text));
                        liveNowTx.setVisibility(View.VISIBLE);
                    } else {
                        liveNowTx.setVisibility(View.GONE);
                    }

                    if (obj.getSchedule() != null) {
                        scheduleTx.setText(obj.getSchedule());
                        scheduleTx.setVisibility(View.VISIBLE);
                    } else {
                        scheduleTx.setVisibility(View.GONE);
                    }

                    titleTx.setMaxLines(3);
                    descTx.setVisibility(View.GONE);

                    // Glide.with(this) ties the request to this fragment's lifecycle, pausing it
                    // when the fragment stops and clearing it when the fragment is destroyed. The
                    // loaded bitmap is put on the row's ImageView in onResourceReady.
                    Glide.with(this)
                            .load(obj.getImageSmallUrl())
                            .asBitmap()
                            .error(R.drawable.placeholder200)
                            .placeholder(R.drawable.placeholder200)
                            .into(new SimpleTarget<Bitmap>() {

                                @Override
                                public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    photoIv.setImageBitmap(bitmap);
                                }
                            });

                    counterRelatedContent++;
                    // The middle argument is an index, not a size: MATCH_PARENT equals -1, and
                    // addView treats index -1 as append, so rows keep the order in which they are
                    // built.
                    relatedContentView.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, params);
                }
            }

            if (relatedContentObj.getVotingObjList() != null && relatedContentObj.getVotingObjList().size() > 0) {
                for (final VotingObj obj : relatedContentObj.getVotingObjList()) {
                    View view = layoutInflater.inflate(R.layout.base_item_default, null);
                    View clickableVi = view.findViewById(R.id.clickable_panel);
                    TextView titleTx = (TextView) view.findViewById(R.id.title_tx);
                    TextView descTx = (TextView) view.findViewById(R.id.desc_tx);
                    TextView scheduleTx = (TextView) view.findViewById(R.id.update_tx);
                    TextView liveNowTx = (TextView) view.findViewById(R.id.live_now_tx);
                    final ImageView photoIv = (ImageView) view.findViewById(R.id.photo_iv);
                    ImageView playIv = (ImageView) view.findViewById(R.id.video_play_iv);

                    clickableVi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Works like the quiz row except that the tap opens the voting screen;
                            // again, a null endpoint makes the tap do nothing.
                            if (obj.getQuestionEndpoint() != null) {
                                startActivity(VotingDetailsActivity.createIntent(getActivity(), obj.getQuestionEndpoint(), obj.getTitle()));
                            }
                        }
                    });

                    titleTx.setText(obj.getTitle());
                    playIv.setVisibility(View.GONE);

                    if (obj.isLiveNow()) {
                        liveNowTx.setText(getString(R.string.live_text));
                        liveNowTx.setVisibility(View.VISIBLE);
                    } else {
                        liveNowTx.setVisibility(View.GONE);
                    }

                    if (obj.getSchedule() != null) {
                        scheduleTx.setText(obj.getSchedule());
                        scheduleTx.setVisibility(View.VISIBLE);
                    } else {
                        scheduleTx.setVisibility(View.GONE);
                    }

                    titleTx.setMaxLines(3);
                    descTx.setVisibility(View.GONE);

                    Glide.with(this)
                            .load(obj.getImageSmallUrl())
                            .asBitmap()
                            .error(R.drawable.placeholder200)
                            .placeholder(R.drawable.placeholder200)
                            .into(new SimpleTarget<Bitmap>() {

                                @Override
                                public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    photoIv.setImageBitmap(bitmap);
                                }
                            });

                    counterRelatedContent++;
                    relatedContentView.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, params);
                }
            }

            if (relatedContentObj.getFileObjList() != null && relatedContentObj.getFileObjList().size() > 0) {
                for (final FileObj obj : relatedContentObj.getFileObjList()) {
                    View view = layoutInflater.inflate(R.layout.base_item_default, null);
                    View clickableVi = view.findViewById(R.id.clickable_panel);
                    TextView titleTx = (TextView) view.findViewById(R.id.title_tx);
                    TextView descTx = (TextView) view.findViewById(R.id.desc_tx);
                    TextView scheduleTx = (TextView) view.findViewById(R.id.update_tx);
                    TextView liveNowTx = (TextView) view.findViewById(R.id.live_now_tx);
                    final ImageView photoIv = (ImageView) view.findViewById(R.id.photo_iv);
                    ImageView playIv = (ImageView) view.findViewById(R.id.video_play_iv);

                    clickableVi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // File rows have no guard: a tap always starts the upload screen with
                            // the whole FileObj.
                            startActivity(VideoUpload.createIntent(getActivity(), obj));
                        }
                    });

                    titleTx.setText(obj.getTitle());
                    playIv.setVisibility(View.GONE);

                    // Live label and schedule follow the same rules as in quiz and voting rows.
                    if (obj.isLiveNow()) {
                        liveNowTx.setText(getString(R.string.live_text));
                        liveNowTx.setVisibility(View.VISIBLE);
                    } else {
                        liveNowTx.setVisibility(View.GONE);
                    }

                    if (obj.getSchedule() != null) {
                        scheduleTx.setText(obj.getSchedule());
                        scheduleTx.setVisibility(View.VISIBLE);
                    } else {
                        scheduleTx.setVisibility(View.GONE);
                    }

                    titleTx.setMaxLines(3);
                    descTx.setVisibility(View.GONE);

                    Glide.with(this)
                            .load(obj.getImageSmallUrl())
                            .asBitmap()
                            .error(R.drawable.placeholder200)
                            .placeholder(R.drawable.placeholder200)
                            .into(new SimpleTarget<Bitmap>() {

                                @Override
                                public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    photoIv.setImageBitmap(bitmap);
                                }
                            });

                    counterRelatedContent++;
                    relatedContentView.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, params);
                }
            }

            if (relatedContentObj.getDeeplinkObjList() != null && relatedContentObj.getDeeplinkObjList().size() > 0) {
                for (final DeeplinkObj obj : relatedContentObj.getDeeplinkObjList()) {
                    View view = layoutInflater.inflate(R.layout.base_item_default, null);
                    View clickableVi = view.findViewById(R.id.clickable_panel);
                    TextView titleTx = (TextView) view.findViewById(R.id.title_tx);
                    TextView descTx = (TextView) view.findViewById(R.id.desc_tx);
                    TextView scheduleTx = (TextView) view.findViewById(R.id.update_tx);
                    TextView liveNowTx = (TextView) view.findViewById(R.id.live_now_tx);
                    final ImageView photoIv = (ImageView) view.findViewById(R.id.photo_iv);
                    ImageView playIv = (ImageView) view.findViewById(R.id.video_play_iv);

                    clickableVi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // First tries to open the item's own deeplink in whichever app
                                // handles it. Any exception, such as ActivityNotFoundException
                                // when nothing handles the URI, falls through to the store
                                // fallback below.
                                String url = obj.getAppDeeplinkUri();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                Log.d(TAG, "deeplink - " + url);
                            } catch (Exception e) {
                                // Falls back to the store only when a package name is set; with
                                // none, the tap ends with nothing opened.
                                if (obj.getAppPackageName() != null && !obj.getAppPackageName().isEmpty()) {
                                    try {
                                        // The market: scheme opens a store app. If no app handles
                                        // it, the web page for the same package id is tried
                                        // instead, and a failure there is not caught.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + obj.getAppPackageName())));
                                    }
                                    catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + obj.getAppPackageName())));
                                    }
                                }
                            }
                        }
                    });

                    titleTx.setText(obj.getTitle());
                    playIv.setVisibility(View.GONE);
                    // Deeplink and menu rows never show the live label or the schedule.
                    liveNowTx.setVisibility(View.GONE);
                    scheduleTx.setVisibility(View.GONE);
                    titleTx.setMaxLines(3);
                    descTx.setVisibility(View.GONE);

                    Glide.with(this)
                            .load(obj.getImageSmallUrl())
                            .asBitmap()
                            .error(R.drawable.placeholder200)
                            .placeholder(R.drawable.placeholder200)
                            .into(new SimpleTarget<Bitmap>() {

                                @Override
                                public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    photoIv.setImageBitmap(bitmap);
                                }
                            });

                    counterRelatedContent++;
                    relatedContentView.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, params);
                }
            }

            if (relatedContentObj.getMenuObjList() != null && relatedContentObj.getMenuObjList().size() > 0) {
                for (final MenuObj obj : relatedContentObj.getMenuObjList()) {
                    View view = layoutInflater.inflate(R.layout.base_item_default, null);
                    View clickableVi = view.findViewById(R.id.clickable_panel);
                    TextView titleTx = (TextView) view.findViewById(R.id.title_tx);
                    TextView descTx = (TextView) view.findViewById(R.id.desc_tx);
                    TextView scheduleTx = (TextView) view.findViewById(R.id.update_tx);
                    TextView liveNowTx = (TextView) view.findViewById(R.id.live_now_tx);
                    final ImageView photoIv = (ImageView) view.findViewById(R.id.photo_iv);
                    ImageView playIv = (ImageView) view.findViewById(R.id.video_play_iv);

                    clickableVi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Menu taps go through ActivityManager, which receives the title, the
                            // item's next endpoint and the current activity to start from.
                            EndpointAPI endpointAPI = obj.getNextMenu();
                            ActivityManager.getInstance().startActivity(obj.getTitle(), endpointAPI, getActivity());
                        }
                    });

                    titleTx.setText(obj.getTitle());
                    playIv.setVisibility(View.GONE);
                    liveNowTx.setVisibility(View.GONE);
                    scheduleTx.setVisibility(View.GONE);
                    titleTx.setMaxLines(3);
                    descTx.setVisibility(View.GONE);

                    // Menu items supply their image through getImageSmall, unlike the other four
                    // types.
                    Glide.with(this)
                            .load(obj.getImageSmall())
                            .asBitmap()
                            .error(R.drawable.placeholder200)
                            .placeholder(R.drawable.placeholder200)
                            .into(new SimpleTarget<Bitmap>() {

                                @Override
                                public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    photoIv.setImageBitmap(bitmap);
                                }
                            });

                    counterRelatedContent++;
                    relatedContentView.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, params);
                }
            }

            // The counter covers all five lists, so the message shows only when no list added a
            // row.
            if (counterRelatedContent > 0) {
                noRelatedTx.setVisibility(View.GONE);
            } else {
                noRelatedTx.setVisibility(View.VISIBLE);
            }

            // Set only after every row is added, so a build that throws part way leaves the flag
            // false.
            isAlreadySetupContent = true;
        }
    }
}
