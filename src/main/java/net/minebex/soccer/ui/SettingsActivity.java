/*
 * Shows the app's settings list with a custom toolbar, and turns taps on its entries into other
 * screens or a stored flag. Every lifecycle callback first reports to the ActivityManager
 * singleton. onPostCreate puts the toolbar into the framework's layout and then calls
 * setPreference, which loads the preference XML, registers this activity as click listener, adds a
 * version header and sets the server entry's summary before taking that entry off the screen. A
 * changed server value is stored and passed to logout. If the user is signed in, logout asks the
 * API to end the session and exits the process only when the reply says "ok"; otherwise it exits
 * directly after a delay.
 */
package net.minebex.soccer.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.facebook.login.widget.ProfilePictureView;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.ResponseAPIListener;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.ActivityManager;
import net.minebex.soccer.manager.PreferencesManager;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.PreferenceSummaryHelper;
import net.minebex.soccer.util.Util;

import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * No extras are set, because the screen reads nothing from its intent.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ActivityManager.getInstance().onCreate(this);
        super.onCreate(savedInstanceState);

        this.setTheme(R.style.AppTheme_SettingList);
        // Preferences are not loaded here; setPreference runs from onPostCreate, after the toolbar
        // has been added to the layout.
        if (isFinishing()) {
            return;
        }
    }

    @Override
    protected void onPause() {
        ActivityManager.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        ActivityManager.getInstance().onResume(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        ActivityManager.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Both branches assign bar, and the code after them reads its first child, so neither
        // branch may leave it null.
        AppBarLayout bar = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // This assumes the framework list sits exactly three parents below a LinearLayout that
            // holds the whole preference content; a different nesting makes this cast throw.
            LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
            bar = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
            // Index 0 places the toolbar above the list. The padding is cleared so the toolbar
            // spans the full width.
            root.addView(bar, 0);
            root.setPadding(0, 0, 0, 0);
        } else {
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
            ListView content = (ListView) root.getChildAt(0);

            // On older platforms the list is taken out and added back first, so the toolbar added
            // after it is drawn on top of the list.
            root.removeAllViews();

            bar = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);

            int height;
            TypedValue tv = new TypedValue();
            // The list's top padding uses the theme's action bar size when it resolves. Otherwise
            // it uses the inflated toolbar's own current height.
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            } else {
                height = bar.getHeight();
            }

            // Pushes the list's first rows below the overlapping toolbar so they stay visible.
            content.setPadding(0, height, 0, 0);

            root.addView(content);
            root.addView(bar);
        }

        // The toolbar must be the first child of the first child of the settings_toolbar layout;
        // changing that layout breaks these casts.
        LinearLayout linear = (LinearLayout) bar.getChildAt(0);
        Toolbar Tbar = (Toolbar) linear.getChildAt(0);
        Tbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        Tbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setPreference();
    }

    @SuppressWarnings("deprecation")
    private void setPreference() {
        // This deprecated PreferenceActivity API is why the method suppresses deprecation
        // warnings.
        addPreferencesFromResource(R.xml.setting);
        // Fills each entry's summary from its current value before any listener is attached.
        PreferenceSummaryHelper.updateSummary(getPreferenceScreen());

        // Every key here must exist in R.xml.setting; for a missing key findPreference returns
        // null and this call throws.
        findPreference("language").setOnPreferenceClickListener(this);
        findPreference("feedback").setOnPreferenceClickListener(this);
        findPreference("rating").setOnPreferenceClickListener(this);
        findPreference("term_of_use").setOnPreferenceClickListener(this);
        findPreference("privacy_policy").setOnPreferenceClickListener(this);
        findPreference("video_upload").setOnPreferenceClickListener(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is inflated without a parent and then added above the preference rows with
        // addHeaderView.
        View view = inflater.inflate(R.layout.setting_top, null, true);

        // The version label is fixed text; it is not read from the installed package.
        String buildV = "Version " + String.valueOf("1.1.0");
        TextView versionTx = (TextView) view.findViewById(R.id.build_version);
        versionTx.setText(buildV);

        getListView().addHeaderView(view);

        ListPreference aPref = (ListPreference) findPreference("api_server_preference");
        // The summary shows the stored server value, or the production label when nothing is
        // stored yet.
        if (aPref.getValue() != null) {
            aPref.setSummary(aPref.getValue());
        } else {
            aPref.setSummary(R.string.api_production);
        }

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // The entry is removed only after its summary has been set, so it no longer appears in the
        // list.
        preferenceScreen.removePreference(findPreference("api_server_preference"));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        Log.d(ProfilePictureView.TAG, "onPreferenceChange -- " + preference.getKey());
        // Only the server entry is handled here. A change to any other entry falls through and is
        // accepted unchanged.
        if (preference.getKey().equalsIgnoreCase("api_server_preference")) {

            Log.d(ProfilePictureView.TAG, "value -- " + newValue.toString());
            preference.setSummary(newValue.toString());

            // switching server clears the session and exits the application
            String serverName = PreferencesManager.getInstance().getString("api_server",Application.getInstance().getString(R.string.api_production));
            // The comparison ignores case and falls back to the production name. Choosing the
            // value already stored therefore skips both the write and the logout.
            if (!serverName.equalsIgnoreCase(newValue.toString())){

                PreferencesManager.setString("api_server",newValue.toString());
                Log.d(ProfilePictureView.TAG, "changed");
                logout();
            }

        }
        // Returning true lets the framework save the new value to the preference.
        return true;

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Keys are compared case-sensitively here, unlike the ignore-case check in
        // onPreferenceChange.
        if (preference.getKey().equals("language")) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Opens the system Settings language screen by its explicit component name. A settings
            // app without that component gets the standard language-settings action instead.
            intent.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCALE_SETTINGS));
            }
        } else if (preference.getKey().equals("feedback")) {
            startActivity(ContactUsActivity.createIntent(this));
        } else if (preference.getKey().equals("rating")) {

            final String appPackageName = Util.getAppPackageName(this);
            try {
                // The market scheme needs a store app to handle it. Without one,
                // ActivityNotFoundException leads to the same listing opened as a web page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }

        } else if (preference.getKey().equals("term_of_use")) {
            String url = "http://static.legal.example/data/app/legal/term_of_use_en.html";
            Intent intent = WebviewActivity.createIntent(this, getString(R.string.term_title), url);
            // Both flags are added, so the web page starts in a task and clears any activities
            // above an existing one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (preference.getKey().equals("privacy_policy")) {
            String url = "http://static.legal.example/data/app/legal/privacy_policy_en.html";
            Intent intent = WebviewActivity.createIntent(this, getString(R.string.privacy_title), url);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (preference.getKey().equals("video_upload")) {
            // The cast requires video_upload to be a CheckBoxPreference. The box has already
            // toggled when this listener runs, so isChecked gives the new state copied to
            // PreferencesManager.
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            boolean checked = checkBoxPreference.isChecked();

            PreferencesManager.setBoolean("video_upload", checked);
        }

        // Returning false tells the framework the click was not consumed, so its default click
        // handling still runs.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home item goes through onBackPressed rather than a direct finish.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void logout() {
        // A missing account state counts as not signed in, so logout goes straight to the delayed
        // exit.
        String state = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_state_prop), PropertyTable.SIGNIN_NOT_YET_STATE);
        if (state.equalsIgnoreCase(PropertyTable.SIGNIN_ALREADY_STATE)) {

            // Missing account values become empty strings and are still sent in the request.
            String email = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), "");
            String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), "");
            String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_session_id_prop), "");

            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d(ProfilePictureView.TAG, response.toString());
                    try {
                        // A response without "status", without "error" or without its "message"
                        // shows the default alert.
                        String status = response.optString("status");
                        // optString gives an empty string when "status" is absent, so that reply
                        // takes the error path.
                        if (status.equalsIgnoreCase("ok")) {
                            // The session is cleared at once. The process exits 1200 ms later with
                            // status 1, after the finally block below has hidden the progress
                            // dialog.
                            Application.getInstance().clearSession();

                            Application.getInstance().runOnUiThreadDelay(new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(1);
                                }
                            }, 1200);

                        } else {
                            String message = getString(R.string.default_alert);
                            if (response.optJSONObject("error") != null) {
                                // A non-empty error message replaces the default alert text; an
                                // error object without "message" keeps the default.
                                message = response.getJSONObject("error").optString("message", message);
                            }
                            DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_info), message);
                            Application.getInstance().showSingleButtonDialog(SettingsActivity.this, dialogMessage, getString(R.string.dialog_ok_btn));
                        }

                    } catch (Exception e) {
                    } finally {
                        // Runs after either branch and after any exception, so the progress dialog
                        // shown before the request is always hidden on success replies.
                        Application.getInstance().hideProgressDialog(SettingsActivity.this);
                    }

                }
            };


            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e(ProfilePictureView.TAG, error.toString());
                    // The progress dialog is hidden before the alert is shown, so the two never
                    // overlap.
                    Application.getInstance().hideProgressDialog(SettingsActivity.this);

                    String messageError = "Unknown Error!";
                    // Timeouts and connection failures get fixed localized texts. Any other
                    // failure shows Volley's own message, or "Unknown Error!" when it has none.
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
                    Application.getInstance().showSingleButtonDialog(SettingsActivity.this, dialogMessage, getString(R.string.dialog_ok_btn));
                }
            };

            // Shown before the request is sent; each listener hides it again.
            Application.getInstance().showProgressDialog(this, null);
            // The Guava builder rejects null values and fails at build() on a duplicate key, so
            // each account value must be non-null.
            ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder().put("session_id", sessionId).put("username", email);
            builder.put("user_id", userId);

            Map<String, String> parameters = builder.build();
            APIManager.getInstance().logout(new ResponseAPIListener(this, successListener), errorListener, parameters);
        } else {
            // When the user is not signed in, no request is made and the process exits after the
            // same 1200 ms delay.
            Application.getInstance().runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    System.exit(1);
                }
            }, 1200);
        }
    }
}
