package net.minebex.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.Preference;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.manager.AnalitycsManager;
import net.minebex.soccer.manager.PreferencesManager;
import net.minebex.soccer.ui.ChangePasswordActivity;
import net.minebex.soccer.ui.ContactUsActivity;
import net.minebex.soccer.ui.DeepLinkActivity;
import net.minebex.soccer.ui.ForgotActivity;
import net.minebex.soccer.ui.ListMenuActivity;
import net.minebex.soccer.ui.MainActivity;
import net.minebex.soccer.ui.ProfileActivity;
import net.minebex.soccer.ui.QuizDetailsActivity;
import net.minebex.soccer.ui.SettingsActivity;
import net.minebex.soccer.ui.SignInActivity;
import net.minebex.soccer.ui.VODDetailsActivity;
import net.minebex.soccer.ui.VotingDetailsActivity;
import net.minebex.soccer.ui.WebviewActivity;
import net.minebex.soccer.ui.content.DeeplinkObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/** Account jobs C1-C11 (sign-in, forgot password, profile, settings, contact us, deep links) and their rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final AppHost host = new AppHost();

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void c1SignInWithFacebookShowsTheUserInTheDrawer() {
        SignInActivity signIn = openSignIn();
        signIn.findViewById(R.id.login_fb).performClick();
        MainActivity home = waitForHomeSignedIn();
        assertEquals("BUDI FACEBOOK", drawerText(home, R.id.name_tx));
        assertEquals("budi.fb@example.com", drawerText(home, R.id.email_tx));
        assertEquals("2", prop(R.string.account_auth_type));
        assertTrue(AppHost.server().isSessionOpen(prop(R.string.account_session_id_prop)));
    }

    @Test
    public void c2SignInWithGoogleShowsTheUserInTheDrawer() {
        SignInActivity signIn = openSignIn();
        signIn.findViewById(R.id.login_google).performClick();
        MainActivity home = waitForHomeSignedIn();
        assertEquals("SARI GOOGLE", drawerText(home, R.id.name_tx));
        assertEquals("3", prop(R.string.account_auth_type));
        assertTrue(AppHost.server().isSessionOpen(prop(R.string.account_session_id_prop)));
    }

    @Test
    public void c3TermsLinkOpensTheTermsPage() {
        TextView terms = (TextView) openSignIn().findViewById(R.id.term_tx);
        Spanned text = (Spanned) terms.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("Terms of Use", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(terms);
        host.settle();
        WebviewActivity page = host.top(WebviewActivity.class);
        assertTrue(page.getIntent().getStringExtra(WebviewActivity.URL_EXTRA).endsWith("/term_of_use_en.html"));
    }

    @Test
    public void c4ForgotPasswordFromTheSignInScreen() {
        openSignIn().findViewById(R.id.forgot_tx).performClick();
        host.settle();
        ForgotActivity forgot = host.top(ForgotActivity.class);
        ((EditText) forgot.findViewById(R.id.email_ed)).setText("andi@example.com");
        forgot.findViewById(R.id.submit_forgot_btn).performClick();
        host.waitFor("the reset answer", () -> dialogMessage().contains("andi@example.com"));
        assertEquals("We have sent a link to reset your password to andi@example.com", dialogMessage());
    }

    @Test
    public void c5ProfileLoadsEditsAndSaves() {
        ProfileActivity profile = openProfile(signInWithGoogle());
        host.waitFor("the server profile", () -> "sari.google@example.com".equals(text(profile, R.id.email_tx)));
        pressMenu(profile);
        ((EditText) profile.findViewById(R.id.phone_ed)).setText("+62811223344");
        profile.findViewById(R.id.radio_female).performClick();
        profile.findViewById(R.id.day_ed).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1992, 2, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) profile.findViewById(R.id.state_spin)).setSelection(3);
        host.settle();
        pressMenu(profile);
        confirm();
        host.waitFor("the saved answer", () -> dialogMessage().equals(profile.getString(R.string.profile_updated)));
        clickDialogButton();
        host.settle();
        ProfileActivity again = openProfile(host.top(MainActivity.class));
        host.waitFor("the saved profile", () -> "1992".equals(text(again, R.id.year_ed)));
        assertEquals("03", text(again, R.id.month_ed));
        assertEquals("09", text(again, R.id.day_ed));
        assertEquals("811223344", text(again, R.id.phone_ed));
        assertTrue(((RadioButton) again.findViewById(R.id.radio_female)).isChecked());
        assertEquals("Riau", ((Spinner) again.findViewById(R.id.state_spin)).getSelectedItem());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void c6ProfilePhotoFromTheGalleryIsCroppedUploadedAndShown() throws Exception {
        ProfileActivity profile = openProfile(signInWithFacebook());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.avatar).performClick();
        host.settle();
        GridView sheet = (GridView) ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            if (((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == R.id.take_galery) {
                sheet.performItemClick(null, i, sheet.getAdapter().getItemId(i));
            }
        }
        host.settle();
        assertEquals(Intent.ACTION_GET_CONTENT, lastExternal().getAction());
        File picked = new File(profile.getExternalCacheDir(), "picked.jpg");
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        profile.onActivityResult(Crop.REQUEST_PICK, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.settle();
        CropImageActivity crop = host.top(CropImageActivity.class);
        host.waitFor("the crop frame", () -> !ShadowDialog.getLatestDialog().isShowing());
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        host.waitFor("the upload answer", () -> dialogMessage().equals(profile.getString(R.string.photo_profile_updated)));
        assertEquals(new File(profile.getFilesDir(), "avatar.jpg").getPath(), prop(R.string.account_profile_photo_url));
        clickDialogButton();
        host.back();
        ImageView avatar = (ImageView) ((NavigationView) host.top(MainActivity.class).findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.avatar);
        host.waitFor("the drawer photo", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(150, 150) == Color.RED);
        openProfile(host.top(MainActivity.class));
        host.waitFor("the server's photo", () -> prop(R.string.account_profile_photo_url).startsWith(AppHost.serverUrl() + "/photos/"));
    }

    @Test
    public void c7ChangePasswordFromTheProfile() {
        ProfileActivity profile = openProfile(deepLinkLogin());
        profile.findViewById(R.id.change_password_btn).performClick();
        host.settle();
        ChangePasswordActivity change = host.top(ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.old_password_ed)).setText("rahasia123");
        ((EditText) change.findViewById(R.id.new_password_ed)).setText("rahasia456");
        ((EditText) change.findViewById(R.id.confirm_password_ed)).setText("rahasia456");
        pressMenu(change);
        confirm();
        host.waitFor("the changed answer", () -> dialogMessage().equals(change.getString(R.string.password_changed_dialog)));
        clickDialogButton();
        host.settle();
        assertTrue(profile.isFinishing());
        host.top(MainActivity.class);
    }

    @Test
    public void c8LogOutFromTheProfile() {
        MainActivity home = signInWithFacebook();
        String session = prop(R.string.account_session_id_prop);
        ProfileActivity profile = openProfile(home);
        profile.findViewById(R.id.logout_btn).performClick();
        confirm();
        host.waitFor("home signed out", () -> host.top() instanceof MainActivity && profile.isDestroyed());
        assertEquals("Guest", drawerText(host.top(MainActivity.class), R.id.name_tx));
        assertEquals(PropertyTable.SIGNIN_NOT_YET_STATE, prop(R.string.account_state_prop));
        assertEquals(null, prop(R.string.account_session_id_prop));
        assertFalse(AppHost.server().isSessionOpen(session));
    }

    @Test
    public void c9SettingsItemsDoWhatTheySay() {
        SettingsActivity settings = openSettings();
        clickPreference(settings, "language");
        assertEquals("com.android.settings.LanguageSettings", lastExternal().getComponent().getClassName());
        clickPreference(settings, "rating");
        assertEquals("market://details?id=net.minebex.soccer", lastExternal().getDataString());
        clickPreference(settings, "feedback");
        host.top(ContactUsActivity.class);
        host.back();
        clickPreference(settings, "term_of_use");
        assertTrue(host.top(WebviewActivity.class).getIntent().getStringExtra(WebviewActivity.URL_EXTRA).endsWith("/term_of_use_en.html"));
        host.back();
        clickPreference(settings, "privacy_policy");
        assertTrue(host.top(WebviewActivity.class).getIntent().getStringExtra(WebviewActivity.URL_EXTRA).endsWith("/privacy_policy_en.html"));
        host.back();
        clickPreference(settings, "video_upload");
        assertTrue("the uploader's Wi-Fi-only flag", PreferencesManager.getBoolean("video_upload", false));
        assertEquals(null, settings.findPreference("api_server_preference"));
    }

    @Test
    public void languageOpensTheLanguageSettingsOfAnySettingsApp() {
        SettingsActivity settings = openSettings();
        // This device's settings app has no LanguageSettings screen, only the standard action.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo languages = new ResolveInfo();
        languages.activityInfo = new ActivityInfo();
        languages.activityInfo.packageName = "com.android.settings";
        languages.activityInfo.name = "com.android.settings.Settings$LocalePickerActivity";
        shadowOf(host.context().getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_LOCALE_SETTINGS), languages);
        clickPreference(settings, "language");
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, lastExternal().getAction());
    }

    @Test
    public void c10ContactUsHandsTheMessageToTheMailApp() {
        clickPreference(openSettings(), "feedback");
        ContactUsActivity contact = host.top(ContactUsActivity.class);
        contact.findViewById(R.id.contact_send_btn).performClick();
        assertEquals(contact.getString(R.string.enter_message_comment_alert), dialogMessage());
        ((EditText) contact.findViewById(R.id.contact_message_ed)).setText("Please add more replays");
        contact.findViewById(R.id.contact_send_btn).performClick();
        host.settle();
        Intent mail = lastExternal();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Please add more replays", mail.getStringExtra(Intent.EXTRA_TEXT));
        List<Map<String, String>> hits = AnalitycsManager.getInstance().getTracker(AnalitycsManager.TrackerName.APP_TRACKER).getSentHits();
        boolean sent = false;
        for (Map<String, String> hit : hits) {
            sent |= "feedback-send".equals(hit.get("&ea"));
        }
        assertTrue(sent);
    }

    @Test
    public void c11AppLinksSignInAndOpenTheServersMenu() {
        MainActivity home = deepLinkLogin();
        assertEquals("ANDI PRATAMA", drawerText(home, R.id.name_tx));
        assertEquals("1", prop(R.string.account_auth_type));
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tvone-bc://openmenu/501")));
        host.waitFor("the menu's screen", () -> host.top() instanceof ListMenuActivity);
        assertEquals("Football News", host.top().getIntent().getStringExtra(ListMenuActivity.TITLE_EXTRA));
    }

    @Test
    public void c11WebLinksOpenVideoQuizAndVoting() {
        home();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tv.example/video/goals/late-winner/1/101")));
        host.top(VODDetailsActivity.class);
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tv.example/quiz/football/weekly/1/3")));
        host.top(QuizDetailsActivity.class);
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tv.example/voting/football/player/1/1")));
        host.top(VotingDetailsActivity.class);
        Activity unread = host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tv.example/video/")));
        assertEquals(View.VISIBLE, unread.findViewById(R.id.error_view).getVisibility());
        assertFalse("no progress dialog covers it", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void c11AnOldSignInLinkShowsTheServersRefusal() {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tvone-bc://login/andi/sess-old")));
        host.waitFor("the refusal", () -> dialogMessage().equals("This sign-in link is no longer valid"));
    }

    @Test
    public void c11ABroadcastLinkAsksForSignInThenOpensItsAppWithTheSession() {
        home();
        host.start(DeepLinkActivity.createIntent(host.context(), DeepLinkActivity.INTERNAL_DEEPLINK_ACTION,
                broadcast("com.example.broadcast")));
        assertEquals("To open video broadcast, please login first", dialogMessage());
        clickDialogButton();
        host.settle();
        host.top(SignInActivity.class).findViewById(R.id.login_fb).performClick();
        host.waitFor("the broadcast app", () -> !host.external.isEmpty());
        assertEquals("com.example.broadcast", lastExternal().getPackage());
        assertEquals("tvone-bc://live/main/" + prop(R.string.account_username_prop) + "/"
                + prop(R.string.account_session_id_prop), lastExternal().getDataString());
    }

    @Test
    public void c11ABroadcastLinkWithoutItsAppOpensWithoutTheSession() {
        deepLinkLogin();
        host.start(DeepLinkActivity.createIntent(host.context(), DeepLinkActivity.INTERNAL_DEEPLINK_ACTION, broadcast("")));
        assertEquals("tvone-bc://live/main", lastExternal().getDataString());
    }

    // ---- rules the jobs rest on ----------------------------------------------------------------

    @Test
    public void forgotPasswordChecksTheEmailAndShowsTheServersRefusal() {
        ForgotActivity forgot = open(ForgotActivity.createIntent(host.context()), ForgotActivity.class);
        EditText email = (EditText) forgot.findViewById(R.id.email_ed);
        forgot.findViewById(R.id.submit_forgot_btn).performClick();
        assertEquals(forgot.getString(R.string.enter_email_alert2), dialogMessage());
        email.setText("andi@example");
        forgot.findViewById(R.id.submit_forgot_btn).performClick();
        assertEquals(forgot.getString(R.string.email_invalid_alert), dialogMessage());
        email.setText("nobody@example.com");
        forgot.findViewById(R.id.submit_forgot_btn).performClick();
        host.waitFor("the refusal", () -> dialogMessage().equals("There is no account with nobody@example.com"));
    }

    @Test
    public void profileChecksNameAndPhoneBeforeSaving() {
        ProfileActivity profile = openProfile(deepLinkLogin());
        host.waitFor("the server profile", () -> "andi@example.com".equals(text(profile, R.id.email_tx)));
        EditText name = (EditText) profile.findViewById(R.id.name_ed);
        EditText phone = (EditText) profile.findViewById(R.id.phone_ed);
        pressMenu(profile);
        name.setText("");
        phone.setText("");
        pressMenu(profile);
        confirm();
        assertEquals(profile.getString(R.string.enter_name_alert), name.getError().toString());
        assertEquals(profile.getString(R.string.enter_phone_alert), phone.getError().toString());
        name.setText("Andi P.");
        phone.setText("81234567890");
        pressMenu(profile);
        confirm();
        assertEquals(profile.getString(R.string.alpanumeric_name_alert), name.getError().toString());
        assertEquals(null, phone.getError());
    }

    @Test
    public void birthDatePickerOpensOnTheStoredDate() {
        ProfileActivity profile = openProfile(deepLinkLogin());
        host.waitFor("the server profile", () -> "1990".equals(text(profile, R.id.year_ed)));
        pressMenu(profile);
        profile.findViewById(R.id.day_ed).performClick();
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(1990, picker.getYear());
        assertEquals(4, picker.getMonth());
        assertEquals(17, picker.getDayOfMonth());
    }

    @Test
    public void changePasswordChecksEveryField() {
        ChangePasswordActivity change = open(ChangePasswordActivity.createIntent(host.context()), ChangePasswordActivity.class);
        EditText old = (EditText) change.findViewById(R.id.old_password_ed);
        EditText fresh = (EditText) change.findViewById(R.id.new_password_ed);
        EditText again = (EditText) change.findViewById(R.id.confirm_password_ed);
        pressMenu(change);
        confirm();
        assertEquals(change.getString(R.string.enter_old_password_alert), old.getError().toString());
        assertEquals(change.getString(R.string.enter_new_password_alert), fresh.getError().toString());
        assertEquals(change.getString(R.string.enter_confirm_password_alert), again.getError().toString());
        old.setText("rahasia123");
        for (String bad : new String[]{"abc12", "abcdefghij0123456789abcdefghij0", "abc_1234"}) {
            fresh.setText(bad);
            again.setText(bad);
            pressMenu(change);
            confirm();
            assertEquals(bad, change.getString(R.string.invalid_new_password_alert), String.valueOf(fresh.getError()));
        }
        fresh.setText("abcdef1");
        again.setText("abcdef2");
        pressMenu(change);
        confirm();
        assertEquals(null, fresh.getError());
        assertEquals(change.getString(R.string.not_match_password_alert), again.getError().toString());
    }

    @Test
    public void signInFinishesAsItsCallerAsked() {
        for (boolean withResult : new boolean[]{true, false}) {
            Activity signIn = open(SignInActivity.createIntent(host.context(), withResult), SignInActivity.class);
            signIn.findViewById(R.id.login_google).performClick();
            host.waitFor("the sign-in to finish", signIn::isDestroyed);
            assertEquals(withResult ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
            assertTrue("no home screen is opened", host.activities().isEmpty());
            assertEquals("3", prop(R.string.account_auth_type));
            Application.getInstance().clearSession();
        }
    }

    @Test
    public void anEndedSessionLeadsBackHomeSignedOut() {
        PropertyTable table = PropertyTable.getInstance();
        table.set(PropertyTable.GLOBAL_PROPERTY, host.context().getString(R.string.account_state_prop), PropertyTable.SIGNIN_ALREADY_STATE);
        table.set(PropertyTable.GLOBAL_PROPERTY, host.context().getString(R.string.account_username_prop), "andi");
        table.set(PropertyTable.GLOBAL_PROPERTY, host.context().getString(R.string.account_session_id_prop), "sess-ended");
        open(ProfileActivity.createIntent(host.context()), ProfileActivity.class);
        host.waitFor("the session dialog", () -> dialogMessage().equals(host.context().getString(R.string.session_invalid_message)));
        clickDialogButton();
        host.settle();
        assertEquals("Guest", drawerText(host.top(MainActivity.class), R.id.name_tx));
        assertEquals(PropertyTable.SIGNIN_NOT_YET_STATE, prop(R.string.account_state_prop));
        assertEquals(null, prop(R.string.account_session_id_prop));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private MainActivity home() {
        host.launch();
        host.idleFor(2500);
        host.waitFor("the home screen", () -> host.top() instanceof MainActivity);
        return (MainActivity) host.top();
    }

    /** Opens a screen directly; the first screen of a run brings the splash, which closes after 2 s. */
    private <T extends Activity> T open(Intent intent, Class<T> type) {
        host.start(intent);
        host.idleFor(2500);
        return host.top(type);
    }

    private SignInActivity openSignIn() {
        MainActivity home = home();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_signin));
        host.settle();
        return host.top(SignInActivity.class);
    }

    private MainActivity signInWithFacebook() {
        openSignIn().findViewById(R.id.login_fb).performClick();
        return waitForHomeSignedIn();
    }

    private MainActivity signInWithGoogle() {
        openSignIn().findViewById(R.id.login_google).performClick();
        return waitForHomeSignedIn();
    }

    /** Opens the app from a sign-in link, as from a browser with the app not running. */
    private MainActivity deepLinkLogin() {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tvone-bc://login/andi/sess-andi-0001")));
        return waitForHomeSignedIn();
    }

    /** A broadcast item as the server or a push sends it, for the app with this package name. */
    private static DeeplinkObj broadcast(String packageName) {
        return new DeeplinkObj("Live", "The match", "", "", "", "3", "broadcast", "", "tvone-bc://live/main",
                packageName, "", "", "", "DEFAULT");
    }

    private ProfileActivity openProfile(MainActivity home) {
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        drawer.getHeaderView(0).findViewById(R.id.avatar).performClick();
        host.settle();
        ProfileActivity profile = host.top(ProfileActivity.class);
        // The stored account fills the screen first; the server's profile follows.
        SwipeRefreshLayout loading = (SwipeRefreshLayout) profile.findViewById(R.id.swipe_container);
        host.waitFor("the server's profile", () -> !loading.isRefreshing());
        return profile;
    }

    private SettingsActivity openSettings() {
        MainActivity home = home();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_setting));
        host.settle();
        return host.top(SettingsActivity.class);
    }

    /** Taps the preference's row in the settings list. */
    private void clickPreference(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        host.settle();
    }

    private Intent lastExternal() {
        return host.external.get(host.external.size() - 1);
    }

    /** Taps the toolbar's menu_icon item (edit / submit / change). */
    private void pressMenu(AppCompatActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_icon));
        host.settle();
    }

    /** Answers "Yes" on the latest confirmation dialog. */
    private void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        host.settle();
    }

    /** Taps the button of the latest one-button dialog. */
    private void clickDialogButton() {
        ShadowDialog.getLatestDialog().findViewById(R.id.close_action_btn).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MainActivity waitForHomeSignedIn() {
        host.waitFor("home signed in", () -> host.top() instanceof MainActivity
                && PropertyTable.SIGNIN_ALREADY_STATE.equals(prop(R.string.account_state_prop)));
        return (MainActivity) host.top();
    }

    private static String drawerText(MainActivity home, int id) {
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        return ((TextView) drawer.getHeaderView(0).findViewById(id)).getText().toString();
    }

    private static String prop(int key) {
        return PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(key));
    }

    /** The message of the latest one-button dialog (DialogView) shown, or "". */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.message_tx);
        return message == null ? "" : message.getText().toString();
    }
}
