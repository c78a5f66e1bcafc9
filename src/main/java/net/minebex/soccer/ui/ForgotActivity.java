/*
 * Lets a user ask for a password reset by email: the address is checked on the device, then sent
 * to the server through APIManager.forgot. onCreate wires the toolbar back arrow and the submit
 * button, and the button leads to onClick. onClick either shows an alert and stops, or shows a
 * progress dialog and sends the request with two Volley listeners. The response listener shows the
 * server's message or a fallback and records analytics on success. The progress dialog is hidden
 * on every response path and on network errors.
 */
package net.minebex.soccer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.AnalitycsManager;
import net.minebex.soccer.ui.helper.SingleActivity;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.util.Log;

import org.json.JSONObject;

public class ForgotActivity extends SingleActivity implements View.OnClickListener {
    private static String TAG = ForgotActivity.class.getSimpleName();

    private EditText emailEd;

    private Toolbar toolbar;

    public ForgotActivity() {
    }

    /**
     * Builds the intent that opens this screen; it carries no extras, since the email is typed
     * here.
     */
    public static Intent createIntent(Context ctx) {
        Intent intent = new Intent(ctx, ForgotActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forgot);

        emailEd = (EditText) findViewById(R.id.email_ed);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is switched off in two places, on the action bar and on the toolbar, so no
        // text appears next to the back arrow.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow does exactly what the system back key does.
                onBackPressed();
            }
        });

        // Only the submit button uses this activity as its listener, so onClick only has to handle
        // that id.
        findViewById(R.id.submit_forgot_btn).setOnClickListener(this);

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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit_forgot_btn:
                String email = emailEd.getText().toString();
                // The empty check runs first so a blank field gets its own message instead of the
                // invalid-format one; each break leaves the switch before any request is built.
                if (email.isEmpty()) {
                    DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert), getString(R.string.enter_email_alert2));
                    Application.getInstance().showSingleButtonDialog(this, dialogMessage, getString(R.string.dialog_ok_btn));
                    break;
                }
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert), getString(R.string.email_invalid_alert));
                    Application.getInstance().showSingleButtonDialog(this, dialogMessage, getString(R.string.dialog_ok_btn));
                    break;
                }

                Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        try {
                            // Success means a "status" of "ok" in any letter case. If "status" or
                            // "results" is missing, a JSONException jumps to the catch and no
                            // dialog is shown, but the finally block still runs.
                            if (response.getString("status").equalsIgnoreCase("ok")) {
                                DialogMessage dialogMessage = null;
                                JSONObject jsonObject = response.getJSONObject("results");
                                String message = "";
                                // A server-supplied "message" inside "results" wins; otherwise the
                                // local reset-sent text is used.
                                if (jsonObject.has("message")) {
                                    message = jsonObject.getString("message");
                                } else {
                                    message = getString(R.string.forgot_password_sent);
                                }
                                dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_info), message);
                                Application.getInstance().showSingleButtonDialog(ForgotActivity.this, dialogMessage, getString(R.string.dialog_ok_btn));
                                // Analytics get the same email twice: in the label as "user-" plus
                                // the address, with value -1, and as a parameter in the second
                                // event.
                                AnalitycsManager.getInstance().hit(AnalitycsManager.EVENT_CATEGORY, AnalitycsManager.EVENT_FORGOT_PASSWORD_ACTION, "user-" + email, -1);
                                Bundle params = new Bundle();
                                params.putString(AnalitycsManager.PARAM_EMAIL, email);
                                AnalitycsManager.getInstance().hitFB(AnalitycsManager.EVENT_FORGOT_PASSWORD_ACTION, params);
                            } else {
                                String message = getString(R.string.default_alert);
                                // optJSONObject gives null when "error" is missing or is not an
                                // object, so the default alert text stays in that case.
                                if (response.optJSONObject("error") != null) {
                                    message = response.getJSONObject("error").getString("message");
                                }
                                DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_info), message);
                                Application.getInstance().showSingleButtonDialog(ForgotActivity.this, dialogMessage, getString(R.string.dialog_ok_btn));
                            }
                        } catch (Exception e) {

                        } finally {
                            // Runs after success, failure and parse errors alike, so the progress
                            // dialog shown before the request is always closed once a response
                            // arrives.
                            Application.getInstance().hideProgressDialog(ForgotActivity.this);
                        }
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                        // A network or HTTP failure only logs and closes the progress dialog; the
                        // user sees no alert.
                        Application.getInstance().hideProgressDialog(ForgotActivity.this);
                    }
                };

                String whiteLabelId = getString(R.string.white_label_id);
                String languageCode = getString(R.string.language_code);
                // Shown before the request is sent. Each listener hides it, so every path out of a
                // sent request must keep that call.
                Application.getInstance().showProgressDialog(this, null);

                // The server receives the email under the key "username", along with the
                // white-label id and language code from string resources. The three keys are
                // distinct, as the builder requires.
                ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder().put("username", email).put("white_label_id", whiteLabelId).put("language_code", languageCode);
                Map<String, String> parameters = builder.build();
                APIManager.getInstance().forgot(responseListener, errorListener, parameters);

                break;
            // Any other view id is ignored.
            default:
                break;
        }
    }
}
