/*
 * A slide page that shows a chosen video's name, duration and size, takes an optional comment and
 * drives its upload through a bound FileUploadService. setParams fills the page from a
 * FileUploadInfo, so it must run before the send button is pressed. The first press of the
 * start/stop button starts a transfer and keeps its id; later presses pause or resume that id.
 * progress reports for that id update the bar and button, and may show dialogs through the
 * delegate. The service is bound once the layout inflates and unbound on detach, and the service
 * field stays null until the connection arrives.
 */
package net.minebex.soccer.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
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
import net.minebex.soccer.service.FileUploadService;
import net.minebex.soccer.ui.helper.FileUploadInfo;
import net.minebex.soccer.ui.helper.SlideView;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

public class VideoUploadSecond extends SlideView implements View.OnClickListener, ServiceConnection {

    /**
     * Log tag only; it is passed to Log.d in setParams and progress.
     */
    private final String TAG = VideoUploadSecond.class.getSimpleName();

    private Button cancelBtn;
    private Button startBtn;
    private TextView nameTx;
    private TextView durationTx;
    private TextView sizeTx;
    private TextView commentTx;
    private EditText commentEd;
    private TextView progressTx;
    private ProgressBar progressBar;
    private View thanksPanel;
    private View controllPanel;

    /**
     * Upload description from setParams; start() receives it with the comment written into
     * paramComment.
     */
    private FileUploadInfo fileUploadInfo;
    /**
     * Set only while the service is connected, so every use outside the send path checks it for
     * null first.
     */
    private FileUploadService service;
    /**
     * -1 means no transfer has been started from this page; start() replaces it, and progress
     * ignores reports for any other id.
     */
    private int transferId = -1;

    /**
     * Toggle for the start/stop button: true means the next press pauses, false means it sends or
     * resumes.
     */
    private boolean isUploadingProcess = false;

    public VideoUploadSecond(Context context) {
        super(context);
    }

    public VideoUploadSecond(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoUploadSecond(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Views are looked up here rather than in a constructor because children exist only after
        // inflation; setParams and onClick rely on these fields.
        nameTx = (TextView) findViewById(R.id.name_tx);
        durationTx = (TextView) findViewById(R.id.duration_tx);
        sizeTx = (TextView) findViewById(R.id.size_tx);
        commentTx = (TextView) findViewById(R.id.comment_tx);
        commentEd = (EditText) findViewById(R.id.comment_ed);
        progressTx = (TextView) findViewById(R.id.bar_procentase_tx);
        progressBar = (ProgressBar) findViewById(R.id.bar_upload);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        startBtn = (Button) findViewById(R.id.start_stop_btn);
        thanksPanel = findViewById(R.id.thanks_panel);
        controllPanel = findViewById(R.id.controll_panel);

        cancelBtn.setOnClickListener(this);
        startBtn.setOnClickListener(this);

        findViewById(R.id.stop_btn).setOnClickListener(this);

        // Bind upload service; unbound when the view leaves its window with the screen
        Application.getInstance().bindService(FileUploadService.createIntent(Application.getInstance()), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the bind in onFinishInflate, using the same Application context and this as
        // the connection.
        Application.getInstance().unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder is cast to the service's own ServiceBinder, so the service must run in this
        // process.
        this.service = ((FileUploadService.ServiceBinder) iBinder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        this.service = null;
    }

    @Override
    public String getHeaderName() {
        return getResources().getString(R.string.video_uploader);
    }

    @Override
    public void setParams(Bundle params) {

        // The bundle must carry a FileUploadInfo under VideoUpload.VIDEO_EDITED_EXTRA; the later
        // field reads need it to be non-null.
        fileUploadInfo = (FileUploadInfo) params.getSerializable(VideoUpload.VIDEO_EDITED_EXTRA);

        // set name
        File f = new File(fileUploadInfo.originalPath);
        nameTx.setText(f.getName());

        // set duration and size
        if (fileUploadInfo.editedPath != null) {
            String videoDuration = String.format("%s seconds", String.valueOf(Math.round(fileUploadInfo.estimatedDuration / 1000L)));
            String videoTimeSize = String.format("~%s", Util.formatFileSize(fileUploadInfo.estimatedSize));

            durationTx.setText(videoDuration);
            sizeTx.setText(videoTimeSize);
        } else {
            String videoDuration = "Unknown";
            // A duration that rounds to zero seconds shows Unknown: 400 ms gives 0.4, rounded to
            // 0; 1500 ms gives 1.5, rounded to 2, so "2 seconds".
            if (Math.round(fileUploadInfo.originalDuration / 1000f) != 0) {
                videoDuration = String.format("%s seconds", String.valueOf(Math.round(fileUploadInfo.originalDuration / 1000f)));
            }
            String videoTimeSize = String.format("~%s", Util.formatFileSize(fileUploadInfo.originalSize));

            durationTx.setText(videoDuration);
            sizeTx.setText(videoTimeSize);
        }

        // set default progress, button
        progressBar.setProgress(0);
        progressTx.setText("0%");
        startBtn.setText(Application.getInstance().getString(R.string.send_btn));
        startBtn.setEnabled(true);

        Log.d(TAG, fileUploadInfo.getString());

    }

    @Override
    public void onNextPressed() {
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Last state code reported for this page's transfer, -1 until the first report; the cancel
     * button checks it for completion.
     */
    int uploadingState = -1;

    @Override
    public void onDestroyActivity() {
        super.onDestroyActivity();
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
                // After completion, cancel closes the screen directly; before that it asks for
                // confirmation, then stops the transfer.
                if(uploadingState == InterfaceClass.COMPLETED_STATE) {
                    delegate.needFinishActivity();
                } else {
                    // The delegate is cast to Activity for the dialog's context, so it must be an
                    // Activity.
                    new MaterialDialog.Builder(((Activity)delegate))
                        .title(Application.getInstance().getString(R.string.dialog_title_info))
                        .content(Application.getInstance().getString(R.string.cancel_confirmation))
                        .positiveText(Application.getInstance().getString(R.string.yes_btn))
                        .negativeText(Application.getInstance().getString(R.string.no_btn))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Not connected yet, nothing was sent that could be stopped.
                                if (service != null) {
                                    service.update(transferId, FileUploadService.STOP);
                                }
                                delegate.needFinishActivity();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            }
                        }).show();
                }
                break;
            case R.id.start_stop_btn:
                if(!isUploadingProcess) {
                    try {
                        startBtn.setText(Application.getInstance().getString(R.string.upload_pause_btn));
                        isUploadingProcess = true;
                        // The comment is captured only on the first send; swapping the edit box
                        // for read-only text keeps it from changing for a transfer already
                        // started.
                        if (transferId == -1) {

                            if (!commentEd.getText().toString().isEmpty()) {
                                fileUploadInfo.paramComment = commentEd.getText().toString();
                                commentTx.setText(commentEd.getText().toString());
                            } else {
                                commentTx.setText("-");
                            }

                            commentTx.setVisibility(View.VISIBLE);
                            commentEd.setVisibility(View.INVISIBLE);

                            // If the service is not yet connected this throws, and the catch below
                            // restores the button.
                            transferId = service.start(fileUploadInfo);
                        } else {
                            // A transfer already exists, so pressing again after a pause resumes
                            // it by id instead of starting a new one.
                            service.update(transferId, FileUploadService.RESUME);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Nothing was sent or resumed (e.g. the service not connected yet): the
                        // button offers it again.
                        startBtn.setText(Application.getInstance().getString(transferId == -1 ? R.string.send_btn : R.string.upload_resume_btn));
                        isUploadingProcess = false;
                    }
                } else {
                    // Pausing updates the label and flag even without a service, so the next press
                    // tries a resume.
                    startBtn.setText(Application.getInstance().getString(R.string.upload_resume_btn));
                    isUploadingProcess = false;
                    if (service != null) {
                        service.update(transferId, FileUploadService.PAUSE);
                    }
                }
                break;
            // Unlike cancel, stop ends the transfer and closes the screen without asking.
            case R.id.stop_btn:
                // Not connected yet, nothing was sent that could be stopped.
                if (service != null) {
                    service.update(transferId, FileUploadService.STOP);
                }
                delegate.needFinishActivity();
                break;

        }
    }

    /**
     * Called with the current percentage and a state code. 0 sets Pause, 1 moves the bar; 2, 6 and 7
     * put the button back to resume; 3 marks completion. 4, 5 and any unknown code show an alert
     * that closes the screen on OK. 1103, 3002 and 3003 show info that also closes the screen on
     * OK.
     */
    public void progress(int transferId, int procentase, int state) {

        Log.d(TAG, "progress -- " + transferId + " " + procentase + " " + state);

        // Every transfer of the service reports here; only the one sent from this page is shown.
        if (transferId != this.transferId) {
            return;
        }

        // Stored before the switch so a later cancel press sees the newest state.
        this.uploadingState = state;

        progressBar.setProgress(procentase);
        // The text mirrors the bar, e.g. 42 shows "42%".
        progressTx.setText(procentase + "%");

        // dialog shows info; its listener, if set, finishes activity
        String infoMessage = null;

        // dialog shows alert, then finishes activity
        String errorMessage = null;

        DialogView.SingleButtonCallback OkListener = null;

        switch (state) {
            // Keeps the label and flag in step with the reported state, so the next press pauses.
            case InterfaceClass.RUNNING_STATE:
                startBtn.setText(Application.getInstance().getString(R.string.upload_pause_btn));
                isUploadingProcess = true;
                break;
            // A created transfer only moves the bar; the button is left as it is.
            case InterfaceClass.CREATED_STATE:
                break;
            case InterfaceClass.PAUSED_STATE:
                startBtn.setText(Application.getInstance().getString(R.string.upload_resume_btn));
                isUploadingProcess = false;
                break;
            // Completion disables the button and swaps the control panel for the thanks panel; the
            // info dialog has no listener, so the screen stays open until cancel.
            case InterfaceClass.COMPLETED_STATE:
                infoMessage = Application.getInstance().getString(R.string.upload_completed_msg);
                startBtn.setText(Application.getInstance().getString(R.string.upload_complete_btn));
                startBtn.setEnabled(false);
                controllPanel.setVisibility(View.GONE);
                thanksPanel.setVisibility(View.VISIBLE);
                break;
            case InterfaceClass.CRC_ERROR_STATE:
                errorMessage = Application.getInstance().getString(R.string.upload_crc_error_msg);
                break;
            case InterfaceClass.SESSION_ERROR_STATE:
                errorMessage = Application.getInstance().getString(R.string.upload_session_error_msg);
                break;
            // These two show info with no OK listener, so the screen stays and the button offers
            // resume.
            case InterfaceClass.INTERNAL_ERROR_STATE:
                infoMessage = Application.getInstance().getString(R.string.upload_internal_error_msg);
                startBtn.setText(Application.getInstance().getString(R.string.upload_resume_btn));
                isUploadingProcess = false;
                break;
            case InterfaceClass.SERVER_ERROR_STATE:
                infoMessage = Application.getInstance().getString(R.string.upload_server_error_msg);
                startBtn.setText(Application.getInstance().getString(R.string.upload_resume_btn));
                isUploadingProcess = false;
                break;
            // These three cases show info whose OK listener dismisses the dialog and closes the
            // screen.
            case InterfaceClass.ERROR_INVALID_SESSION:
                infoMessage = Application.getInstance().getString(R.string.upload_session_error_msg);
                OkListener = new DialogView.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull DialogView dialog) {
                        dialog.dismiss();
                        delegate.needFinishActivity();
                    }
                };
                isUploadingProcess = false;
                break;
            case InterfaceClass.ERROR_FILE_UPLOAD_QUOTA_EXCEEDED:
                infoMessage = Application.getInstance().getString(R.string.upload_quota_exceeded_msg);
                OkListener = new DialogView.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull DialogView dialog) {
                        dialog.dismiss();
                        delegate.needFinishActivity();
                    }
                };
                isUploadingProcess = false;
                break;
            case InterfaceClass.ERROR_FILE_UPLOAD_OUTSIDE_SCHEDULE:
                infoMessage = Application.getInstance().getString(R.string.upload_outside_schedule_msg);
                OkListener = new DialogView.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull DialogView dialog) {
                        dialog.dismiss();
                        delegate.needFinishActivity();
                    }
                };
                isUploadingProcess = false;
                break;
            // Any other code becomes an alert built from the number, e.g. 99 gives "Error: 99".
            default:
                errorMessage = "Error: " + state;
                break;
        }

        // Each case sets at most one message; info goes out with whatever OkListener was set,
        // possibly null.
        if (infoMessage != null) {
            DialogMessage dialogMessage = new DialogMessage(1, Application.getInstance().getString(R.string.dialog_title_info), infoMessage);
            delegate.needShowAlert(dialogMessage, OkListener);
        } else if (errorMessage != null) {
            // Alerts always get a listener that closes the screen after OK.
            DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull DialogView dialog) {
                    dialog.dismiss();
                    delegate.needFinishActivity();
                }
            };
            DialogMessage dialogMessage = new DialogMessage(1, Application.getInstance().getString(R.string.dialog_title_alert), errorMessage);
            delegate.needShowAlert(dialogMessage, listener);
        }

    }
}
