/*
 * Shows one upload held by FileUploadService and lets the user start, pause, resume or stop it.
 * onCreate builds the views, registers with Application for OnUploadingVideo callbacks and binds
 * the service through the application context. onServiceConnected reads the transfer id from the
 * intent, fetches its FileUploadInfo (finishing when there is none) and fills the screen through
 * setControl. After that, progress callbacks for this transfer update the bar, the button label
 * and the panels, and may show an info or alert dialog. Button clicks send start, pause, resume or
 * stop to the service. The isUploadingProcess and isCompleted flags, set by all three paths,
 * decide what the buttons do. onDestroy removes the listener and unbinds.
 */
package net.minebex.soccer.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

import net.minebex.soccer.Application;
import net.minebex.soccer.InterfaceClass;
import net.minebex.soccer.R;
import net.minebex.soccer.listener.OnUploadingVideo;
import net.minebex.soccer.service.FileUploadService;
import net.minebex.soccer.ui.helper.FileUploadInfo;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.ui.helper.SingleActivity;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

/**
 * Control screen for one upload held by FileUploadService. The transfer is chosen by
 * TRANSFER_ID_EXTRA, and the screen reacts to that transfer's OnUploadingVideo progress callbacks.
 */
public class UploaderControlActivity extends SingleActivity implements View.OnClickListener, ServiceConnection, OnUploadingVideo {

    public static String TAG = UploaderControlActivity.class.getSimpleName();
    /**
     * Key of the int extra: createIntent writes it and onServiceConnected reads it, giving -1 when
     * it is absent.
     */
    public static String TRANSFER_ID_EXTRA = "transfer_id_extra";

    private Toolbar toolbar;
    private TextView nameTx;
    private TextView durationTx;
    private TextView sizeTx;
    private TextView commentTx;
    private EditText commentEd;

    private TextView progressTx;
    private ProgressBar progressBar;

    private View thanksPanel;
    private View controllPanel;

    private Button startBtn;
    private Button cancelBtn;

    /**
     * Null before the connection is made and again after onServiceDisconnected; each button path
     * that uses it depends on this.
     */
    private FileUploadService service;
    /**
     * -1 means no transfer is known yet. The start button then asks service.start for a new one
     * and keeps the returned id.
     */
    private int transferId = -1;
    private FileUploadInfo fileUploadInfo;

    /**
     * True while the main button offers pause. Clicks, setControl and progress all set it to match
     * the label.
     */
    private boolean isUploadingProcess = false;
    /**
     * Once true, the cancel button finishes the screen without asking for confirmation.
     */
    private boolean isCompleted = false;

    public static Intent createIntent(Context context, int id) {
        Intent intent = new Intent(context, UploaderControlActivity.class);
        intent.putExtra(TRANSFER_ID_EXTRA, id);
        return intent;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {

        // The id is read here rather than in onCreate; a missing extra gives -1, which is still
        // passed to getFileUploadInfo.
        transferId = getIntent().getIntExtra(TRANSFER_ID_EXTRA, -1);
        service = ((FileUploadService.ServiceBinder) binder).getService();
        fileUploadInfo = service.getFileUploadInfo(transferId);

        // If the service holds no info for this id, the screen closes before any view is filled.
        if (fileUploadInfo == null) {
            finish();
            return;
        }
        Log.d(TAG, fileUploadInfo.getString());
        setControl();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.uploader_control_activity);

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

        nameTx = (TextView) findViewById(R.id.name_tx);
        durationTx = (TextView) findViewById(R.id.duration_tx);
        sizeTx = (TextView) findViewById(R.id.size_tx);
        commentTx = (TextView) findViewById(R.id.comment_tx);
        commentEd = (EditText) findViewById(R.id.comment_ed);

        progressTx = (TextView) findViewById(R.id.bar_procentase_tx);
        progressBar = (ProgressBar) findViewById(R.id.bar_upload);

        cancelBtn = (Button) findViewById(R.id.cancel_btn);

        thanksPanel = findViewById(R.id.thanks_panel);
        controllPanel = findViewById(R.id.controll_panel);

        cancelBtn.setOnClickListener(this);

        startBtn = (Button) findViewById(R.id.start_stop_btn);
        startBtn.setOnClickListener(this);
        findViewById(R.id.stop_btn).setOnClickListener(this);

        // Both this registration and the binding below are undone in onDestroy, using this same
        // listener and connection object.
        Application.getInstance().addListener(OnUploadingVideo.class, this);
        // Bound through the application context rather than this activity; onDestroy unbinds.
        Application.getInstance().bindService(FileUploadService.createIntent(Application.getInstance()), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each time this screen resumes, an open VideoUpload screen tracked by ManagedActivity is
        // finished.
        Activity activity = ManagedActivity.getActivity(VideoUpload.class);
        if (activity != null){
            activity.finish();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Application.getInstance().removeListener(OnUploadingVideo.class, this);
        Application.getInstance().unbindService(this);
    }

    private void setControl() {

        // The file name always comes from the original path, even when an edited copy exists.
        File f = new File(fileUploadInfo.originalPath);

        nameTx.setText(f.getName());
        if (fileUploadInfo.editedPath != null) {
            // When an edited copy exists, its estimated duration and size are shown, with the size
            // prefixed by "~".
            String videoDuration = String.format("%s seconds", String.valueOf(Math.round(fileUploadInfo.estimatedDuration / 1000)));
            String videoTimeSize = String.format("~%s", Util.formatFileSize(fileUploadInfo.estimatedSize));

            durationTx.setText(videoDuration);
            sizeTx.setText(videoTimeSize);
        } else {
            String videoDuration = "Unknown";
            // Rounds the millisecond duration to whole seconds. For example, 4500 ms becomes 4.5
            // and shows "5 seconds", while anything under 500 ms rounds to 0 and shows "Unknown".
            if (Math.round(fileUploadInfo.originalDuration / 1000f) != 0){
                videoDuration = String.format("%s seconds", String.valueOf(Math.round(fileUploadInfo.originalDuration / 1000f)));
            }
            String videoTimeSize = String.format("~%s", Util.formatFileSize(fileUploadInfo.originalSize));

            durationTx.setText(videoDuration);
            sizeTx.setText(videoTimeSize);
        }

        // The comment is shown read-only. INVISIBLE keeps the hidden edit field's space in the
        // layout, unlike GONE.
        commentTx.setVisibility(View.VISIBLE);
        commentEd.setVisibility(View.INVISIBLE);

        if (fileUploadInfo.paramComment != null) {
            commentTx.setText(fileUploadInfo.paramComment);
        } else {
            commentTx.setText("-");
        }

        // Progress is reset first, so a procentase of -1 (nothing reported yet) leaves the display
        // at 0%.
        progressBar.setProgress(0);
        progressTx.setText("0%");
        if (fileUploadInfo.procentase != -1) {
            progressBar.setProgress(fileUploadInfo.procentase);
            progressTx.setText(fileUploadInfo.procentase + "%");
        }

        // upload states: 0 active, 2 paused, 3 completed
        if (fileUploadInfo.state == InterfaceClass.RUNNING_STATE) {
            isUploadingProcess = true;
            startBtn.setText(getString(R.string.upload_pause_btn));
            startBtn.setEnabled(true);
        } else if (fileUploadInfo.state == InterfaceClass.PAUSED_STATE) {
            isUploadingProcess = false;
            startBtn.setText(getString(R.string.upload_resume_btn));
            startBtn.setEnabled(true);
        } else if(fileUploadInfo.state == InterfaceClass.COMPLETED_STATE) {
            isUploadingProcess = false;
            isCompleted = true;
            startBtn.setText(R.string.upload_complete_btn);
            startBtn.setEnabled(false);
        } else {
            // Any other state shows the start label and leaves both flags as they were.
            startBtn.setText(getString(R.string.upload_start_btn));
            startBtn.setEnabled(true);
        }
    }

    /**
     * Holds the last state reported for this transfer; progress writes it before acting on that
     * state.
     */
    int uploadingState = -1;
    @Override
    public void progress(int id, int pct, int state) {

        Log.d(TAG, "progress -- " + id +" "+pct+" "+state);

        // Every transfer of the service reports here; only this screen's one is shown.
        if (id != transferId) {
            return;
        }

        // The bar and percentage are updated for every reported state, error states included.
        uploadingState = state;
        progressBar.setProgress(pct);
        progressTx.setText(pct+"%");

        String infoMessage = null;
        String errorMessage = null;
        boolean needToClose = false;
        switch (state) {
            case InterfaceClass.RUNNING_STATE:
                isUploadingProcess = true;
                startBtn.setText(getString(R.string.upload_pause_btn));
                break;
            case InterfaceClass.CREATED_STATE:
                // A created transfer changes nothing but the progress shown above.
                break;
            case InterfaceClass.PAUSED_STATE:
                isUploadingProcess = false;
                startBtn.setText(getString(R.string.upload_resume_btn));
                break;
            case InterfaceClass.COMPLETED_STATE:
                infoMessage = getString(R.string.upload_completed_msg);
                // Completion disables the button and swaps the control panel for the thanks panel.
                // isCompleted makes cancel close the screen without asking.
                startBtn.setText(getString(R.string.upload_completed_msg2));
                startBtn.setEnabled(false);
                isUploadingProcess = false;
                isCompleted = true;

                controllPanel.setVisibility(View.GONE);
                thanksPanel.setVisibility(View.VISIBLE);
                break;
            case InterfaceClass.CRC_ERROR_STATE:
                // CRC and session errors only show an alert; they leave the flags and the button
                // label unchanged.
                errorMessage = getString(R.string.upload_crc_error_msg);
                break;
            case InterfaceClass.SESSION_ERROR_STATE:
                errorMessage = getString(R.string.upload_session_error_msg);
                break;
            case InterfaceClass.INTERNAL_ERROR_STATE:
                // Internal and server errors show an info dialog rather than an alert, and reset
                // the button to resume so the user can retry.
                infoMessage = getString(R.string.upload_internal_error_msg);
                isUploadingProcess = false;
                startBtn.setText(getString(R.string.upload_resume_btn));
                break;
            case InterfaceClass.SERVER_ERROR_STATE:
                infoMessage = getString(R.string.upload_server_error_msg);
                isUploadingProcess = false;
                startBtn.setText(getString(R.string.upload_resume_btn));
                break;
            case InterfaceClass.ERROR_INVALID_SESSION:
                errorMessage = getString(R.string.upload_session_error_msg);
                isUploadingProcess = false;
                // needToClose makes the alert's OK button finish the screen; the same applies to
                // the quota and schedule errors below.
                needToClose = true;
                break;
            case InterfaceClass.ERROR_FILE_UPLOAD_QUOTA_EXCEEDED:
                errorMessage = getString(R.string.upload_quota_exceeded_msg);
                isUploadingProcess = false;
                needToClose = true;
                break;
            case InterfaceClass.ERROR_FILE_UPLOAD_OUTSIDE_SCHEDULE:
                errorMessage = getString(R.string.upload_outside_schedule_msg);
                isUploadingProcess = false;
                needToClose = true;
                break;
            default:
                // An unrecognized state shows an alert with its raw number, for example "Error:
                // 42" for state 42.
                errorMessage = "Error: " + state;
        }

        // Only one dialog is shown per callback, and an info message wins over an error message.
        if (infoMessage != null) {
            DialogMessage dialogMessage = new DialogMessage(1, Application.getInstance().getString(R.string.dialog_title_info), infoMessage);
            Application.getInstance().showSingleButtonDialog(this, dialogMessage, getString(R.string.dialog_ok_btn));
        } else if (errorMessage != null) {

            // Copied into a final local so the anonymous callback can read it.
            final boolean close = needToClose;
            DialogView.SingleButtonCallback callback = new DialogView.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull DialogView dialog) {
                    if (close) finish();
                }
            };
            DialogMessage dialogMessage = new DialogMessage(1, Application.getInstance().getString(R.string.dialog_title_alert), errorMessage);
            Application.getInstance().showSingleButtonDialog(this, dialogMessage, getString(R.string.dialog_ok_btn), callback);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:

                // Before completion, cancelling asks first. "Yes" stops the transfer and closes
                // the screen, while "No" leaves everything as it is.
                if (!isCompleted) {
                    new MaterialDialog.Builder(this)
                            .title("Info")
                            .content("Do you want to cancel?")
                            .positiveText("Yes")
                            .negativeText("No")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Not connected yet, no transfer of this screen is known to stop.
                                    if (service != null) {
                                        service.update(transferId, FileUploadService.STOP);
                                    }
                                    finish();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                }
                            })
                            .show();
                } else {
                    finish();
                }
                break;
            case R.id.start_stop_btn:

                try {
                    if (!isUploadingProcess) {
                        // The label and flag change before the service call; the catch below
                        // restores them if that call throws.
                        startBtn.setText(R.string.upload_pause_btn);
                        isUploadingProcess = true;
                        if (transferId == -1) {
                            // With no transfer yet, the service creates one from the loaded info,
                            // and its id is kept so later pause and resume calls target it.
                            transferId = service.start(fileUploadInfo);
                        } else {
                            service.update(transferId, FileUploadService.RESUME);
                        }
                    } else {
                        // Pausing keeps transferId, so the next press resumes the same transfer
                        // instead of starting a new one.
                        startBtn.setText(getString(R.string.upload_resume_btn));
                        isUploadingProcess = false;
                        service.update(transferId, FileUploadService.PAUSE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Nothing was started or resumed (e.g. the service not connected yet): the
                    // button offers it again.
                    startBtn.setText(getString(transferId == -1 ? R.string.upload_start_btn : R.string.upload_resume_btn));
                    isUploadingProcess = false;
                }

                break;
            case R.id.stop_btn:
                // Unlike cancel, this stops the transfer without asking. Not connected yet, no
                // transfer of this screen is known to stop.
                if (service != null) {
                    service.update(transferId, FileUploadService.STOP);
                }
                finish();
                break;
        }
    }
}
