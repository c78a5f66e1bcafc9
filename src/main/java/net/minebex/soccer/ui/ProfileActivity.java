/*
 * Shows the signed-in user's profile, lets them edit and submit it, and manages their avatar
 * photo, logout and password change. On start the form is first filled from values cached in
 * PropertyTable, then refreshed from the getProfile API. The fields stay read-only until the menu
 * icon switches to edit mode; a second press asks for confirmation and sends modifyProfile.
 * Tapping the avatar runs a chain: permission check, a bottom sheet to choose camera or gallery, a
 * square crop, then storeFile rotates and scales the image before uploadPhoto sends it. The fields
 * gender, state, currentPhotoPath and photoPathWillUpload carry values between listeners, activity
 * results and the API calls that read them later.
 */
package net.minebex.soccer.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.soundcloud.android.crop.Crop;

import hirondelle.date4j.DateTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.AnalitycsManager;
import net.minebex.soccer.ui.helper.SingleActivity;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.media.AlbumStorageDirFactory;
import net.minebex.soccer.util.media.BaseAlbumDirFactory;
import net.minebex.soccer.util.media.FroyoAlbumDirFactory;
import net.minebex.soccer.util.multipart.UploadResponse;

import org.json.JSONObject;

/**
 * Acts as the click listener for the avatar, the three date fields, logout and change password, so
 * onClick dispatches on the view id. The toolbar menu and activity results are handled in their
 * own callbacks.
 */
public class ProfileActivity extends SingleActivity implements View.OnClickListener {
    private static String TAG = ProfileActivity.class.getSimpleName();

    /**
     * Both codes are case labels in the same onActivityResult switch as Crop.REQUEST_PICK and
     * Crop.REQUEST_CROP, so they must differ from each other and from those two constants.
     */
    private static final int REQUEST_CHANGE_PASSWORD = 2;
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * createImageFile builds camera file names from these. storeFile adds the suffix to the fixed
     * name "avatar", giving "avatar.jpg".
     */
    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";

    private ImageView imageProfile;

    private TextView emailTx;
    private TextView nameTx;
    private EditText nameEd;
    private EditText countryCodeEd;
    private EditText phoneEd;
    private EditText dayEd;
    private EditText monthEd;
    private EditText yearEd;

    private RadioGroup genderRg;
    private ArrayAdapter<String> stateSpnAdapter;
    private AdapterView.OnItemSelectedListener stateSpnListener;

    private Spinner stateSpin;
    private ArrayList<Integer> stateDataId;

    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MenuItem submit;

    /**
     * Holds the value sent as "gender" on submit. It is always "M" or "F": the radio group
     * listener sets it, and getProfileAPI sets it directly.
     */
    private String gender = "M";
    /**
     * Province name last selected in the spinner, written by stateSpnListener and sent as
     * "province" by modifyProfile. It stays empty until the spinner reports a selection.
     */
    private String state = "";

    /**
     * Local path of the cropped, resized avatar. handleCrop sets it before calling uploadPhoto,
     * which reads it both for the upload and for the stored photo property.
     */
    private String photoPathWillUpload;
    /**
     * Path of the file the camera app was asked to write into. It is set before the capture intent
     * starts and read and cleared when REQUEST_IMAGE_CAPTURE returns; it is null when file
     * creation failed.
     */
    private String currentPhotoPath;
    /**
     * Chosen once in onCreate by API level and used only by getAlbumDir to locate the public album
     * directory.
     */
    private AlbumStorageDirFactory albumStorageDirFactory = null;

    /**
     * Callers start the screen with this intent; it carries no extras, because all data comes from
     * PropertyTable and the API.
     */
    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, ProfileActivity.class);
        return i;
    }

    /**
     * The setup order matters. displayState must build stateSpnAdapter before setProfile and
     * getProfileAPI call setProvince, which iterates that adapter. setEditable(false) runs last so
     * every field starts locked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        // Keeps the keyboard hidden on entry, even though the form contains EditTexts, since the
        // fields start disabled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        imageProfile = (ImageView) findViewById(R.id.avatar);
        emailTx = (TextView) findViewById(R.id.email_tx);
        nameTx = (TextView) findViewById(R.id.name_tx);
        nameEd = (EditText) findViewById(R.id.name_ed);
        countryCodeEd = (EditText) findViewById(R.id.country_code_ed);
        phoneEd = (EditText) findViewById(R.id.phone_ed);
        dayEd = (EditText) findViewById(R.id.day_ed);
        monthEd = (EditText) findViewById(R.id.month_ed);
        yearEd = (EditText) findViewById(R.id.year_ed);
        genderRg = (RadioGroup) findViewById(R.id.radio_group_gender);
        stateSpin = (Spinner) findViewById(R.id.state_spin);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Pull-to-refresh is turned off. The layout is used only as a busy spinner, driven through
        // setRefreshing by getProfileAPI and uploadPhoto.
        swipeRefreshLayout.setEnabled(false);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setElevation(0);

        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        imageProfile.setOnClickListener(this);
        // Keeps the gender field in sync with the buttons. genderRg.check() calls from setProfile
        // and getProfileAPI also pass through here when the checked button changes.
        genderRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_male) {
                    gender = "M";
                } else if (checkedId == R.id.radio_female) {
                    gender = "F";
                }
            }
        });

        // On devices whose model string is anything other than "E1000", the date fields are
        // non-focusable and a tap opens showDatePicker. On that model they accept typed input
        // instead, with focus moving forward automatically.
        if (!Build.MODEL.equalsIgnoreCase("E1000")) {
            dayEd.setFocusable(false);
            monthEd.setFocusable(false);
            yearEd.setFocusable(false);

            dayEd.setOnClickListener(this);
            monthEd.setOnClickListener(this);
            yearEd.setOnClickListener(this);
        } else {
            dayEd.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // Once the day holds two characters, for example "07", focus jumps to the month
                // field; the month watcher below does the same toward the year.
                @Override
                public void afterTextChanged(Editable s) {
                    if (dayEd.length() > 1) {
                        monthEd.requestFocus();
                    }
                }
            });

            monthEd.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (monthEd.length() > 1) {
                        yearEd.requestFocus();
                    }
                }
            });
        }

        findViewById(R.id.logout_btn).setOnClickListener(this);

        // displayState loads the province list; setProfile shows cached values at once;
        // getProfileAPI then overwrites them when the server answers.
        displayState();
        setProfile();
        getProfileAPI();


        // Only accounts using the app's own login can change their password here. Any other stored
        // auth type hides the button, and it gets no click listener.
        String accountType = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_auth_type), PropertyTable.INTERNAL_AUTH);
        if (accountType.equalsIgnoreCase(PropertyTable.INTERNAL_AUTH)) {
            findViewById(R.id.change_password_btn).setOnClickListener(this);
        } else {
            findViewById(R.id.change_password_btn).setVisibility(View.GONE);
        }

        // Camera Code
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // getAlbumDir uses this factory to find the public picture folder that camera captures
            // are written to.
            albumStorageDirFactory = new FroyoAlbumDirFactory();
        } else {
            albumStorageDirFactory = new BaseAlbumDirFactory();
        }
        // Camera Code Finish
        setEditable(false);
    }

    /**
     * The sign-in state is checked again on each resume, so the screen closes itself if the stored
     * state is no longer the signed-in value, for example after the session is cleared elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String accountState = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY,
                getString(R.string.account_state_prop), PropertyTable.SIGNIN_NOT_YET_STATE);
        if (!accountState.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The shared options menu's text item is hidden. The icon item becomes the edit/submit toggle;
     * it starts as the pencil with title "edit", matching the locked fields from onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_screen, menu);
        menu.findItem(R.id.menu_text).setVisible(false);

        submit = menu.findItem(R.id.menu_icon);
        Drawable icon;
        // Resources.getDrawable(int, Theme) exists only from API 21, so older devices use the
        // single-argument form. setEditable repeats the same split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = getResources().getDrawable(R.drawable.ic_pencil, getTheme());
        } else {
            icon = getResources().getDrawable(R.drawable.ic_pencil);
        }

        // The title string doubles as the mode flag: onOptionsItemSelected compares it to "edit"
        // to decide between unlocking the form and submitting it.
        submit.setTitle("edit");
        submit.setIcon(icon);
        submit.setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, so no menu selection falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_icon:
                // The first press in view mode only unlocks the fields and flips the title to
                // "submit". The next press shows a Yes/No dialog, and only Yes calls
                // modifyProfile.
                if (submit.getTitle().equals("edit")) {
                    setEditable(true);
                } else {
                    new MaterialDialog.Builder(ProfileActivity.this)
                            .title("Info")
                            .content(getString(R.string.update_profile_confirmation))
                            .positiveText("Yes")
                            .negativeText("No")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    modifyProfile();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                }
                            })
                            .show();


                }
                break;
        }
        return true;
    }

    /**
     * Toggles every editable input and swaps the menu item between pencil/"edit" and edit
     * icon/"submit". Email and the name TextView are never touched.
     */
    private void setEditable(boolean isEditable) {
        nameEd.setEnabled(isEditable);
        countryCodeEd.setEnabled(isEditable);
        phoneEd.setEnabled(isEditable);
        dayEd.setEnabled(isEditable);
        monthEd.setEnabled(isEditable);
        yearEd.setEnabled(isEditable);
        stateSpin.setEnabled(isEditable);
        // The spinner is also faded to 40% opacity while locked, so its disabled state is visible.
        stateSpin.setAlpha(isEditable ? 1f : 0.4f);

        // Disabling a RadioGroup does not disable its children, so each button is switched on its
        // own.
        for (int i = 0; i < genderRg.getChildCount(); i++) {
            genderRg.getChildAt(i).setEnabled(isEditable);
        }

        if (isEditable) {
            Drawable icon;
            // submit is null when this runs from onCreate before the menu exists;
            // onCreateOptionsMenu then sets the matching "edit" state itself.
            if (submit != null) {
                submit.setTitle("submit");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = getResources().getDrawable(R.drawable.ic_edit, getTheme());
                } else {
                    icon = getResources().getDrawable(R.drawable.ic_edit);
                }

                submit.setIcon(icon);
            }
        } else {
            Drawable icon;
            if (submit != null) {
                submit.setTitle("edit");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon = getResources().getDrawable(R.drawable.ic_pencil, getTheme());
                } else {
                    icon = getResources().getDrawable(R.drawable.ic_pencil);
                }

                submit.setIcon(icon);
            }
        }
    }

    /**
     * Day, month and year taps all open the same picker, which fills all three fields at once.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar:
                // The avatar click only starts the permission check; the camera/gallery choice
                // appears after the permissions are granted.
                checkPermission();
                break;
            case R.id.change_password_btn:
                // A RESULT_OK from the password screen closes this activity too, in
                // onActivityResult.
                startActivityForResult(ChangePasswordActivity.createIntent(this), REQUEST_CHANGE_PASSWORD);
                break;
            case R.id.day_ed:
                showDatePicker();
                break;
            case R.id.logout_btn:
                new MaterialDialog.Builder(ProfileActivity.this)
                        .title("Info")
                        .content(getString(R.string.logout_confirmation))
                        .positiveText("Yes")
                        .negativeText("No")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                logout();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            }
                        })
                        .show();
                break;
            case R.id.month_ed:
                showDatePicker();
                break;
            case R.id.year_ed:
                showDatePicker();
                break;
            default:
                break;
        }
    }

    /**
     * Both image sources converge on beginCrop: a camera capture via currentPhotoPath, a gallery
     * pick via the returned URI. Only the crop result goes on to handleCrop and the upload.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                Log.d(TAG, currentPhotoPath + " " + (resultCode == RESULT_OK));
                // A cancelled capture, or one whose target file could not be created, leaves
                // currentPhotoPath unconsumed and does not start a crop.
                if (currentPhotoPath != null && resultCode == RESULT_OK) {
                    File photoFile = new File(currentPhotoPath);
                    beginCrop(Uri.fromFile(photoFile));
                    currentPhotoPath = null; // Reset since we've consumed
                }
                break;
            case REQUEST_CHANGE_PASSWORD:
                if(resultCode == RESULT_OK){
                    finish();
                }
                break;
            // The URI of the picked image comes from the result intent, which Crop.pickImage
            // requested.
            case Crop.REQUEST_PICK:
                if (resultCode == RESULT_OK) {
                    beginCrop(data.getData());
                }
                break;
            // Any exception from decoding, rotating, saving or uploading the cropped image is
            // printed and swallowed here, so the screen stays open.
            case Crop.REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    try {
                        handleCrop(resultCode, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                Log.w(TAG, "onActivityResult : invalid request code");
        }
    }

    /**
     * Sends the stored session id, username and user id to the logout endpoint while a progress
     * dialog is shown. The listeners decide between clearing the session and reporting an error.
     */
    private void logout() {

        String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), "");
        String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), "");
        String sessId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_session_id_prop), "");

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        // On "ok" the session is cleared and MainActivity is started before this
                        // screen finishes, so the user lands on the main screen.
                        Application.getInstance().clearSession();
                        Intent i = MainActivity.createIntent(Application.getInstance());
                        // The intent is started from the Application context rather than an
                        // Activity, which Android only allows with FLAG_ACTIVITY_NEW_TASK.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Application.getInstance().startActivity(i);
                        // Analytics failures are swallowed on purpose so that finish() below still
                        // runs after a successful logout.
                        try {
                            AnalitycsManager.getInstance().hit(AnalitycsManager.EVENT_CATEGORY,
                                    AnalitycsManager.EVENT_LOGOUT_ACTION, "user-" + userId, -1);
                            Bundle params = new Bundle();
                            params.putString(AnalitycsManager.PARAM_USER_ID, userId);
                            AnalitycsManager.getInstance().hitFB(AnalitycsManager.EVENT_LOGOUT_ACTION, params);
                        } catch (Exception e) {

                        }
                        finish();
                    } else {
                        String message = getString(R.string.default_alert);
                        // org.json's getJSONObject throws when "error" is absent. In that case the
                        // outer empty catch takes over, no dialog is shown, and the finally block
                        // still hides the progress dialog.
                        if (response.getJSONObject("error") != null)
                            message = response.getJSONObject("error").getString("message");
                        final DialogMessage dialogMessage =
                                new DialogMessage(1, getString(R.string.dialog_title_info), message);
                        Application.getInstance().showSingleButtonDialog(ProfileActivity.this, dialogMessage
                                , getString(R.string.dialog_ok_btn));
                    }
                } catch (Exception e) {
                } finally {
                    // Placed in finally so the progress dialog shown before the request is hidden
                    // on every path through the success listener.
                    Application.getInstance().hideProgressDialog(ProfileActivity.this);
                }
            }
        };

        // Picks the message by error type: timeout text for TimeoutError, the no-connection text
        // for NoConnectionError or NetworkError, otherwise the error's own message, and "Unknown
        // Error!" when that is null.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                Application.getInstance().hideProgressDialog(ProfileActivity.this);
                String errorAdditional = "Unknown Error!";
                if (error instanceof TimeoutError) {
                    errorAdditional = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    errorAdditional = Application.getInstance().getString(R.string.no_internet_connection);
                } else if (error.getMessage() != null) {
                    errorAdditional = error.getMessage();
                }
                final DialogMessage dialogMessage =
                        new DialogMessage(1, getString(R.string.dialog_title_alert), errorAdditional);
                Application.getInstance().showSingleButtonDialog(ProfileActivity.this, dialogMessage
                        , getString(R.string.dialog_ok_btn));
            }
        };
        // The dialog is shown before the call; each listener path hides it again.
        Application.getInstance().showProgressDialog(this, null);
        // Guava's ImmutableMap rejects null values, so every value put here must be non-null, as
        // the stored strings read above with "" defaults are.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("session_id", sessId);
        builder.put("username", username);
        builder.put("user_id", userId);

        Map<String, String> params = builder.build();

        APIManager.getInstance().logout(new ResponseAPIListener(this, responseListener),
                errorListener, params);
    }

    /**
     * Checks the form, then normalises the phone number and sends the whole profile to the modify
     * endpoint. On success the new name is cached, and the activity closes when the user dismisses
     * the confirmation.
     */
    private void modifyProfile() {
        String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), "");
        String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), "");
        String sessId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_session_id_prop), "");

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        JSONObject results = response.getJSONObject("results");
                        String fullName = results.getString("fullname");
                        // Only the full name is written back to the local cache. The other edited
                        // fields reach PropertyTable only through code not in this screen.
                        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_name_prop), fullName);
                        // Dismissing the success dialog closes the screen, so the user does not
                        // stay in edit mode after a save.
                        DialogView.SingleButtonCallback singleButtonCallback =
                                new DialogView.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull DialogView dialog) {
                                        finish();
                                    }
                                };
                        final DialogMessage dialogMessage =
                                new DialogMessage(1, getString(R.string.dialog_title_info),
                                        getString(R.string.profile_updated));
                        Application.getInstance().showSingleButtonDialog(ProfileActivity.this, dialogMessage
                                , getString(R.string.dialog_ok_btn), singleButtonCallback);
                        AnalitycsManager.getInstance().hit(AnalitycsManager.EVENT_CATEGORY,
                                AnalitycsManager.EVENT_EDIT_PROFILE_ACTION, "user-" + userId, -1);
                    } else {
                        String message = getString(R.string.default_alert);
                        if (response.getJSONObject("error") != null)
                            message = response.getJSONObject("error").getString("message");
                        final DialogMessage dialogMessage =
                                new DialogMessage(1, getString(R.string.dialog_title_alert), message);
                        Application.getInstance().showSingleButtonDialog(ProfileActivity.this, dialogMessage
                                , getString(R.string.dialog_ok_btn));
                    }
                } catch (Exception e) {
                } finally {
                    Application.getInstance().hideProgressDialog(ProfileActivity.this);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                Application.getInstance().hideProgressDialog(ProfileActivity.this);
                String errorAdditional = "Unknown Error!";
                if (error instanceof TimeoutError) {
                    errorAdditional = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    errorAdditional = Application.getInstance().getString(R.string.no_internet_connection);
                } else if (error.getMessage() != null) {
                    errorAdditional = error.getMessage();
                }
                final DialogMessage dialogMessage =
                        new DialogMessage(1, getString(R.string.dialog_title_alert), errorAdditional);
                Application.getInstance().showSingleButtonDialog(ProfileActivity.this, dialogMessage
                        , getString(R.string.dialog_ok_btn));
            }
        };
        // getDoB joins the three date fields, so a blank birth date is sent as "--".
        String name = nameEd.getText().toString();
        String dob = getDoB();
        String countryCode = countryCodeEd.getText().toString();
        String phone = phoneEd.getText().toString();

        // address and city are always sent as empty strings. The province is the spinner's last
        // selection, and the country name and ISO code come from string resources rather than from
        // user input.
        String address = "";
        String city = "";
        String province = state;
        String countryName = getString(R.string.country_name);
        String countryIso = getString(R.string.country_code);

        // Errors are cleared first so that a resubmitted form shows only the current problems.
        // Each check can set an error; any one of them blocks the request.
        boolean fieldError = false;
        nameEd.setError(null);
        phoneEd.setError(null);
        if (name.isEmpty()) {
            fieldError = true;
            nameEd.setError(getString(R.string.enter_name_alert));
        }
        if (phone.isEmpty()) {
            fieldError = true;
            phoneEd.setError(getString(R.string.enter_phone_alert));
        }

        // The name may contain only ASCII letters, digits and spaces; a name with "-" or accented
        // letters is rejected.
        if (!name.isEmpty() && !name.matches("^[a-zA-Z0-9 ]*$")) {
            fieldError = true;
            nameEd.setError(getString(R.string.alpanumeric_name_alert));
        }

        if (!fieldError) {
            // Normalises to country code plus local number. With country code "44": "+447700"
            // becomes "447700" after the "+" is dropped, then "7700" after the code is stripped,
            // then "447700" once the code is prefixed again. A bare "7700" gives the same result.
            if (phone.startsWith("+")) {
                phone = phone.substring(1, phone.length());
            }
            if (!countryCode.isEmpty() && phone.startsWith(countryCode)) {
                phone = phone.substring(countryCode.length(), phone.length());
            }
            // With an empty country code the phone is sent as typed, minus any leading "+".
            phone = countryCode + phone;
            Application.getInstance().showProgressDialog(this, null);
            ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            builder.put("session_id", sessId);
            builder.put("username", username);
            builder.put("user_id", userId);
            builder.put("fullname", name);
            builder.put("gender", gender);
            builder.put("birth_date", dob);
            builder.put("country_code", countryCode);
            builder.put("phone_number", phone);
            builder.put("address", address);
            builder.put("city", city);
            builder.put("province", province);
            builder.put("country_name", countryName);
            builder.put("country_iso", countryIso);

            Map<String, String> params = builder.build();

            APIManager.getInstance().modifyProfile(new ResponseAPIListener(this, responseListener),
                    errorListener, params);
        }
    }

    /**
     * Fills the form instantly from the locally cached account values, so the screen is not blank
     * while getProfileAPI is in flight. The phone is shown without its country prefix.
     */
    private void setProfile() {
        String emailAddress = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_email_prop), "");
        String fullname = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_name_prop), "");
        String phoneNumber = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_phone_prop), "");
        String province = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_province_prop), "");
        String datOfBirth = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_dob_prop), "");
        String sex = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_gender_prop), "");
        // The country number falls back to "62" when nothing is stored; getProfileAPI uses the
        // same fallback when the server omits the field.
        String countryNumber = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_country_number_prop), "62");

        emailTx.setText(emailAddress);
        nameTx.setText(fullname);
        nameEd.setText(fullname);

        setProvince(province);

        setDoB(datOfBirth);

        // Anything other than "f" or "F", including an empty stored value, checks male.
        if (sex != null && sex.equalsIgnoreCase("f")) {
            genderRg.check(R.id.radio_female);
        } else {
            genderRg.check(R.id.radio_male);
        }
        if (countryNumber != null) {
            countryCodeEd.setText(countryNumber);
        }

        // Strips a leading "+" and then the country prefix, so the prefix is not shown twice; for
        // example "+4477" with code "44" displays "77".
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            String phone = phoneNumber;
            if (phone.startsWith("+")) {
                phone = phone.substring(1, phone.length());
            }
            if (countryNumber != null && phone.startsWith(countryNumber)) {
                phone = phone.substring(countryNumber.length(), phone.length());
            }
            phoneEd.setText(phone);
        }
    }

    /**
     * Fetches the profile and, when the status is "ok", overwrites the form with the server
     * values. Missing or null optional fields leave their views unchanged, except the country
     * code, which falls back to "62". Errors only stop the busy spinner.
     */
    private void getProfileAPI() {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        JSONObject results = response.getJSONObject("results");
                        final String fullName = results.getString("fullname");
                        final String email = results.getString("email");
                        String sex = null;
                        // has() plus isNull() are both needed: the key may be missing or present
                        // with JSON null, and getString on a null value would return the text
                        // "null".
                        if (results.has("gender") && !results.isNull("gender")) {
                            sex = results.getString("gender");
                        }
                        String birthdate = null;
                        if (results.has("birth_date") && !results.isNull("birth_date")) {
                            birthdate = results.getString("birth_date");
                        }
                        String phoneNumber = null;
                        if (results.has("phone_number") && !results.isNull("phone_number")) {
                            phoneNumber = results.getString("phone_number");
                        }
                        String address = null;
                        if (results.has("address") && !results.isNull("address")) {
                            address = results.getString("address");
                        }
                        String city = null;
                        if (results.has("city") && !results.isNull("city")) {
                            city = results.getString("city");
                        }
                        String province = null;
                        if (results.has("province") && !results.isNull("province")) {
                            province = results.getString("province");
                        }
                        String countryName = null;
                        if (results.has("country_name") && !results.isNull("country_name")) {
                            countryName = results.getString("country_name");
                        }
                        // address, city and countryName are parsed but never shown. A server
                        // country code replaces the "62" default both in the field and for prefix
                        // stripping.
                        String countryCode = "62";
                        if (results.has("country_code") && !results.isNull("country_code")) {
                            countryCode = results.getString("country_code");
                        }
                        String url_picture = null;
                        if (results.has("url_picture") && !results.isNull("url_picture")) {
                            url_picture = results.getString("url_picture");
                        }

                        final String countryCodeValue = countryCode;
                        final String phoneNumberValue = phoneNumber;
                        final String sexValue = sex;
                        final String birthdateValue = birthdate;
                        final String provinceValue = province;
                        final String urlPicture = url_picture;

                        // View updates are collected in a Runnable and handed to
                        // Application.getInstance().runOnUiThread. The values it needs are copied
                        // into the final locals above.
                        Application.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emailTx.setText(email);
                                nameTx.setText(fullName);
                                nameEd.setText(fullName);
                                if (countryCodeValue != null)
                                    countryCodeEd.setText(countryCodeValue);

                                if (phoneNumberValue != null && !phoneNumberValue.isEmpty()) {
                                    String phone = phoneNumberValue;
                                    if (phone.startsWith("+")) {
                                        phone = phone.substring(1, phone.length());
                                    }
                                    if (countryCodeValue != null && phone.startsWith(countryCodeValue)) {
                                        phone = phone.substring(countryCodeValue.length(), phone.length());
                                    }
                                    phoneEd.setText(phone);
                                }

                                // gender is assigned directly as well as through check(); check()
                                // only fires the listener when the selection actually changes.
                                if (sexValue != null && sexValue.equalsIgnoreCase("f")) {
                                    genderRg.check(R.id.radio_female);
                                    gender = "F";
                                } else {
                                    genderRg.check(R.id.radio_male);
                                    gender = "M";
                                }
                                if (birthdateValue != null)
                                    setDoB(birthdateValue);

                                if (provinceValue != null)
                                    setProvince(provinceValue);

                                if (urlPicture != null && !urlPicture.isEmpty()) {
                                    Log.d(TAG, "photo: " + urlPicture);
                                    // The server's photo URL is cached in PropertyTable before
                                    // loading, replacing the local file path that uploadPhoto
                                    // stores there.
                                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY,
                                            getString(R.string.account_profile_photo_url), urlPicture);
                                    try {
                                        // Both Glide caches are skipped so that each visit fetches
                                        // the image again, even when the URL stays the same after
                                        // a new upload. The bitmap is requested at 300x300, and
                                        // the avatar drawable covers loading and failure.
                                        Glide.with(ProfileActivity.this)
                                                .load(urlPicture)
                                                .asBitmap()
                                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                                .skipMemoryCache(true)
                                                .error(R.drawable.avatar)
                                                .placeholder(R.drawable.avatar)
                                                .into(new SimpleTarget<Bitmap>(300, 300) {
                                                    @Override
                                                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                                        imageProfile.setImageBitmap(resource);
                                                    }
                                                });
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block runs right after the Runnable is handed off, so the
                    // spinner stops even for a non-"ok" status or a parsing failure such as a
                    // missing "fullname".
                    Application.getInstance().hideProgressDialog(ProfileActivity.this);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        // Network failures are silent here; the form simply keeps the cached values that
        // setProfile showed.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                Application.getInstance().hideProgressDialog(ProfileActivity.this);
                swipeRefreshLayout.setRefreshing(false);
            }
        };
        String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), "");
        String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), "");
        String sessId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_session_id_prop), "");

        // The spinner is started before the request and stopped by whichever listener runs.
        swipeRefreshLayout.setRefreshing(true);
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("username", username);
        builder.put("user_id", userId);
        builder.put("session_id", sessId);

        Map<String, String> params = builder.build();

        APIManager.getInstance().getProfile(new ResponseAPIListener(this, responseListener),
                errorListener, params);
    }

    /**
     * Expects "year-month-day". With "1990-05-07", the year field gets "1990", the month "05" and
     * the day "07". StringTokenizer skips empty parts, so a value with fewer than three parts
     * fills the first fields and the rest throw, which is swallowed.
     */
    private void setDoB(String dateDoB) {
        try {
            StringTokenizer stringTokenizer = new StringTokenizer(dateDoB, "-");
            yearEd.setText(stringTokenizer.nextToken());
            monthEd.setText(stringTokenizer.nextToken());
            dayEd.setText(stringTokenizer.nextToken());
        } catch (Exception e) {

        }
    }

    /**
     * Reverses setDoB: the fields "1990", "05", "07" give "1990-05-07", and blank fields give
     * "--".
     */
    private String getDoB() {
        return yearEd.getText().toString() + "-" + monthEd.getText().toString()
                + "-" + dayEd.getText().toString();
    }

    /**
     * Selects the first adapter entry equal to the name, ignoring case. An unknown name leaves the
     * current selection unchanged, and province must be non-null for equalsIgnoreCase.
     */
    private void setProvince(String province) {
        for (int i = 0; i < stateSpnAdapter.getCount(); i++) {
            if (province.equalsIgnoreCase(stateSpnAdapter.getItem(i))) {
                stateSpin.setSelection(i);
                break;
            }
        }
        stateSpnAdapter.notifyDataSetChanged();
    }

    /**
     * Opens a date picker preset to the current birth date, or to today when the year is blank.
     * The chosen date is written back into the three fields as zero-padded DD, MM and YYYY.
     */
    private void showDatePicker() {
        try {
            DateTime datetime = DateTime.now(TimeZone.getDefault());
            // A blank year makes getDoB start with "-", so parsing is skipped and today is used. A
            // malformed value fails inside date4j, and that failure is printed while today is
            // kept.
            if (!getDoB().startsWith("-", 0)) {
                try {
                    datetime = new DateTime(getDoB());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Android's DatePicker counts months from 0 while date4j counts from 1, so the month
            // gets -1 going into the dialog and +1 coming back; picking March arrives as 2 and is
            // stored as "03".
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    DateTime dateTime = DateTime.forDateOnly(year, monthOfYear + 1, dayOfMonth);
                    dayEd.setText(dateTime.format("DD", Locale.getDefault()));
                    monthEd.setText(dateTime.format("MM", Locale.getDefault()));
                    yearEd.setText(dateTime.format("YYYY", Locale.getDefault()));
                }
            }, datetime.getYear(), datetime.getMonth() - 1, datetime.getDay());
            datePickerDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Builds the province spinner from the "provinces.csv" asset and wires up the selection
     * listener. This must run before setProvince is used anywhere.
     */
    private void displayState() {

        stateDataId = new ArrayList<>();
        // Each collapsed view is inflated from spinner_item and given the province name at that
        // position.
        stateSpnAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.spinner_text) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String name = getItem(position);
                View view = LayoutInflater.from(getContext())
                        .inflate(R.layout.spinner_item, parent, false);
                TextView tv = (TextView) view.findViewById(R.id.spinner_text);
                tv.setText(name);
                return view;
            }

        };
        stateSpnAdapter.setDropDownViewResource(R.layout.spinner_item);

        // Records the chosen name in state for modifyProfile. v can be null, so the black text
        // colour is applied only when a view is supplied.
        stateSpnListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                String item = (String) stateSpin.getItemAtPosition(position);
                state = item;
                if (v != null) {
                    TextView textView = (TextView) v.findViewById(R.id.spinner_text);
                    textView.setTextColor(getResources().getColor(R.color.black));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        stateSpin.setAdapter(stateSpnAdapter);
        // The adapter is still empty at this point; the rows are added below, and ArrayAdapter.add
        // refreshes the spinner as each one arrives.
        stateSpin.setSelection(0);
        stateSpin.setOnItemSelectedListener(stateSpnListener);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    getResources().getAssets().open("provinces.csv")
            ));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line contributes its second comma-separated column. A line with no comma
                // throws, which ends loading at that line while keeping the rows added so far.
                String[] adres = line.split(",");
                String stateName = adres[1];
                stateDataId.add(1);
                stateSpnAdapter.add(stateName);
            }
        } catch (Exception e) {
            // A missing asset or a bad row is only logged, leaving the spinner with whatever was
            // loaded.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Sends the file at photoPathWillUpload with the stored credentials and shows the busy spinner
     * until the callback runs. On success the local path is cached as the profile photo property
     * and a confirmation dialog appears; on failure the error text is shown as a toast.
     */
    private void uploadPhoto(){
        String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), "");
        String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), "");
        String sessId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_session_id_prop), "");

        swipeRefreshLayout.setRefreshing(true);
        Log.d(TAG, "photoPathWillUpload - " + photoPathWillUpload);
        APIManager.getInstance().uploadPhoto(photoPathWillUpload, userId, username, sessId, new UploadResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());
                try {
                    // The cached property receives the local file path; the next getProfileAPI
                    // response with a URL replaces it.
                    PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY,
                            getString(R.string.account_profile_photo_url), photoPathWillUpload);
                    final DialogMessage dialogMessage =
                            new DialogMessage(1, getString(R.string.dialog_title_info),
                                    getString(R.string.photo_profile_updated));
                    Application.getInstance().showSingleButtonDialog(ProfileActivity.this, dialogMessage
                            , getString(R.string.dialog_ok_btn));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailed(String error) {
                // The spinner stops for every failure, but a toast appears only when an error
                // string is supplied.
                swipeRefreshLayout.setRefreshing(false);
                if (error != null) {
                    Toast.makeText(ProfileActivity.this, error, Toast.LENGTH_LONG).show();
                    Log.d(TAG, "error " + error);
                }
            }
        });

    }

    /**
     * Stores the cropped image as avatar.jpg, shows it, and starts the upload. A Crop error result
     * shows the error message instead.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri uri = storeFile(Crop.getOutput(result), "avatar");
            // Clearing the URI first matters because storeFile always writes the same avatar.jpg.
            // ImageView skips reloading when it is given the URI it already holds, so without this
            // the old image would remain.
            imageProfile.setImageURI(null);
            imageProfile.setImageURI(uri);
            photoPathWillUpload = uri.getPath();
            Log.d(TAG, "photoPathWillUpload - " + photoPathWillUpload);
            uploadPhoto();
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The crop output always goes to the same "cropped" file in the cache dir, so each crop
     * overwrites the previous one. asSquare fixes the crop to a 1:1 aspect.
     */
    private void beginCrop(Uri source) {
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(source, outputUri).asSquare().start(this);
    }

    /**
     * Reads EXIF orientation, scales the image to fit 600x600 while keeping its aspect ratio,
     * rotates it upright, and writes it as JPEG into the app's files dir. Returns the file's URI,
     * or null if an IOException occurs.
     */
    private Uri storeFile(Uri uri, String filename) {
        Uri uriTarget = null;
        try {
            ExifInterface exif = new ExifInterface(uri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotate = 0;
            // Only the three pure rotations are handled; any other EXIF orientation, including
            // mirrored ones, leaves rotate at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = -90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }


            Bitmap bmp = BitmapFactory.decodeFile(uri.getPath());

            Matrix rotateMatrix = new Matrix();
            rotateMatrix.setRotate(rotate);


            int newWidth = 600;
            int newHeight = 600;
            Matrix scaleMatrix = new Matrix();
            RectF inRect = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
            RectF outRect = new RectF(0, 0, newWidth, newHeight);
            // CENTER keeps the aspect ratio using the smaller axis ratio. A 1200x800 image gets
            // min(600/1200, 600/800) = 0.5 and becomes 600x400, while a 300x300 image gets 2.0 and
            // is enlarged to 600x600.
            scaleMatrix.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

            float[] values = new float[9];
            scaleMatrix.getValues(values);


            // The axis factors are read out of the matrix so that createScaledBitmap can do the
            // resize with filtering.
            Bitmap resizedBmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * values[Matrix.MSCALE_X]), (int) (bmp.getHeight() * values[Matrix.MSCALE_Y]), true);

            bmp.recycle();
            // Rotation is applied after scaling, so the bounds can swap: a 600x400 image with
            // rotate 90 comes out 400x600.
            bmp = Bitmap.createBitmap(resizedBmp, 0, 0, resizedBmp.getWidth(), resizedBmp.getHeight(), rotateMatrix, false);
            resizedBmp.recycle();
            // The name is fixed, so each new avatar replaces the last one on disk.
            File file = new File(getFilesDir(), new StringBuffer(filename).append(JPEG_FILE_SUFFIX).toString());
            FileOutputStream fos = new FileOutputStream(file);
            // JPEG at quality 80 keeps the upload small.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);

            bmp.recycle();
            uriTarget = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return uriTarget;
    }


    //Method camera
    private void dispatchTakePictureIntent() {
        // Prepares a fresh file for the camera to write into and remembers its path in
        // currentPhotoPath. If the file cannot be created, the path is cleared and the camera
        // starts without EXTRA_OUTPUT, which the REQUEST_IMAGE_CAPTURE branch then ignores.
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    // Create an image file name
                    File f = setUpPhotoFile();
                    // The absolute path is kept because onActivityResult rebuilds the File from it
                    // once the camera app returns.
                    currentPhotoPath = f.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(f));
                } catch (IOException e) {
                    e.printStackTrace();
                    currentPhotoPath = null;
                }
            }
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the capture file and records its path in currentPhotoPath as well.
     */
    private File setUpPhotoFile() throws IOException {
        File f = createImageFile();
        currentPhotoPath = f.getAbsolutePath();

        return f;
    }


    /**
     * Names follow "IMG_" plus a yyyyMMdd_HHmmss timestamp plus "_". createTempFile then inserts a
     * unique number before ".jpg", so two shots within the same second do not collide.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        File albumF = getAlbumDir();
        // If getAlbumDir returned null, File.createTempFile falls back to the system temp
        // directory.
        File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
        Log.d(TAG, imageFileName + " " + albumF);
        return imageF;
    }

    /**
     * Uses the public album folder when external storage is mounted and writable, and falls back
     * to the device data directory otherwise. Returns null only when the album folder is missing
     * and cannot be created.
     */
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = albumStorageDirFactory.getAlbumStorageDir(getString(R.string.album_name));

            if (storageDir != null) {
                // mkdirs returns false both on failure and when the folder already exists, so
                // exists() tells the two apart.
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d(TAG, "failed to create directory");
                        return null;
                    }
                }
            }
        } else {
            storageDir = Environment.getDataDirectory();
            Log.v(TAG, "external storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    /**
     * Asks for write storage, read storage and camera together. Only a full grant opens the
     * picture source sheet; a denial leaves the screen as it was, and TedPermission receives the
     * denied text.
     */
    private void checkPermission() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                dialogTakePicture();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> arrayList) {
            }
        };

        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .check();
    }

    /**
     * A bottom sheet built from menu_take_photo offers the two sources. The camera goes through
     * REQUEST_IMAGE_CAPTURE, the gallery through Crop.REQUEST_PICK, and both then reach beginCrop.
     */
    private void dialogTakePicture() {
        new BottomSheet.Builder(this).title("Take From").sheet(R.menu.menu_take_photo).listener(new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.take_camera:
                        dispatchTakePictureIntent();
                        break;
                    case R.id.take_galery:
                        // Crop.pickImage starts the gallery for this activity; its result comes
                        // back under Crop.REQUEST_PICK.
                        Crop.pickImage(ProfileActivity.this);
                        break;
                }
            }
        }).show();
    }
}
