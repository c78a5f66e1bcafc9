/*
 * Reads the file's duration, frame size, rotation, bitrate and byte size once in onCreate. Two
 * seek bars then stand for the start and end of the kept part, both measured in milliseconds of
 * that file. Each bar's listener keeps the start no later than the end and moves the VideoView
 * preview to the dragged point. Nothing is cut here: the done button only packs the chosen bounds,
 * the read metadata and a size estimate into a FileUploadInfo for the caller. A failed read
 * finishes the screen before any bar or player is set up.
 */
package net.minebex.soccer.ui;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;

import net.minebex.soccer.R;
import net.minebex.soccer.ui.helper.FileUploadInfo;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

/**
 * Trims a recorded video before upload. It gets the file in the "video_path" extra, lets the user
 * pick a start and an end on two bars while previewing, and returns RESULT_OK with a
 * FileUploadInfo under "video_edit". startTime, endTime and estimatedDuration are milliseconds.
 * Back returns RESULT_CANCELED.
 */
public class VideoEditor extends ManagedActivity implements View.OnClickListener {
    private static final String TAG = VideoEditor.class.getSimpleName();

    public static final String VIDEO_PATH_EXTRA = "video_path";
    public static final String VIDEO_EDITED_EXTRA = "video_edit";

    private Toolbar toolbar;
    private VideoView videoView;
    private TextView startTx;
    private TextView endTx;
    private SeekBar startSeek;
    private SeekBar endSeek;
    private Button doneBtn;

    private String videoPath;
    /**
     * Also the maximum of both bars, so bar progress is a time in ms; 0 when the file carries no
     * duration.
     */
    private int videoDuration;
    private int videoWidth;
    private int videoHeight;
    private int rotationValue;
    private int bitrate;
    /**
     * Byte length of the file, the base of the size estimate.
     */
    private long originalSize;

    public VideoEditor() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_editor);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        // The arrow goes through onBackPressed, so it also returns RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((TextView) toolbar.findViewById(R.id.text_bar)).setText(getString(R.string.video_editor_title));
        toolbar.findViewById(R.id.text_bar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.GONE);

        // Views are looked up before the metadata read, so onPause and onDestroy, which still run
        // after the early finish below, find videoView set.
        videoView = (VideoView) findViewById(R.id.editor_video_view);
        startTx = (TextView) findViewById(R.id.editor_start_tx);
        endTx = (TextView) findViewById(R.id.editor_end_tx);
        startSeek = (SeekBar) findViewById(R.id.editor_start_seek);
        endSeek = (SeekBar) findViewById(R.id.editor_end_seek);
        doneBtn = (Button) findViewById(R.id.editor_done_btn);

        videoPath = getIntent().getStringExtra(VIDEO_PATH_EXTRA);

        // A file that cannot be read (or a null path when the recording was not found) leaves
        // nothing to trim.
        try {
            readVideoInfo(videoPath);
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Both bars span the whole file, e.g. a 90000 ms clip gives 0..90000 with the start at 0
        // and the end at 90000, so the first selection keeps everything.
        startSeek.setMax(videoDuration);
        endSeek.setMax(videoDuration);
        startSeek.setProgress(0);
        endSeek.setProgress(videoDuration);
        showTimes();

        startSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The start never passes the end: the end bar is pushed along.
                if (progress > endSeek.getProgress()) {
                    // This call fires the end bar's listener with fromUser false; its own check
                    // then finds the two equal and the preview is not moved a second time, so the
                    // bars do not bounce between each other.
                    endSeek.setProgress(progress);
                }
                showTimes();
                if (fromUser) {
                    // Only user drags seek the preview; values pushed by the other bar do not.
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing while the thumb is held keeps playback from running past the point being
                // chosen.
                videoView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        endSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mirror of the start bar rule: pulling the end below the start drags the start
                // down with it.
                if (progress < startSeek.getProgress()) {
                    startSeek.setProgress(progress);
                }
                showTimes();
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                videoView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        doneBtn.setOnClickListener(this);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // Set last, once the bars and the media controller are ready.
        videoView.setVideoURI(Uri.fromFile(new File(videoPath)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops preview playback while the screen is hidden.
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player held by the VideoView.
        videoView.stopPlayback();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the done button is registered with this listener.
        switch (v.getId()) {
            case R.id.editor_done_btn:
                Intent data = new Intent();
                data.putExtra(VIDEO_EDITED_EXTRA, getFileUploadInfo());
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

    /**
     * Reads duration (ms), size, rotation and bitrate of the file. Keys the file does not carry
     * count as 0.
     */
    private void readVideoInfo(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            videoDuration = getMetadataInt(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
            videoWidth = getMetadataInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            videoHeight = getMetadataInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            rotationValue = getMetadataInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            bitrate = getMetadataInt(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
        } finally {
            // Released even when setDataSource or a parse throws, so a failed read does not leave
            // the retriever holding the file.
            retriever.release();
        }
        originalSize = new File(path).length();
        Log.d(TAG, "video " + path + " duration " + videoDuration + " size " + videoWidth + "x" + videoHeight
                + " rotation " + rotationValue + " bitrate " + bitrate);
    }

    private int getMetadataInt(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A value that is not a plain integer makes parseInt throw NumberFormatException, which
        // onCreate catches and treats as an unreadable file.
        return value == null ? 0 : Integer.parseInt(value);
    }

    private void showTimes() {
        // Progress is in ms and is divided by 1000d to seconds for the formatter, e.g. 61500
        // becomes 61.5.
        startTx.setText(getString(R.string.video_editor_start, Util.getDurationFormat(startSeek.getProgress() / 1000d)));
        endTx.setText(getString(R.string.video_editor_end, Util.getDurationFormat(endSeek.getProgress() / 1000d)));
    }

    /**
     * The chosen part of the video. The size stays the original one, and the estimated file size
     * is the original size in proportion to the kept duration.
     */
    private FileUploadInfo getFileUploadInfo() {
        FileUploadInfo info = new FileUploadInfo();
        info.originalPath = videoPath;
        // Both bounds are ms offsets into the original file, with startTime <= endTime kept by the
        // bar listeners.
        info.startTime = startSeek.getProgress();
        info.endTime = endSeek.getProgress();
        info.rotationValue = rotationValue;
        info.originalWidth = videoWidth;
        info.originalHeight = videoHeight;
        info.bitrate = bitrate;
        info.resultWidth = videoWidth;
        info.resultHeight = videoHeight;
        info.originalSize = originalSize;
        info.originalDuration = videoDuration;
        info.estimatedDuration = info.endTime - info.startTime;
        // The product is a long because originalSize is long, so large files do not overflow int.
        // Example: 20000000 bytes, 60000 ms in total, 45000 to 60000 kept gives estimatedDuration
        // 15000 and 20000000 * 15000 / 60000 = 5000000. A zero duration would divide by zero, so
        // then the full size is used.
        info.estimatedSize = videoDuration == 0 ? originalSize
                : originalSize * info.estimatedDuration / videoDuration;
        return info;
    }
}
