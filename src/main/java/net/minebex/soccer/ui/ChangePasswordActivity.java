/*
 * Lets a signed-in user change their password by entering the old password, a new one and a
 * confirmation. A toolbar menu icon opens a confirmation dialog, and accepting it runs client-side
 * validation. Only when every check passes, a request is sent with stored account values and the
 * three password strings. A successful response shows an info dialog whose OK button returns
 * RESULT_OK to the caller and closes the screen. A checkbox switches the input type of all three
 * fields together.
 */
package net.minebex.soccer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.ui.helper.SingleActivity;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;

import org.json.JSONObject;

/**
 * Define Change Password activity which used to change user password
 *
 */
public class ChangePasswordActivity extends SingleActivity implements View.OnClickListener {

    /** the class tag */
    private static String TAG = ChangePasswordActivity.class.getSimpleName();

    // the old password edit text definition,,,
    private EditText oldPasswordEd;

    // the new password edit text definition...
    private EditText newPasswordEd;

    // the confirm password edit text definition..
    private EditText confirmPasswordEd;

    // the show password definition..
    private CheckBox showPassword;

    // action bar define
    private Toolbar toolbar;

    /**
     * Method to create and return the change password activity intent.
     *
     * @param context the parent activity
     * @return the change password activity intent
     */
    public static Intent createIntent(Context context) {
        // No extras are needed; the screen reads account details from stored properties when
        // submitting.
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        oldPasswordEd = (EditText) findViewById(R.id.old_password_ed);
        newPasswordEd = (EditText) findViewById(R.id.new_password_ed);
        confirmPasswordEd = (EditText) findViewById(R.id.confirm_password_ed);
        showPassword = (CheckBox) findViewById(R.id.show_password_cb);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The built-in title is blanked; the text_bar view shows the screen title and the logo is
        // hidden.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView)(toolbar.findViewById(R.id.text_bar))).setText(getString(R.string.change_password_title));
        toolbar.findViewById(R.id.text_bar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.GONE);

        // The toolbar is installed as the action bar after it is set up, which is what makes
        // onCreateOptionsMenu populate it.
        setSupportActionBar(toolbar);

        // event handler ..
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches apply the same input type to all three fields, so they always
                // switch together.
                if(!isChecked){
                    oldPasswordEd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    newPasswordEd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    confirmPasswordEd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }else{
                    // without the text class the password transformation is not applied
                    oldPasswordEd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    newPasswordEd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    confirmPasswordEd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_screen, menu);
        // Only the icon item is shown; it is the submit action handled in onOptionsItemSelected.
        menu.findItem(R.id.menu_text).setVisible(false);
        menu.findItem(R.id.menu_icon).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_icon:
                // Submission happens only through the positive button of this dialog; the negative
                // callback does nothing.
                new MaterialDialog.Builder(this)
                        .title("Confirmation")
                        .content(getString(R.string.change_password_confirmation))
                        .positiveText("Yes")
                        .negativeText("No")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                               changePasswordAction();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            }
                        })
                        .show();
                break;
        }
        // Every selection is reported as handled, including items not matched above.
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    /**
     * Handle for change password action...
     *
     */
    private void changePasswordAction(){
        String oldPassword = oldPasswordEd.getText().toString();
        String newPassword = newPasswordEd.getText().toString();
        String confirmPassword = confirmPasswordEd.getText().toString();

        // validate the input..
        boolean isError = false;
        // Earlier error markers are cleared first so fields that are now valid lose their stale
        // messages.
        oldPasswordEd.setError(null);
        newPasswordEd.setError(null);
        confirmPasswordEd.setError(null);
        // Each empty field is flagged independently, so all missing inputs are marked in one pass
        // rather than stopping at the first.
        if(oldPassword.isEmpty()){
            oldPasswordEd.setError(getString(R.string.enter_old_password_alert));
            isError = true;
        }

        if(newPassword.isEmpty()){
            newPasswordEd.setError(getString(R.string.enter_new_password_alert));
            isError = true;
        }

        if(confirmPassword.isEmpty()){
            confirmPasswordEd.setError(getString(R.string.enter_confirm_password_alert));
            isError = true;
        }

        // The bounds are inclusive: 6 to 30 characters pass. For example, "abc12" (5 characters)
        // fails and "abc123" passes.
        if(!newPassword.isEmpty() && (newPassword.length() < 6 || newPassword.length() > 30)){
            isError = true;
            newPasswordEd.setError(getString(R.string.invalid_new_password_alert));
        }

        // Only ASCII letters and digits are allowed, so "pass_word1" fails. This shares the length
        // check's message, and a later setError simply overwrites it.
        if(!newPassword.isEmpty() && !newPassword.matches("^[a-zA-Z0-9]*$")){
            isError = true;
            newPasswordEd.setError(getString(R.string.invalid_new_password_alert));
        }

        // The match check runs only when both fields are filled, so an empty field shows its
        // "enter" message instead of a mismatch.
        if(!(newPassword.isEmpty() || confirmPassword.isEmpty())){
            if(!newPassword.equals(confirmPassword)){
                isError = true;
                confirmPasswordEd.setError(getString(R.string.not_match_password_alert));
            }
        }

        // no error, submit the password change..
        if(!isError){
            // Handles a reply the server sent successfully; the progress dialog is hidden in its
            // finally block whatever the status.
            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());
                    try {
                        String status = response.getString("status");
                        if(status.equalsIgnoreCase("ok")){
                            // show success dialog..
                            DialogView.SingleButtonCallback callback = new DialogView.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull DialogView dialog) {
                                    // An empty intent just carries RESULT_OK back to the activity
                                    // that started this screen for a result.
                                    Intent returnIntent = new Intent();
                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish();
                                }
                            };
                            DialogMessage dialogMessage = new DialogMessage(
                                    1,
                                    getString(R.string.dialog_title_info),
                                    getString(R.string.password_changed_dialog));
                            Application.getInstance().showSingleButtonDialog(ChangePasswordActivity.this, dialogMessage,
                                    getString(R.string.dialog_ok_btn), callback);
                        }else{
                            // A missing error object keeps the default message. If the error
                            // object exists but lacks "message", getString throws, the catch below
                            // swallows it, and no dialog appears.
                            String errorMessage = getString(R.string.default_alert_signin);
                            JSONObject errorObject = response.optJSONObject("error");
                            if(errorObject != null){
                                errorMessage = errorObject.getString("message");
                            }

                            DialogMessage dialogMessage = new DialogMessage(
                                    1,
                                    getString(R.string.dialog_title_info),
                                    errorMessage);
                            Application.getInstance().showSingleButtonDialog(ChangePasswordActivity.this, dialogMessage,
                                    getString(R.string.dialog_ok_btn));
                        }
                    } catch (Exception ex) {
                        // malformed response, nothing to show
                    } finally {
                        Application.getInstance().hideProgressDialog(ChangePasswordActivity.this);
                    }
                }
            };

            // error listener..
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A transport failure only logs and hides the progress dialog; no message is
                    // shown to the user.
                    Log.e(TAG, error.toString());
                    Application.getInstance().hideProgressDialog(ChangePasswordActivity.this);
                }
            };

            // parameter map..
            String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), "");
            // Each stored account value falls back to an empty string when the property is
            // missing.
            String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), "");
            String sessionId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_session_id_prop), "");
            // Shown before the request and hidden by whichever listener runs.
            Application.getInstance().showProgressDialog(this, "");
            // The confirmation is sent along with the new password even though they were already
            // compared locally.
            ImmutableMap.Builder<String, String> objectMap = ImmutableMap.<String,String>builder()
                    .put("username", username)
                    .put("user_id", userId)
                    .put("session_id", sessionId)
                    .put("password_old", oldPassword)
                    .put("password_new", newPassword)
                    .put("password_confirm", confirmPassword);
            Map<String, String> parameters = objectMap.build();

            APIManager.getInstance().changePassword(successListener, errorListener, parameters);
        }
    }
}
