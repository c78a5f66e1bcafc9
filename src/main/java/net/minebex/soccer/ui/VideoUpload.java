/*
 * Runs a two-page video upload flow: an info page and an upload page, both SlideViews that call
 * back into this activity through the delegate interface for alerts, progress dialogs, activity
 * launches and page changes. The upload description (a FileObj) arrives either serialized in the
 * launch intent or fetched from an endpoint URL. The user then records a video with the camera or
 * picks an mp4 file. The video goes through VideoEditor and a conversion step, or straight to the
 * upload page, as a FileUploadInfo carrying parameters copied from the FileObj. Upload progress
 * arrives through an application-wide listener registered in onCreate and removed in onDestroy,
 * and is forwarded to the upload page.
 */
package net.minebex.soccer.ui;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.util.List;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.OnUploadingVideo;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.AnalitycsManager;
import net.minebex.soccer.manager.FileLoader;
import net.minebex.soccer.ui.content.FileObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.FileUploadInfo;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.ui.helper.SlideView;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.media.MediaController;

import org.json.JSONObject;

public class VideoUpload extends ManagedActivity implements SlideView.SlideViewDelegate, OnUploadingVideo {

    /**
     * Also passed as the request tag to APIManager.getMenuId.
     */
    private static final String TAG = VideoUpload.class.getSimpleName();
    /**
     * Key under which VideoEditor returns a FileUploadInfo, and under which openUploaderPage hands
     * that object to the upload page.
     */
    public static final String VIDEO_EDITED_EXTRA = "video_edit";
    public static final String FILE_UPLOAD_EXTRA = "file_upload_extra";
    public static final String ENDPOINT_EXTRA = "endpoint_extra";

    private Toolbar toolbar;
    private MenuItem shareMenu;
    private FileObj fileObj;
    /**
     * Indexes into views: the INFO_PAGE view is cast to VideoUploadFirst and the UPLOAD_PAGE view
     * to VideoUploadSecond, so the layout must supply those types at these positions.
     */
    public static int INFO_PAGE = 0;
    public static int UPLOAD_PAGE = 1;
    /**
     * Absolute path of the file the camera app was asked to write to in takeVideo; it is read and
     * cleared when the OPEN_RECORD result comes back.
     */
    private String currentPicturePath;
    /**
     * Request codes that onActivityResult uses to tell results apart; OPEN_LOGIN_RESULT is checked
     * whatever the result code, the other three only on RESULT_OK.
     */
    private final int OPEN_EDITOR = 111;
    private final int OPEN_RECORD = 112;
    private final int OPEN_BROWSE = 113;
    private final int OPEN_LOGIN_RESULT = 100;

    /**
     * The two pages, filled from the layout in onCreate and indexed by INFO_PAGE and UPLOAD_PAGE.
     */
    private SlideView[] views = new SlideView[2];
    /**
     * Page shown before the last setPage call; prevPage returns to it, so only one step of history
     * is kept.
     */
    private int prevViewNum = 0;
    /**
     * Index of the visible page, read from saved state under "currentViewNum" in onCreate and
     * updated by every setPage call.
     */
    private int currentViewNum = 0;

    /**
     * Use when the FileObj is already at hand; onCreate then fills the page without a network
     * request.
     */
    public static Intent createIntent(Context context, FileObj fileObj) {
        Intent intent = new Intent(context, VideoUpload.class);
        intent.putExtra(FILE_UPLOAD_EXTRA, fileObj);
        return intent;
    }

    /**
     * Use when only an endpoint is known; onCreate fetches the FileObj from the endpoint's URL.
     */
    public static Intent createIntent(Context context, EndpointAPI endpointAPI) {
        Intent intent = new Intent(context, VideoUpload.class);
        intent.putExtra(ENDPOINT_EXTRA, endpointAPI);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_uploader_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // If either id is absent, findViewById gives null and the loop below skips that slot.
        views[0] = (SlideView) findViewById(R.id.video_uploader_first);
        views[1] = (SlideView) findViewById(R.id.video_uploader_second);

        if(savedInstanceState != null) {
            currentViewNum = savedInstanceState.getInt("currentViewNum", 0);
        }
        for (int i = 0; i < views.length; i++) {
            SlideView v = views[i];
            if (v != null) {
                v.delegate = this;
                // Only the current page starts visible, so a later setPage slides from exactly one
                // shown view.
                v.setVisibility(currentViewNum == i ? View.VISIBLE : View.GONE);
            }
        }

        if(getIntent().hasExtra(FILE_UPLOAD_EXTRA)) {
            fileObj = (FileObj) getIntent().getSerializableExtra(FILE_UPLOAD_EXTRA);
            Bundle args = new Bundle();
            args.putSerializable(FILE_UPLOAD_EXTRA, fileObj);
            // Re-shows the current page to pass the FileObj into its setParams and onShow;
            // back=false places the page's start position off the right edge.
            setPage(currentViewNum, false, args, false);
        } else if(getIntent().hasExtra(ENDPOINT_EXTRA)) {
            EndpointAPI endpointAPI = (EndpointAPI) getIntent().getSerializableExtra(ENDPOINT_EXTRA);
            // Runs on the Volley response; only a status equal to "ok", ignoring case, yields a
            // FileObj and a page update. Any other status only hides the progress dialog.
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());
                    try {
                        if(response.getString("status").equalsIgnoreCase("ok")) {
                            JSONObject results = response.getJSONObject("results");
                            fileObj = FileObj.parse(results);
                            // The response can arrive before onCreateOptionsMenu has run. In that
                            // case shareMenu is null and onCreateOptionsMenu applies the same
                            // visibility rule from fileObj itself.
                            if(fileObj != null && shareMenu != null) {
                                if(fileObj.getShareUrl() != null) {
                                    shareMenu.setVisible(true);
                                } else {
                                    shareMenu.setVisible(false);
                                }
                            }

                            Bundle args = new Bundle();
                            args.putSerializable(FILE_UPLOAD_EXTRA, fileObj);
                            setPage(currentViewNum, false, args, false);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    } finally {
                        // In finally, so the dialog is hidden after success, a non-ok status and a
                        // JSON parsing failure alike.
                        Application.getInstance().hideProgressDialog(VideoUpload.this);
                    }
                }
            };
            // A failed request leaves fileObj unset and only shows a one-button alert.
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, error.toString());
                    Application.getInstance().hideProgressDialog(VideoUpload.this);
                    DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert), "Sorry, something error in our server");
                    Application.getInstance().showSingleButtonDialog(VideoUpload.this, dialogMessage,
                            getString(R.string.dialog_ok_btn));
                }
            };
            APIManager.getInstance().getMenuId(TAG, endpointAPI.getUrl(), success, error);
        }

        // From here on progress() receives upload updates until onDestroy removes the listener.
        Application.getInstance().addListener(OnUploadingVideo.class, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_screen, menu);

        // The share item is shown only when fileObj has a share URL, the same rule the network
        // callback applies.
        shareMenu = menu.findItem(R.id.menu_text);
        shareMenu.setIcon(R.drawable.ic_share_menu);
        if(fileObj != null && fileObj.getShareUrl() != null) {
            shareMenu.setVisible(true);
        } else {
            shareMenu.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:finish();break;
            case R.id.menu_text:
                // Shares the FileObj's title and share URL, then records a share event for
                // analytics.
                Application.getInstance().shareIntent(fileObj.getTitle(), fileObj.getShareUrl());
                AnalitycsManager.getInstance().hit(AnalitycsManager.EVENT_CATEGORY, AnalitycsManager.EVENT_SHARE_ACTION, "video-upload", -1);
                break;
        }
        // Returns true for every item, so even unhandled ids are reported as consumed.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the addListener in onCreate, so progress is no longer delivered to a destroyed
        // activity.
        Application.getInstance().removeListener(OnUploadingVideo.class, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            //video recorded
            if (requestCode == OPEN_RECORD) {
                String videoPath = null;
                try {
                    Log.d(TAG, "video path " + currentPicturePath);
                    // If the camera wrote to the file requested in takeVideo, the returned intent
                    // is dropped so that file wins over whatever URI the camera app reports.
                    if(data != null && currentPicturePath != null && new File(currentPicturePath).exists()){
                        data = null;
                    }

                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            Log.d(TAG, "video record uri " + uri.toString());
                            videoPath = FileLoader.getInstance().getPath(uri);
                            Log.d(TAG, "resolved path = " + videoPath);
                            // When the resolved path does not exist on disk, the requested output
                            // file is used instead.
                            if (!new File(videoPath).exists()) {
                                videoPath = currentPicturePath;
                            }
                        } else {
                            videoPath = currentPicturePath;
                        }
                        FileLoader.getInstance().addMediaToGallery(currentPicturePath);
                        currentPicturePath = null;
                    }

                    // Reached when no intent came back, or when it was dropped above. The
                    // requested file is used only if it exists; otherwise videoPath stays null.
                    if (videoPath == null && currentPicturePath != null) {
                        File f = new File(currentPicturePath);
                        if (f.exists()) {
                            videoPath = currentPicturePath;
                        }
                        currentPicturePath = null;
                    }

                    // The editor is opened only on API 16 and above; on older versions the
                    // recording is only logged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        openVideoEditor(videoPath, false, false);
                    } else {
                        Log.d(TAG, "Not supported yet for android less than 16");
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else if(requestCode == OPEN_EDITOR) {
                // VideoEditor returns its FileUploadInfo under VIDEO_EDITED_EXTRA.
                FileUploadInfo fileUploadInfo = (FileUploadInfo) data.getSerializableExtra(VIDEO_EDITED_EXTRA);
                //set the output path for the converted video
                fileUploadInfo.editedPath = FileLoader.getInstance().getDirectory(FileLoader.CONVERTED_VIDEO_DIRECTORY) + "/" + System.currentTimeMillis() + ".mp4";
                Application.getInstance().showProgressDialog(this, getString(R.string.converting_video));
                // The callback may fire many times. An error hides the dialog and shows an alert;
                // only a non-error call marked last opens the upload page; other calls do nothing.
                MediaController.getInstance().runConvertVideo(fileUploadInfo, new MediaController.Callback() {
                    @Override
                    public void progress(File destination, boolean last, boolean error) {
                        if(error) {
                            Application.getInstance().hideProgressDialog(VideoUpload.this);
                            DialogMessage dialogMessage = new DialogMessage(1,
                                    getString(R.string.dialog_title_alert), "Error while converting video");
                            Application.getInstance().showSingleButtonDialog(VideoUpload.this, dialogMessage,
                                    getString(R.string.dialog_ok_btn));
                        } else if(last) {
                            openUploaderPage(fileUploadInfo);
                            Application.getInstance().hideProgressDialog(VideoUpload.this);
                        }
                    }
                });
            } else if(requestCode == OPEN_BROWSE) {
                // With several videos picked only the clip data is set; the first of them is taken.
                Uri selectedVideoLocation = data.getData() != null ? data.getData() : data.getClipData().getItemAt(0).getUri();
                // A picker hands back a content URI, resolved to its file as the recording's is.
                FileUploadInfo fileUploadInfo = generateVideoObj(FileLoader.getInstance().getPath(selectedVideoLocation));
                // If a FileUploadInfo comes back, the user chooses between editing and uploading;
                // otherwise a generic alert is shown.
                if(fileUploadInfo != null) {
                    Log.d(TAG, "v: " + fileUploadInfo.originalPath + " " + fileUploadInfo.originalDuration + " " + fileUploadInfo.originalSize);
                    // A duration of 0 means no mp4a track was found or parsing failed. Such files
                    // skip the edit prompt and go straight to the upload page.
                    if (fileUploadInfo.originalDuration != 0 ) {
                        new MaterialDialog.Builder(this)
                                .title(getString(R.string.dialog_title_info))
                                .content(getString(R.string.edit_upload_video))
                                .positiveText("Yes")
                                .negativeText("No")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Editing restarts the flow through VideoEditor, whose
                                        // result returns under OPEN_EDITOR.
                                        openVideoEditor(fileUploadInfo.originalPath, false, false);
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        openUploaderPage(fileUploadInfo);
                                    }
                                })
                                .show();
                    }
                    //directly upload
                    else {
                        openUploaderPage(fileUploadInfo);
                    }
                } else {
                    DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert), "Sorry, something error in apps");
                    Application.getInstance().showSingleButtonDialog(this, dialogMessage,
                            getString(R.string.dialog_ok_btn));
                }

            }
        }
        // Result of the sign-in screen started from validateSessionLogin.
        if(requestCode == OPEN_LOGIN_RESULT) {
            if (resultCode == RESULT_OK) {
                // After a successful sign-in, the info page reruns its participation check.
                VideoUploadFirst videoUploadFirst = (VideoUploadFirst) views[INFO_PAGE];
                videoUploadFirst.precheckAllowedParticipate();
            }
            // Cancelling sign-in forces a local logout and closes this screen.
            if(resultCode == RESULT_CANCELED) {
                Application.getInstance().forceLocalLogout();
                finish();
            }
        }
    }

    @Override
    public void progress(int transferId, int procentase, int state) {
        // Passes transfer id, percentage and state through unchanged to the upload page.
        VideoUploadSecond videoUploadSeconds = (VideoUploadSecond) views[UPLOAD_PAGE];
        videoUploadSeconds.progress(transferId, procentase, state);
    }

    @Override
    public void onNextAction() {
        // The next action belongs to whichever page is currently shown.
        views[currentViewNum].onNextPressed();
    }

    @Override
    public void onBackPressed() {
        // Back always closes the activity; it does not step back to the previous page.
        finish();
    }

    @Override
    public void needShowAlert(DialogMessage message, DialogView.SingleButtonCallback listener) {
        // A null message shows nothing. With a listener, that listener runs when the OK button is
        // pressed.
        if (message != null) {
            if (listener != null) {
                Application.getInstance().showSingleButtonDialog(this, message,
                        Application.getInstance().getString(R.string.dialog_ok_btn), listener);
            } else {
                Application.getInstance().showSingleButtonDialog(this, message,
                        Application.getInstance().getString(R.string.dialog_ok_btn));
            }
        }
    }

    @Override
    public void needStartActivity(Intent intent) {
        // setFlags replaces any flags the caller put on the intent with NEW_TASK and CLEAR_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void needFinishActivity() {
        finish();
    }

    @Override
    public void needShowProgress() {
        Application.getInstance().showProgressDialog(this, getResources().getString(R.string.loading_txt));
    }

    @Override
    public void needHideProgress() {
        Application.getInstance().hideProgressDialog(this);
    }

    @Override
    public void setPage(final int page, boolean animated, Bundle params, boolean back) {
        // On API 14 and above the pages slide by the display width; below that they are swapped at
        // once.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point displaySize = new Point();
            Display display = getWindowManager().getDefaultDisplay();
            display.getSize(displaySize);

            final SlideView outView = views[currentViewNum];
            final SlideView newView = views[page];
            // Page indexes change before the animation starts, so calls made during the 300 ms
            // slide already see the new page.
            prevViewNum = currentViewNum;
            currentViewNum = page;

            newView.setParams(params);
            newView.onShow();
            // On a forward move with a 1080 px wide display, the new view goes from x 1080 to 0
            // while the old one goes from 0 to -1080. With back=true the signs flip and the new
            // view enters from the left.
            newView.setX(back ? -displaySize.x : displaySize.x);

            outView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    // Once slid out, the old view is hidden and put back at x 0, so it sits in
                    // place when it is next shown.
                    outView.setVisibility(View.GONE);
                    outView.setX(0);
                }
                @Override
                public void onAnimationCancel(Animator animator) {
                }
                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).setDuration(300).translationX(back ? displaySize.x : -displaySize.x).start();

            newView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The incoming view becomes visible only when its slide begins.
                    newView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                }
                @Override
                public void onAnimationCancel(Animator animator) {
                }
                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).setDuration(300).translationX(0).start();
        } else {
            // Without animation, params are set before the view is shown and onShow runs after it
            // becomes visible; in the animated branch onShow runs first.
            views[currentViewNum].setVisibility(View.GONE);
            prevViewNum = currentViewNum;
            currentViewNum = page;

            views[page].setParams(params);
            views[page].setVisibility(View.VISIBLE);
            views[page].onShow();
        }
    }

    @Override
    public void prevPage(boolean animated, Bundle params, boolean back) {
        // Uses the single remembered previous page; two calls in a row toggle between the same two
        // pages.
        setPage(prevViewNum, animated, params, back);
    }

    public void takeVideo() {
        // If the user is not signed in, a dialog leads to sign-in and no recording starts;
        // takeVideo must be called again afterwards.
        if(validateSessionLogin()) {
            // When the camera permission is missing on API 23 and above, this call only requests
            // it with code 20 and returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 20);
            } else {
                try {
                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // The camera app is given a length limit only when the FileObj sets a positive
                    // maximum.
                    if (fileObj.getDurationMaxSeconds() > 0) {
                        Log.d(TAG, "max duration video - " + fileObj.getDurationMaxSeconds());
                        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, fileObj.getDurationMaxSeconds());
                    }
                    // If no output file is generated, the camera chooses its own location and the
                    // OPEN_RECORD handler relies on the returned URI.
                    File video = FileLoader.getInstance().generateVideoPath();
                    if (video != null) {
                        // From API 24, file URIs cannot be passed to other apps, so a FileProvider
                        // content URI with read and write grants is used. API 18 to 23 take a
                        // plain file URI; older versions get no output extra.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(VideoUpload.this, "net.minebex.soccer.provider", video));
                            takeVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(video));
                        }
                        // 1024 × 1024 × 1536 = 1,610,612,736 bytes; the L makes the extra a long,
                        // which is the type this extra takes.
                        takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024L * 1024 * 1536); //1.5 GB
                        // Kept so the OPEN_RECORD handler can find the file even when the camera
                        // returns no usable URI.
                        currentPicturePath = video.getAbsolutePath();
                    }
                    startActivityForResult(takeVideoIntent, OPEN_RECORD);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts VideoEditor on the given path; the edited result comes back in onActivityResult under
     * OPEN_EDITOR.
     */
    public boolean openVideoEditor(String videoPath, boolean removeLast, boolean animated) {
        Intent intent = new Intent(this, VideoEditor.class);
        intent.putExtra(VideoEditor.VIDEO_PATH_EXTRA, videoPath);
        startActivityForResult(intent, OPEN_EDITOR);
        return true;
    }

    public void openVideoBrowse() {
        // The picked video returns under OPEN_BROWSE.
        Intent pickMedia = new Intent(Intent.ACTION_GET_CONTENT);
        pickMedia.setType("video/mp4"); //restricted to mp4 only
        pickMedia.addCategory(Intent.CATEGORY_OPENABLE);
        // Multiple selection is requested on API 18 and above, but only one video is taken from
        // the result.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pickMedia.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(pickMedia, OPEN_BROWSE);
    }

    /**
     * Builds a FileUploadInfo with path, size and duration in milliseconds. The size is 0 if the
     * file is missing. The duration is the last track's media header duration divided by its
     * timescale; for example, 90000 / 1000 gives 90 s, stored as 90000 ms. Files without an mp4a
     * sample entry, or that fail to parse, get duration 0.
     */
    private FileUploadInfo generateVideoObj(String path) {
        float originalDuration = 0;
        File file = new File(path);
        long originalSize = file.length();

        try {
            IsoFile isoFile = new IsoFile(path);
            // Every trak box under moov; each is cast to TrackBox below.
            List<Box> boxes = Path.getPaths(isoFile, "/moov/trak/");
            boolean isMp4A = Path.getPath(isoFile, "/moov/trak/mdia/minf/stbl/stsd/mp4a/") != null;
            if(!isMp4A) {
                Log.e(TAG, "Not .mp4a video format");
                FileUploadInfo fileUploadInfo = new FileUploadInfo();
                fileUploadInfo.originalPath = path;
                fileUploadInfo.originalSize = originalSize;
                fileUploadInfo.originalDuration = 0;
                return fileUploadInfo;
            }
            // Each track overwrites originalDuration, so the last track whose header reads without
            // error sets the value.
            for (Box box : boxes) {
                TrackBox trackBox = (TrackBox) box;
                try {
                    MediaBox mediaBox = trackBox.getMediaBox();
                    MediaHeaderBox mediaHeaderBox = mediaBox.getMediaHeaderBox();
                    originalDuration = (float)mediaHeaderBox.getDuration() / (float)mediaHeaderBox.getTimescale();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Converts seconds to milliseconds; this is skipped when parsing throws, and the
            // duration stays 0.
            originalDuration *= 1000f;
        } catch(Exception e) {
            e.printStackTrace();
        }
        FileUploadInfo fileUploadInfo = new FileUploadInfo();
        fileUploadInfo.originalPath = path;
        fileUploadInfo.originalSize = originalSize;
        fileUploadInfo.originalDuration = originalDuration;
        return fileUploadInfo;
    }

    //move to page2
    private void openUploaderPage(FileUploadInfo fileUploadInfo) {
        //copy upload params from fileObj
        if(fileObj.getParamCategoryId() != null) {
            // Each parameter is copied only when the FileObj has one, so values already in
            // fileUploadInfo, such as those set by the editor, are kept otherwise.
            fileUploadInfo.paramCategoryId = fileObj.getParamCategoryId();
        }
        if(fileObj.getParamUploadId() != null) {
            fileUploadInfo.paramUploadId = fileObj.getParamUploadId();
        }
        if(fileObj.getParamUploadType() != null) {
            fileUploadInfo.paramUploadType = fileObj.getParamUploadType();
        }
        if(fileObj.getParamWhiteLabelId() != null) {
            fileUploadInfo.paramWhiteLabelId = fileObj.getParamWhiteLabelId();
        }

        Bundle args = new Bundle();
        args.putSerializable(VIDEO_EDITED_EXTRA, fileUploadInfo);
        // back=true makes the upload page slide in from the left.
        setPage(UPLOAD_PAGE, true, args, true);
    }

    private boolean validateSessionLogin() {
        // The sign-in state is read from the global property table and counts as not signed in
        // when unset.
        String state = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_state_prop), PropertyTable.SIGNIN_NOT_YET_STATE);
        // The comparison ignores case; any state other than the signed-in one blocks recording.
        if (!state.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
            DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull DialogView dialog) {
                    // The sign-in result comes back under OPEN_LOGIN_RESULT, where success reruns
                    // the info page check and cancelling logs out.
                    startActivityForResult(SignInActivity.createIntent(VideoUpload.this, true), OPEN_LOGIN_RESULT);
                    dialog.dismiss();
                }
            };
            DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert),
                    getString(R.string.login_first_upload));
            Application.getInstance().showSingleButtonDialog(this, dialogMessage, getString(R.string.dialog_ok_btn), listener);
            return false;
        } else {
            return true;
        }
    }
}
