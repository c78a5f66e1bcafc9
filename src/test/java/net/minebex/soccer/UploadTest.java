/*
 * Video upload from the user's side, against the test ApiServer reached through AppHost. Helpers
 * sign in a fresh user and open the goal-celebration slot through the app's deep links. They play
 * the camera or gallery by feeding results back with callOnActivityResult, and they trim in
 * VideoEditor. Transfers are then followed through FileUploadService's FileUploadInfo records,
 * found by the transfer id in the persistent notification's intent. Checks read what the screens,
 * DialogView dialogs and notification show, and the server's open and completed uploads (completed
 * ones keyed to file MD5s). Tests hold the server's upload answers to catch a transfer while it
 * runs. tearDown lifts the hold and the Wi-Fi-only preference so neither carries into the next
 * test.
 */
package net.minebex.soccer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.manager.ActivityManager;
import net.minebex.soccer.manager.FileLoader;
import net.minebex.soccer.manager.NetworkState;
import net.minebex.soccer.manager.PreferencesManager;
import net.minebex.soccer.service.FileUploadService;
import net.minebex.soccer.ui.SignInActivity;
import net.minebex.soccer.ui.UploaderControlActivity;
import net.minebex.soccer.ui.VideoEditor;
import net.minebex.soccer.ui.VideoUpload;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.FileUploadInfo;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.ui.widget.DialogView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Scanner;
import java.util.zip.CRC32;

import server.ApiServer;

/** G1-G5 video upload: slot, recording, trim, chunked upload through the native uploader, control screen, network. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** The camera's recording: 3 s of 64x48 H.264 at 10 frames a second, a key frame each second. */
    private static final File RECORDING = new File("src/test/media/recording.mp4");

    private AppHost host;
    /**
     * The server the app talks to; the tests compare its counts against values read at their start
     * rather than against absolute numbers.
     */
    private ApiServer server;
    /**
     * Upload service instance whose transfer records the tests read by transfer id.
     */
    private FileUploadService service;
    /**
     * Session of the user signed in by signInFreshUser; uploadDirectly needs it, so it must be
     * called after a sign-in.
     */
    private String session;

    @Before
    public void setUp() {
        host = new AppHost();
        server = AppHost.server();
        service = host.bindable(FileUploadService.class);
        // The camera permission is granted by default; the first test denies it to see the
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.holdUploads(false);
        PreferencesManager.setBoolean("video_upload", false);
    }

    @Test
    public void slotScreenAsksForSignInAndCameraBeforeRecording() {
        // Denied so that the later first tap on record only asks for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        VideoUpload upload = openSlot();
        assertEquals("Send Your Goal Celebration", text(upload, R.id.title_tx));
        assertEquals("The best clips are shown in the studio.", text(upload, R.id.desc_tx));
        assertEquals(View.VISIBLE, upload.findViewById(R.id.record_video_btn).getVisibility());

        // Not yet signed in: the record tap shows the sign-in-first dialog instead of the camera.
        upload.findViewById(R.id.record_video_btn).performClick();
        host.settle();
        assertEquals(upload.getString(R.string.login_first_upload), dialogMessage());
        // Closing that dialog leads to the sign-in screen, whose Facebook button signs in and
        // returns to the slot screen.
        clickDialogButton();
        host.top(SignInActivity.class).findViewById(R.id.login_fb).performClick();
        host.waitFor("the sign-in to return", () -> host.top() == upload);
        // After sign-in the slot screen prechecks again; its progress dialog must close before the
        // record button is judged.
        host.waitFor("the precheck", () -> !hasProgress());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.record_video_btn).getVisibility());

        // Without the camera permission the first tap only asks for it.
        upload.findViewById(R.id.record_video_btn).performClick();
        host.settle();
        // No video-capture intent reached host.external, so the camera was not opened.
        assertNull(camera());
        assertEquals(Manifest.permission.CAMERA, shadowOf(upload).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        upload.findViewById(R.id.record_video_btn).performClick();
        host.settle();
        Intent camera = camera();
        // The camera is limited to 60 s and writes through the app's own file provider authority.
        assertEquals(60, camera.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("net.minebex.soccer.provider", output.getAuthority());
    }

    @Test
    public void recordingIsTrimmedToTheChosenPart() throws Exception {
        signInFreshUser();
        VideoUpload upload = openSlot();
        recordAndTrim(upload, 1000, 2500);

        assertTrue(text(upload, R.id.name_tx).startsWith("VID_"));
        // The kept part is 1.5 s long, and the expected label is "1 seconds".
        assertEquals("1 seconds", text(upload, R.id.duration_tx));
        assertEquals(upload.getString(R.string.send_btn), text(upload, R.id.start_stop_btn));
        // 10 frames a second: 1.0 s to 2.5 s keeps 15 of the recording's 30.
        File edited = newestFile(FileLoader.getInstance().getDirectory(FileLoader.CONVERTED_VIDEO_DIRECTORY));
        // The first track's sample count is the frame count checked against the comment above.
        assertEquals(15, MovieCreator.build(edited.getPath()).getTracks().get(0).getSamples().size());
    }

    @Test
    public void aVideoPickedInTheGalleryIsSentFromItsFile() {
        VideoUpload upload = openSlot();
        // A gallery app's content URI, whose provider names the file behind it.
        Uri picked = Uri.parse("content://gallery/video/7");
        // The provider's cursor answers the DATA column with the recording's path; the expected
        // name shows the app took the file from that column.
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DATA));
        row.setResults(new Object[][]{{RECORDING.getAbsolutePath()}});
        shadowOf(host.context().getContentResolver()).setCursor(picked, row);
        pick(upload, new Intent().setData(picked));
        assertEquals("recording.mp4", text(upload, R.id.name_tx));
    }

    @Test
    public void ofSeveralPickedVideosTheFirstIsSent() {
        VideoUpload upload = openSlot();
        ClipData videos = ClipData.newRawUri("videos", Uri.fromFile(RECORDING));
        // The second item names a file beside the recording; only the first item's name is
        // expected on screen.
        videos.addItem(new ClipData.Item(Uri.fromFile(new File(RECORDING.getParentFile(), "other.mp4"))));
        Intent result = new Intent();
        result.setClipData(videos);
        pick(upload, result);
        assertEquals("recording.mp4", text(upload, R.id.name_tx));
    }

    @Test
    public void sendWithCommentPausesResumesAndArrivesWhole() throws Exception {
        signInFreshUser();
        VideoUpload upload = openSlot();
        recordAndTrim(upload, 1000, 2500);
        // Read first because other tests' uploads may already be counted by the server.
        int completed = server.completedUploads().size();

        // While held, the transfer stays running, so its running state can be checked.
        server.holdUploads(true);
        ((EditText) upload.findViewById(R.id.comment_ed)).setText("My goal dance");
        upload.findViewById(R.id.start_stop_btn).performClick();
        FileUploadInfo info = running();
        assertEquals("My goal dance", text(upload, R.id.comment_tx));
        assertEquals(View.INVISIBLE, upload.findViewById(R.id.comment_ed).getVisibility());
        assertEquals(upload.getString(R.string.upload_pause_btn), text(upload, R.id.start_stop_btn));

        // Pause is pressed while the hold is on; lifting the hold lets the pending answer come so
        // the pause takes effect, and the unchanged count shows nothing completed.
        upload.findViewById(R.id.start_stop_btn).performClick();
        server.holdUploads(false);
        host.waitFor("the pause", () -> info.state == InterfaceClass.PAUSED_STATE);
        assertEquals(upload.getString(R.string.upload_resume_btn), text(upload, R.id.start_stop_btn));
        assertEquals(completed, server.completedUploads().size());

        // Resume runs the transfer to its end, which shows the thanks panel, a dialog and the
        // notification text.
        upload.findViewById(R.id.start_stop_btn).performClick();
        host.waitFor("the thanks panel", () -> upload.findViewById(R.id.thanks_panel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, upload.findViewById(R.id.controll_panel).getVisibility());
        assertEquals("100%", text(upload, R.id.bar_procentase_tx));
        assertEquals(upload.getString(R.string.upload_completed_msg), dialogMessage());
        assertEquals(upload.getString(R.string.upload_completed_msg), notificationText());
        assertEquals(completed + 1, server.completedUploads().size());
        // The server's record of the finished upload carries the MD5 of the trimmed file, so the
        // trimmed file is what arrived, whole.
        assertTrue(server.completedUploads().containsValue(md5(new File(info.editedPath))));
    }

    @Test
    public void notificationOpensTheControlScreenOfTheSameUpload() throws Exception {
        signInFreshUser();
        VideoUpload upload = openSlot();
        recordAndTrim(upload, 0, 3000);
        server.holdUploads(true);
        upload.findViewById(R.id.start_stop_btn).performClick();
        FileUploadInfo info = running();

        // The notification's saved intent opens the control screen, and the slot screen is no
        // longer among the activities.
        UploaderControlActivity control = (UploaderControlActivity) host.start(notificationIntent());
        assertFalse(host.activities().contains(upload));
        assertEquals(new File(info.originalPath).getName(), text(control, R.id.name_tx));
        // With no comment entered, the control screen shows "-".
        assertEquals("-", text(control, R.id.comment_tx));
        assertEquals(control.getString(R.string.upload_pause_btn), text(control, R.id.start_stop_btn));

        control.findViewById(R.id.start_stop_btn).performClick();
        server.holdUploads(false);
        host.waitFor("the pause", () -> info.state == InterfaceClass.PAUSED_STATE);
        assertEquals(control.getString(R.string.upload_resume_btn), text(control, R.id.start_stop_btn));

        control.findViewById(R.id.start_stop_btn).performClick();
        host.waitFor("the thanks panel", () -> control.findViewById(R.id.thanks_panel).getVisibility() == View.VISIBLE);
        assertEquals(control.getString(R.string.upload_completed_msg2), text(control, R.id.start_stop_btn));
        assertTrue(server.completedUploads().containsValue(md5(new File(info.editedPath))));
    }

    @Test
    public void uploadsPauseWithoutNetworkOrOnMobileWhenWifiOnlyAndResumeOnWifi() throws Exception {
        signInFreshUser();
        VideoUpload upload = openSlot();
        recordAndTrim(upload, 0, 3000);
        // Starts on Wi-Fi so the later loss of network is a change.
        network(ConnectivityManager.TYPE_WIFI);
        server.holdUploads(true);
        upload.findViewById(R.id.start_stop_btn).performClick();
        FileUploadInfo info = running();

        // Without a network the running transfer pauses; the hold is lifted so the answer in
        // flight can come and the pause shows.
        network(-1);
        server.holdUploads(false);
        host.waitFor("the pause", () -> info.state == InterfaceClass.PAUSED_STATE);
        assertEquals(upload.getString(R.string.upload_resume_btn), text(upload, R.id.start_stop_btn));
        assertEquals(upload.getString(R.string.upload_paused_msg), notificationText());

        // Held again before Wi-Fi returns, so the resumed transfer is seen running instead of
        // finishing at once.
        server.holdUploads(true);
        network(ConnectivityManager.TYPE_WIFI);
        host.waitFor("the resume", () -> info.state == InterfaceClass.RUNNING_STATE);
        assertEquals(upload.getString(R.string.upload_pause_btn), text(upload, R.id.start_stop_btn));

        // "video_upload" set to true is the Wi-Fi-only setting here: on mobile data the transfer
        // pauses.
        PreferencesManager.setBoolean("video_upload", true);
        network(ConnectivityManager.TYPE_MOBILE);
        server.holdUploads(false);
        host.waitFor("the pause on mobile data", () -> info.state == InterfaceClass.PAUSED_STATE);

        // Back on Wi-Fi the transfer resumes and, with nothing held, completes.
        network(ConnectivityManager.TYPE_WIFI);
        host.waitFor("the thanks panel", () -> upload.findViewById(R.id.thanks_panel).getVisibility() == View.VISIBLE);
        assertTrue(server.completedUploads().containsValue(md5(new File(info.editedPath))));
    }

    @Test
    public void damagedChunkIsRefusedWithTheCrcMessageUntilStartedAgain() throws Exception {
        signInFreshUser();
        VideoUpload upload = openSlot();
        recordAndTrim(upload, 0, 3000);
        // The server corrupts the next chunk it receives, so the first chunk of this transfer
        // fails its CRC check.
        server.damageNextChunk();
        upload.findViewById(R.id.start_stop_btn).performClick();
        String crcMessage = upload.getString(R.string.upload_crc_error_msg);
        host.waitFor("the refusal", () -> crcMessage.equals(dialogMessage()));
        assertEquals(crcMessage, notificationText());
        Intent control = notificationIntent();
        // The transfer record is looked up by the id in the notification's intent (default 0 if
        // the extra is missing).
        FileUploadInfo info = service.getFileUploadInfo(control.getIntExtra(UploaderControlActivity.TRANSFER_ID_EXTRA, 0));
        clickDialogButton();
        // Closing the refusal dialog also closes the slot screen.
        assertFalse(host.activities().contains(upload));

        UploaderControlActivity screen = (UploaderControlActivity) host.start(control);
        // After the refusal the control screen offers start, not resume, and starting again
        // succeeds.
        assertEquals(screen.getString(R.string.upload_start_btn), text(screen, R.id.start_stop_btn));
        screen.findViewById(R.id.start_stop_btn).performClick();
        host.waitFor("the thanks panel", () -> screen.findViewById(R.id.thanks_panel).getVisibility() == View.VISIBLE);
        assertTrue(server.completedUploads().containsValue(md5(new File(info.editedPath))));
    }

    @Test
    public void cancelAsksFirstAndStopLeavesNothingOnTheServer() throws Exception {
        signInFreshUser();
        VideoUpload upload = openSlot();
        recordAndTrim(upload, 0, 3000);
        // Baselines of open and completed uploads on the server, compared after the cancel.
        int open = server.openUploads();
        int completed = server.completedUploads().size();
        server.holdUploads(true);
        upload.findViewById(R.id.start_stop_btn).performClick();
        running();
        // Sending creates exactly one open upload on the server.
        assertEquals(open + 1, server.openUploads());

        upload.findViewById(R.id.cancel_btn).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(upload.getString(R.string.cancel_confirmation), confirm.getContentView().getText().toString());
        // The negative answer keeps both the screen and the transfer.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        host.settle();
        assertFalse(upload.isFinishing());
        assertTrue(service.isUploadingProcessCurrenly());

        // Stop closes without asking and ends the transfer.
        upload.findViewById(R.id.stop_btn).performClick();
        host.settle();
        assertFalse(host.activities().contains(upload));
        assertFalse(service.isUploadingProcessCurrenly());
        server.holdUploads(false);
        // The server sees the cancel once held answers are let through; open uploads then return
        // to the baseline and nothing completed.
        host.waitFor("the cancel on the server", () -> server.openUploads() == open);
        assertEquals(completed, server.completedUploads().size());
    }

    @Test
    public void sendAndStopBeforeTheServiceConnectsShowNothingSent() {
        serviceNotConnecting();
        VideoUpload upload = openSlot();
        pick(upload, new Intent().setData(Uri.fromFile(RECORDING)));
        // With no service connected, send leaves the button as it was.
        upload.findViewById(R.id.start_stop_btn).performClick();
        assertEquals(upload.getString(R.string.send_btn), text(upload, R.id.start_stop_btn));
        upload.findViewById(R.id.stop_btn).performClick();
        host.settle();
        assertFalse(host.activities().contains(upload));
    }

    @Test
    public void cancelBeforeTheServiceConnectsCloses() {
        serviceNotConnecting();
        VideoUpload upload = openSlot();
        pick(upload, new Intent().setData(Uri.fromFile(RECORDING)));
        upload.findViewById(R.id.cancel_btn).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        host.settle();
        assertFalse(host.activities().contains(upload));
    }

    @Test
    public void controlScreenStopBeforeTheServiceConnectsCloses() {
        serviceNotConnecting();
        // Transfer 1 stands for any id; the service never connects, and stop must still close the
        // screen.
        UploaderControlActivity control = control(1);
        control.findViewById(R.id.stop_btn).performClick();
        host.settle();
        assertFalse(host.activities().contains(control));
    }

    @Test
    public void controlScreenOfAnEndedUploadClosesAndLetsGoOfTheService() {
        // The service has no transfer 1, so the control screen ends at once.
        host.start(UploaderControlActivity.createIntent(host.context(), 1));
        assertFalse(host.activities().stream().anyMatch(UploaderControlActivity.class::isInstance));
        // The control activity is itself a bound service connection, and none may remain bound.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .anyMatch(UploaderControlActivity.class::isInstance));
    }

    @Test
    public void slotScreenLetsGoOfTheServiceWhenClosed() {
        VideoUpload upload = openSlot();
        View first = upload.findViewById(R.id.video_uploader_first);
        View second = upload.findViewById(R.id.video_uploader_second);
        // The two uploader panels are themselves the slot screen's service connections; both must
        // be unbound once it is destroyed.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().containsAll(Arrays.asList(first, second)));
        host.back();
        assertTrue(upload.isDestroyed());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(first));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(second));
    }

    @Test
    public void controlScreenShowsOnlyItsOwnUpload() throws Exception {
        signInFreshUser();
        // signInFreshUser opened the app through a link, so the splash is waited out before using
        // the service.
        host.idleFor(2100); // the splash of the cold start
        server.holdUploads(true);
        // Started straight on the service, as the slot screen would, without a slot screen open.
        int own = service.start(slotUpload());
        host.waitFor("the upload to run", () -> service.getFileUploadInfo(own).state == InterfaceClass.RUNNING_STATE);
        UploaderControlActivity control = control(own);
        control.findViewById(R.id.start_stop_btn).performClick();
        server.holdUploads(false);
        host.waitFor("the pause", () -> service.getFileUploadInfo(own).state == InterfaceClass.PAUSED_STATE);

        // Meanwhile another upload runs to its end.
        int other = service.start(slotUpload());
        // A finished transfer's record is gone, so null means the other upload ended.
        host.waitFor("the other upload to end", () -> service.getFileUploadInfo(other) == null);
        // The other upload's end must not change this paused upload's screen.
        assertEquals(control.getString(R.string.upload_resume_btn), text(control, R.id.start_stop_btn));
        assertEquals(View.GONE, control.findViewById(R.id.thanks_panel).getVisibility());
    }

    @Test
    public void quotaAndScheduleRefusalsShowTheirMessages() throws Exception {
        signInFreshUser();
        VideoUpload upload = openSlot();
        recordAndTrim(upload, 0, 3000);
        // Meanwhile the same user fills the slot's quota of 3 from another phone.
        for (int i = 0; i < 3; i++) {
            // Each clip has different bytes, so each upload has its own MD5.
            uploadDirectly("1", ("clip " + i).getBytes(UTF_8));
        }
        upload.findViewById(R.id.start_stop_btn).performClick();
        // The refusal comes from the server after send, and no transfer keeps running.
        host.waitFor("the refusal", () -> upload.getString(R.string.upload_quota_exceeded_msg).equals(dialogMessage()));
        assertFalse(service.isUploadingProcessCurrenly());
        clickDialogButton();
        assertFalse(host.activities().contains(upload));

        // Opened again, the precheck refuses with the server's reason.
        VideoUpload again = openSlot();
        // The precheck on reopening hides the record button and shows the server's reason as the
        // dialog text.
        assertEquals(View.GONE, again.findViewById(R.id.record_video_btn).getVisibility());
        assertEquals("You have already sent 3 videos here", dialogMessage());
        clickDialogButton();

        // The January slot is closed: no record button, and the precheck says why.
        VideoUpload closed = (VideoUpload) host.start(ActivityManager.getInstance().getIntentActivity("",
                new EndpointAPI(TypeContent.upload_menu, AppHost.serverUrl() + "/v7/sdk/upload-slot/1/2", 2, true),
                host.context()));
        host.waitFor("the closed slot's precheck", () -> dialogMessage() != null);
        assertEquals("Half-time Challenge", text(closed, R.id.title_tx));
        assertEquals(View.GONE, closed.findViewById(R.id.record_video_btn).getVisibility());
        assertTrue(dialogMessage(), dialogMessage().contains("are closed now (January 2021)"));
    }

    // ---- the user's steps ----

    /** Signs in a user of this test's own (the server makes one for a Facebook id it has not seen) via the login link. */
    private void signInFreshUser() throws Exception {
        // The nanoTime token makes a new Facebook id each call, so each test's user starts with no
        // uploads in any slot.
        JSONObject user = post("/v7/sdk/login-by-facebook",
                ("{\"oauth_token\":\"fb-token-" + System.nanoTime() + "\"}").getBytes(UTF_8)).getJSONObject("results");
        session = user.getString("session_id");
        // The app's login link carries the username and session from the server's reply.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tvone-bc://login/" + user.getString("username") + "/" + session)));
        // Done when the app's stored account state (empty by default) becomes the signed-in value.
        host.waitFor("the sign-in", () -> PropertyTable.SIGNIN_ALREADY_STATE.equals(PropertyTable.getInstance().get(
                PropertyTable.GLOBAL_PROPERTY, host.context().getString(R.string.account_state_prop), "")));
    }

    /** The goal-celebration slot through the app's open-menu link (push menu 503). */
    private VideoUpload openSlot() {
        // The open-menu link opens the slot, cold-starting the app if needed.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tvone-bc://openmenu/503")));
        host.waitFor("the upload slot", () -> host.activities().stream().anyMatch(VideoUpload.class::isInstance));
        host.idleFor(2100); // a cold start shows the splash on top for 2 s
        // The slot screen's precheck shows a progress dialog; the slot is returned only once it
        // has closed.
        host.waitFor("the precheck", () -> !hasProgress());
        return host.top(VideoUpload.class);
    }

    /** Records with the camera (played here: it writes the test's MP4 to the file it is handed), then trims. */
    private void recordAndTrim(VideoUpload upload, int startMs, int endMs) throws Exception {
        upload.findViewById(R.id.record_video_btn).performClick();
        host.settle();
        Intent camera = camera();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The recording goes in the app's recorded-video directory under the name the camera
        // intent was given; Files.copy throws if that file already exists.
        File recording = new File(FileLoader.getInstance().getDirectory(FileLoader.RECORDED_VIDEO_DIRECTORY),
                output.getLastPathSegment());
        Files.copy(RECORDING.toPath(), recording.toPath());
        // What the platform's media framework reads from the recording (Robolectric's reads no file): 3 s, 64x48.
        String path = recording.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        // The camera's result is handed back with the same URI it was asked to write.
        shadowOf(upload).callOnActivityResult(112 /* VideoUpload's OPEN_RECORD */, Activity.RESULT_OK,
                new Intent().setData(output));
        host.settle();

        VideoEditor editor = host.top(VideoEditor.class);
        ((SeekBar) editor.findViewById(R.id.editor_end_seek)).setProgress(endMs);
        ((SeekBar) editor.findViewById(R.id.editor_start_seek)).setProgress(startMs);
        editor.findViewById(R.id.editor_done_btn).performClick();
        host.settle();
        // Conversion is done when the slot screen shows a file name and no progress dialog.
        host.waitFor("the converted video", () -> !text(upload, R.id.name_tx).isEmpty() && !hasProgress());
        // A further 400 ms passes before the second panel is expected visible.
        host.idleFor(400);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.video_uploader_second).getVisibility());
    }

    /** Picks in the system's video picker (opened as the slot screen does), which hands back the given result. */
    private void pick(VideoUpload upload, Intent result) {
        // Opens the picker as the slot screen's own code does, then hands back the given result
        // under its request code.
        upload.openVideoBrowse();
        shadowOf(upload).callOnActivityResult(113 /* VideoUpload's OPEN_BROWSE */, Activity.RESULT_OK, result);
        host.settle();
        host.idleFor(400);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.video_uploader_second).getVisibility());
    }

    /** The upload service does not connect (yet) when the app binds it. */
    private void serviceNotConnecting() {
        // Robolectric refuses the bind, so the app's service connection is never called.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(host.context(), FileUploadService.class));
    }

    /** The control screen of a transfer, as its notification opens it. */
    private UploaderControlActivity control(int transferId) {
        host.start(UploaderControlActivity.createIntent(host.context(), transferId));
        // The first control screen among the activities is returned; an AssertionError if none
        // opened.
        for (Activity activity : host.activities()) {
            if (activity instanceof UploaderControlActivity) {
                return (UploaderControlActivity) activity;
            }
        }
        throw new AssertionError("no control screen");
    }

    /** The test's recording for the goal-celebration slot (upload slot 1), as the slot screen hands it to the service. */
    private static FileUploadInfo slotUpload() {
        FileUploadInfo info = new FileUploadInfo();
        info.originalPath = RECORDING.getAbsolutePath();
        // Upload id "1" is the goal-celebration slot.
        info.paramUploadId = "1";
        return info;
    }

    /** The camera the app asked for, if it did. */
    private Intent camera() {
        // The first video-capture intent the app sent out, or null if none.
        for (Intent intent : host.external) {
            if (MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits until the upload just sent runs (its first report came) and gives the service's record of it. */
    private FileUploadInfo running() {
        // The transfer id is read again on each poll, because the notification may not exist until
        // the upload starts.
        host.waitFor("the upload to run", () -> {
            FileUploadInfo info = service.getFileUploadInfo(transferId());
            return info != null && info.state == InterfaceClass.RUNNING_STATE;
        });
        return service.getFileUploadInfo(transferId());
    }

    private int transferId() {
        // -1 when the notification's intent carries no transfer id.
        return notificationIntent().getIntExtra(UploaderControlActivity.TRANSFER_ID_EXTRA, -1);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload service keeps a single persistent notification, looked up by its fixed id.
        return shadowOf(manager).getNotification(FileUploadService.PERSISTENT_NOTIFICATION_ID);
    }

    private Intent notificationIntent() {
        return shadowOf(notification().contentIntent).getSavedIntent();
    }

    private String notificationText() {
        // String.valueOf turns a missing text into "null" rather than throwing.
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * The network changes to Wi-Fi, mobile data or none (-1): the system's state, and the change as NetworkManager
     * hands it on (its receiver stays with the JVM's first Application under Robolectric).
     */
    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each of Wi-Fi and mobile is connected only if it is the requested type. For TYPE_MOBILE,
        // Wi-Fi becomes DISCONNECTED and mobile CONNECTED; for -1 both are disconnected.
        for (int each : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(manager).setNetworkInfo(each, ShadowNetworkInfo.newInstance(each == type
                    ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, each, 0, true, each == type));
        }
        // For -1 there is no active network; otherwise the active one is the info just set for
        // that type.
        shadowOf(manager).setActiveNetworkInfo(type == -1 ? null : manager.getNetworkInfo(type));
        Application.getInstance().onNetworkChange(type == -1 ? NetworkState.unavailable : NetworkState.available);
        host.settle();
    }

    // ---- what the user sees ----

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static DialogView dialog() {
        // Scans from the latest shown dialog back, so a newer dialog that has closed is skipped
        // for an older one still showing.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog instanceof DialogView && dialog.isShowing()) {
                return (DialogView) dialog;
            }
        }
        return null;
    }

    private static String dialogMessage() {
        DialogView dialog = dialog();
        // null when no DialogView is showing, so waitFor conditions can compare it safely.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.message_tx)).getText().toString();
    }

    private void clickDialogButton() {
        DialogView dialog = dialog();
        assertNotNull(dialog);
        // The close button is the dialog's only action used here; closing may also close the
        // screen behind it.
        dialog.findViewById(R.id.close_action_btn).performClick();
        host.settle();
    }

    private static boolean hasProgress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Any showing MaterialDialog counts, whether a progress dialog or a confirmation.
            if (dialog instanceof MaterialDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    // ---- the server side ----

    /** One whole upload by the signed-in user, straight to the upload API (as another of the user's phones would). */
    private void uploadDirectly(String slot, byte[] file) throws Exception {
        // The create call carries the file's size and MD5 and gives back the transfer id for the
        // calls that follow.
        String tid = post("/sdk/user_upload?action=create&session_id=" + session + "&size=" + file.length
                + "&md5=" + md5(file), ("{\"upload_id\":\"" + slot + "\"}").getBytes(UTF_8))
                .getJSONObject("results").getString("tid");
        CRC32 crc = new CRC32();
        crc.update(file);
        // The whole file is sent as chunk 0, with its CRC-32 as eight lowercase hex digits,
        // zero-padded (0x1a2b becomes 00001a2b).
        post("/sdk/user_upload?action=chunk&session_id=" + session + "&tid=" + tid + "&number=0&crc="
                + String.format("%08x", crc.getValue()), file);
        // Complete must answer "ok", or the quota would not be filled.
        assertEquals("ok", post("/sdk/user_upload?action=complete&session_id=" + session + "&tid=" + tid,
                new byte[0]).getString("status"));
    }

    private static JSONObject post(String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.serverUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body; an empty body makes next()
            // throw.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    private static String md5(File file) throws Exception {
        return md5(Files.readAllBytes(file.toPath()));
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            // The & 0xff stops negative bytes widening with their sign, so -1 gives "ff" and every
            // byte gives two digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static File newestFile(File directory) {
        File newest = null;
        for (File file : directory.listFiles()) {
            // Names are compared as strings; the file whose name sorts last wins, and an empty
            // directory gives null.
            if (newest == null || file.getName().compareTo(newest.getName()) > 0) {
                newest = file;
            }
        }
        return newest;
    }
}
