/*
 * Shows the comment thread for one video in a pull-to-refresh ListView, with a header row that
 * holds the compose box, the video title, the sort control and the signed-in user's avatar.
 * requestComment loads pages through APIManager and keeps the next-page endpoint from each reply,
 * so the scroll listener can fetch more as the user reaches the bottom. Pull-to-refresh and the
 * sort sheet both go through refrestComment to reload the first page. Posting goes through
 * submitComment, after a sign-in round trip when the stored account state is not signed in. The
 * fragment must be built with newInstance, and onCreateView must run before onViewCreated because
 * it sets the inflater used there.
 */
package net.minebex.soccer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.ui.adapter.CommentAdapter;
import net.minebex.soccer.ui.content.CommentObj;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

public class VODCommentFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private final static String TAG = VODCommentFragment.class.getSimpleName();
    /**
     * Bundle key that newInstance writes the video under and onCreate reads it back from.
     */
    private static final String VIDEO_OBJ_EXTRA = "videoobj";
    /**
     * Sort values sent as the sort_by request parameter; both are already lower case, so
     * refrestComment's lowercasing leaves them unchanged.
     */
    public static final String NEWEST_SORT = "newest";
    public static final String OLDEST_SORT = "oldest";

    /**
     * One-shot static flag, shared by every instance of this fragment. A successful load that
     * leaves the list empty clears it and asks the hosting VODDetailsActivity to show fragment 3.
     */
    public static boolean NEED_TO_REDIRECT = false;

    private TextView noContentTx;
    private ListView contentList;
    private CommentAdapter contentAdapter;
    /**
     * Loading row, inflated once in onCreateView and reused. It is added before a request only
     * when the list already has items, and removed by either response callback.
     */
    private View contentFooter;
    /**
     * Built from the application context in onCreateView; onViewCreated uses it to inflate the
     * header.
     */
    private LayoutInflater layoutInflater;

    private VideoObj videoObj;

    /**
     * Endpoint for the next page, taken from the last successful reply. Null stops the scroll
     * listener from loading more.
     */
    private EndpointAPI currentNextPage;

    private EditText messageEd;
    private ImageButton sendBtn;

    /**
     * Request code for the sign-in activity; onActivityResult posts the pending comment when it
     * comes back with RESULT_OK.
     */
    private final int OPEN_LOGIN_RESULT = 100;

    /**
     * True from the start of requestComment until a callback ends it. onScroll fires many times
     * while the list sits at the bottom, so this stops duplicate page requests.
     */
    private boolean isLoading = false;

    private ErrorView errorView;
    private ImageView photoProfileIv;

    private TextView sortCommentIv;
    /**
     * 0 for newest, 1 for oldest; onRefresh reads it to choose which sort to reload with.
     */
    private int currentIndexSortComment = 0;

    private View sortCommentPanel;
    /**
     * Sort used by retry and by paging requests, so later pages keep the order of the first one.
     */
    private String sortBy = NEWEST_SORT;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * onCreate reads the video back from the arguments, so creating the fragment any other way
     * leaves getArguments() null.
     */
    public static VODCommentFragment newInstance(VideoObj videoObj) {

        VODCommentFragment f = new VODCommentFragment();

        // Supply the video as an argument.
        Bundle args = new Bundle();

        args.putSerializable(VIDEO_OBJ_EXTRA, videoObj);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are restored by the framework when the fragment is recreated, so the video
        // survives configuration changes.
        videoObj = (VideoObj) getArguments().getSerializable(VIDEO_OBJ_EXTRA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.vod_comment_fragment, container , false);
        layoutInflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentFooter = layoutInflater.inflate(R.layout.content_list_footer, null);

        contentList = (ListView)v.findViewById(R.id.list_content);
        noContentTx = (TextView)v.findViewById(R.id.no_comment);
        errorView = (ErrorView)v.findViewById(R.id.error_view);
        swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.comment_swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

            // The header becomes position 0 of the list, so it scrolls away with the comments
            // instead of staying fixed.
            View headerContent = layoutInflater.inflate(R.layout.vod_comment_header_content, null);

            messageEd = (EditText) headerContent.findViewById(R.id.message_ed);
            // Turning off horizontal scrolling makes the text wrap, and the box grows up to five
            // lines.
            messageEd.setHorizontallyScrolling(false);
            messageEd.setMaxLines(5);

            TextView titleTx = (TextView) headerContent.findViewById(R.id.title_tx);
            titleTx.setText(videoObj.getTitle());

            sendBtn = (ImageButton) headerContent.findViewById(R.id.send_btn);
            sendBtn.setImageResource(R.drawable.bt_send_comment);

            // Header added before setAdapter, which older ListView versions require.
            contentList.addHeaderView(headerContent);
            contentAdapter = new CommentAdapter(getActivity());
            contentList.setAdapter(contentAdapter);

            sendBtn.setOnClickListener(this);

            errorView.setOnRetryListener(new RetryListener() {
                @Override
                public void onRetry() {
                    // Retry reloads the first page with the current sort.
                    if (VODCommentFragment.this.videoObj != null) {
                        requestComment(null, false, sortBy);
                    }
                }
            });

            ((EditText) headerContent.findViewById(R.id.message_ed)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Shows send only when the text has something besides whitespace. The
                    // collapsing replaces never turn non-empty text into empty, so only the trim
                    // decides; "  \n " gives "" and hides the button, while " hi " gives "hi" and
                    // shows it.
                    if (s.toString().trim().replaceAll("\n\n+", "\n\n").replaceAll(" +", " ").length() != 0) {
                        sendBtn.setVisibility(View.VISIBLE);
                    } else {
                        sendBtn.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            contentList.setOnItemClickListener(this);
            contentList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    if (!isLoading) {
                        // totalItemCount includes the header and any footer. With first 5, 6
                        // visible and a total of 11, 5 + 6 = 11 >= 11, so the next page is
                        // requested, but only when nothing is loading, a next page exists and the
                        // network is reported available.
                        int lastVisibleItem = firstVisibleItem + visibleItemCount;
                        if (lastVisibleItem >= totalItemCount) {
                            if (currentNextPage != null) {
                                if (Util.isAvailableNetwork(getActivity())) {
                                    requestComment(currentNextPage, true, sortBy);
                                }
                            }
                        }
                    }
                }
            });

        sortCommentPanel = headerContent.findViewById(R.id.panel_comment_sort);
        sortCommentIv = (TextView) headerContent.findViewById(R.id.comment_sort_iv);
        photoProfileIv = (ImageView) headerContent.findViewById(R.id.photo_iv);

        sortCommentIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogSortComment();
            }
        });

        // The avatar loads only for a signed-in account with a stored photo path. A value starting
        // with "http" is loaded as a URL and anything else as a local file, both decoded to
        // 300x300. Disk and memory caching are off so a new photo at the same path is picked up.
        String state = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_state_prop), PropertyTable.SIGNIN_NOT_YET_STATE);
        if (state.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
            String photoLocalPath = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_profile_photo_url),"");
            if(!photoLocalPath.isEmpty()) {
                Log.d(TAG, "photo: "+photoLocalPath);

                if (photoLocalPath.startsWith("http")) {
                    Glide.with(this)
                            .load(photoLocalPath)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .error(R.drawable.avatar)
                            .placeholder(R.drawable.avatar)
                            .into(new SimpleTarget<Bitmap>(300, 300) {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                                    photoProfileIv.setImageBitmap(bitmap);
                                }
                            });
                } else {
                    Glide.with(this)
                            .load(new File(photoLocalPath))
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .error(R.drawable.avatar)
                            .placeholder(R.drawable.avatar)
                            .into(new SimpleTarget<Bitmap>(300, 300) {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                                    photoProfileIv.setImageBitmap(bitmap);
                                }
                            });
                }
            }
        }

        // First load, with no endpoint and replacing rather than appending.
        requestComment(null, false, sortBy);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The comment text is still in the box after sign-in, so it is posted as it stands.
        if(requestCode == OPEN_LOGIN_RESULT && resultCode == Activity.RESULT_OK) {
            submitComment();
        }
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "Swipe refresh..");
        swipeRefreshLayout.setRefreshing(true);

        Application.getInstance().runInBackground(new Runnable() {
            public void run() {
                Application.getInstance().runOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        if(currentIndexSortComment==0) {
                            refrestComment(NEWEST_SORT);
                        }else{
                            refrestComment(OLDEST_SORT);
                        }

                    }
                }, 1000);
            }
        });

    }

    /**
     * Stores the lowercased sort for later paging and retry, but this request uses the argument
     * unchanged. The jump to the top runs right after the request is sent, so it acts on the items
     * already shown.
     */
    public void refrestComment(String sortby) {
        this.sortBy = sortby.toLowerCase();
        requestComment(null, false, sortby);
        if (!contentAdapter.isEmpty())
            contentList.setSelection(0);
    }

    /**
     * A null endpoint means the first page and is passed on as a null URL. isAppend is forwarded
     * to the adapter's addAll. Every outcome ends with isLoading cleared: the success finally, the
     * error listener or the outer catch.
     */
    private void requestComment(EndpointAPI endpointAPI, final boolean isAppend, final String sortBy) {
        try {
            // Set before anything else so the scroll listener cannot start a second request while
            // this one is being built.
            isLoading = true;

            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());
                    try {
                        if (response.getString("status").equalsIgnoreCase("ok")) {
                            JSONObject results = response.getJSONObject("results");

                            // The server total goes to the hosting activity only when that
                            // activity is a VODDetailsActivity.
                            if (results.has("total_comment")) {
                                int totalComment = results.getInt("total_comment");
                                if (getActivity() instanceof VODDetailsActivity) {
                                    VODDetailsActivity vodDetailsActivity = (VODDetailsActivity) getActivity();
                                    vodDetailsActivity.setCommentCount(totalComment);
                                }
                            }

                            if (!results.isNull("list")) {
                                JSONArray list = results.getJSONArray("list");
                                ArrayList<CommentObj> comments = new ArrayList<CommentObj>();

                                // An empty or null list leaves the adapter as it was.
                                if (list.length() != 0) {
                                    for (int i = 0; i < list.length(); i++) {
                                        JSONObject item = list.getJSONObject(i);
                                        CommentObj newComment = CommentObj.parseFrom(item);
                                        comments.add(newComment);
                                    }
                                    contentAdapter.addAll(comments, isAppend);
                                }
                            }

                            // Only a JSON object counts as a next page; a missing key or any other
                            // value sets it to null and ends paging.
                            if (results.has("next_page") && results.get("next_page") instanceof JSONObject) {
                                currentNextPage = EndpointAPI.parseFrom(results.getJSONObject("next_page"));
                            } else {
                                currentNextPage = null;
                            }

                            if (contentAdapter.isEmpty()) {
                                noContentTx.setVisibility(View.VISIBLE);

                                Log.d(TAG, "need to redirect -- " +NEED_TO_REDIRECT);

                                if(NEED_TO_REDIRECT) {

                                    // Cleared before switching so the redirect happens only once.
                                    NEED_TO_REDIRECT = false;
                                    ((VODDetailsActivity) getActivity()).setCurrentFragment(3);
                                }
                            } else {
                                noContentTx.setVisibility(View.GONE);
                            }
                        }

                    } catch (Exception e) {
                        // Any parse failure shows the empty-state text. A status other than "ok"
                        // changes nothing beyond the cleanup in finally.
                        e.printStackTrace();
                        noContentTx.setVisibility(View.VISIBLE);
                    } finally {
                        // Runs on success and on parse failure alike, ending the spinner, the
                        // loading flag and the footer.
                        Application.getInstance().hideProgressDialog(getActivity());
                        swipeRefreshLayout.setRefreshing(false);
                        isLoading = false;
                        // The footer is removed only if one was added, since it is only added when
                        // the list already had items.
                        if (contentList.getFooterViewsCount() != 0) {
                            contentList.removeFooterView(contentFooter);
                        }
                    }
                }
            };

            // The error path does the same cleanup as finally but leaves the list and the
            // empty-state text untouched and shows no message.
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, error.toString());
                    Application.getInstance().hideProgressDialog(getActivity());
                    swipeRefreshLayout.setRefreshing(false);
                    isLoading = false;
                    if (contentList.getFooterViewsCount() != 0) {
                        contentList.removeFooterView(contentFooter);
                    }
                }
            };

            // Credentials default to "" when nothing is stored, so a signed-out user still gets a
            // request with empty fields.
            String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), "");
            String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), "");
            String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_session_id_prop), "");

            String url = null;

            if (endpointAPI != null) {
                url = endpointAPI.getUrl();
            }

            ImmutableMap.Builder<String, String> builder =
                    ImmutableMap.<String, String>builder()
                            .put("username", username)
                            .put("user_id", userId)
                            .put("session_id", sessionId)
                            .put("video_id", String.valueOf(videoObj.getId()))
                            .put("sort_by", sortBy);

            // An id of -1 marks a video identified by content source and content id. Otherwise
            // both fields are sent as empty strings so the parameter set stays the same.
            if (videoObj.getId() == -1) {
                builder.put("content_source_id", String.valueOf(videoObj.getContentSourceId()));
                builder.put("content_id", videoObj.getContentId());
            } else {
                builder.put("content_source_id", "");
                builder.put("content_id", "");
            }
            Map<String, String> paramBody = builder.build();

            if (!contentAdapter.isEmpty()) {
                // From KitKat on, a footer can be added after the adapter is set. Older versions
                // need the adapter detached and reattached, then the last item selected so the
                // view stays at the bottom where the user scrolled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    contentList.addFooterView(contentFooter, null, false);
                } else {
                    contentList.setAdapter(null);
                    contentList.addFooterView(contentFooter, null, false);
                    contentList.setAdapter(contentAdapter);
                    contentList.setSelection(contentAdapter.getCount() - 1);
                }
            }

            APIManager.getInstance().videoCommentList(TAG, url, new ResponseAPIListener(getActivity(), success), error, paramBody);
        } catch (Exception e) {
            // No request went out, so nothing else ends the load (the view may not be made yet).
            isLoading = false;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void submitComment() {
        // Read when the request is built, so a submit after sign-in sends whatever is in the box
        // at that moment.
        final String message = messageEd.getText().toString();

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    if (response.getString("status").equalsIgnoreCase("ok")) {
                        JSONObject results = response.getJSONObject("results");
                        CommentObj newComment = CommentObj.parseFrom(results);
                        ArrayList<CommentObj> comments = new ArrayList<CommentObj>();
                        comments.add(newComment);
                        // On success the new comment is added through the adapter's add with true,
                        // the box is cleared, the empty-state text is hidden and the activity's
                        // comment count goes up by one.
                        contentAdapter.add(comments, true);

                        messageEd.setText("");
                        noContentTx.setVisibility(View.GONE);
                        if(getActivity() instanceof VODDetailsActivity) {
                            ((VODDetailsActivity) getActivity()).incrementCommentCount(1);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Hides the progress dialog that submitComment showed before sending, whether
                    // or not parsing succeeded.
                    Application.getInstance().hideProgressDialog(getActivity());
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                Application.getInstance().hideProgressDialog(getActivity());

                // NoConnectionError and NetworkError map to the no-internet text and a timeout to
                // its own text. Any other error uses its message, or "Unknown Error!" when that
                // message is null.
                String messageError = "Unknown Error!";
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.no_internet_connection);
                } else {
                    if (error.getMessage() != null) {
                        messageError = error.getMessage();
                    }
                }

                DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert), messageError);
                Application.getInstance().showSingleButtonDialog(getActivity(), dialogMessage, getString(R.string.dialog_ok_btn));
            }
        };

        String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), "");
        String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), "");
        String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_session_id_prop), "");


        ImmutableMap.Builder<String, String> builder =
                ImmutableMap.<String, String>builder()
                        .put("username", username)
                        .put("user_id", userId)
                        .put("session_id", sessionId)
                        .put("video_id", String.valueOf(videoObj.getId()))
                        .put("comment", message);

        if (videoObj.getId() == -1) {
            builder.put("content_source_id", String.valueOf(videoObj.getContentSourceId()));
            builder.put("content_id", videoObj.getContentId());
        } else {
            builder.put("content_source_id", "");
            builder.put("content_id", "");
        }
        Map<String, String> paramBody = builder.build();

        // Shown before the request; both callbacks hide it.
        Application.getInstance().showProgressDialog(getActivity(), null);
        APIManager.getInstance().videoCommentSubmit(TAG, new ResponseAPIListener(getActivity(), success), error, paramBody);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Handles only the send button; other ids fall through.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_btn:
                // The check is on the raw text, so whitespace passes here even though the text
                // watcher hides the button for it. Signed-in users post at once, and others go to
                // sign-in with the result code that onActivityResult waits for.
                if (!messageEd.getText().toString().isEmpty()) {
                    String state = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_state_prop), PropertyTable.SIGNIN_NOT_YET_STATE);
                    if (state.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
                        submitComment();
                    }else {
                        startActivityForResult(SignInActivity.createIntent(getActivity(),true), OPEN_LOGIN_RESULT);
                    }
                } else {
                    // Empty text gets an info dialog instead of a request.
                    DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_info),  getString(R.string.enter_message_comment_alert));
                    Application.getInstance().showSingleButtonDialog(getActivity(), dialogMessage, getString(R.string.dialog_ok_btn));
                }
                break;
        }
    }

    /**
     * The sheet is built from the sort menu, so which is the chosen item's id. Each choice records
     * its index for onRefresh and reloads from the first page; any other id does nothing.
     */
    private void dialogSortComment() {
        new BottomSheet.Builder(getActivity())
                .title("Urutkan komentar: ")
                .sheet(R.menu.menu_comment_sort).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.newest:
                        currentIndexSortComment = 0;
                        refrestComment(NEWEST_SORT);
                        break;
                    case R.id.oldest:
                        currentIndexSortComment = 1;
                        refrestComment(OLDEST_SORT);
                        break;
                    default:
                        break;
                }
            }
        }).show();
    }
}
