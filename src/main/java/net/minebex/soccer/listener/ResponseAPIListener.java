/*
 * Sits in front of an API response listener and catches session errors before they reach it. A
 * response with status "error" and a code from 1102 to 1106 shows a single-button info dialog.
 * Pressing its button clears the session and starts the main screen again, and the observer is
 * never called. Every other response goes to the observer, including errors with other codes and
 * responses whose JSON parsing throws.
 */
package net.minebex.soccer.listener;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.android.volley.Response;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.ui.MainActivity;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;
import net.minebex.soccer.util.Log;

import org.json.JSONObject;

/**
 * Wraps an API response listener. Session errors show a dialog that clears the
 * session and restarts the main screen; all other responses go to the observer.
 */
public class ResponseAPIListener implements Response.Listener<JSONObject> {
    /**
     * Gets every response that the session-error dialog does not take.
     */
    final Response.Listener<JSONObject> observer;
    /**
     * Used only as the host for the dialog.
     */
    final Activity activity;

    public ResponseAPIListener(Activity activity, Response.Listener<JSONObject> observer) {
        this.activity = activity;
        this.observer = observer;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            Log.d(ResponseAPIListener.class.getSimpleName(), response.toString());

            // getString throws if "status" is missing or is not text. The catch below handles
            // that, so the response still reaches the observer.
            if (response.getString("status").equalsIgnoreCase("error")) {
                int errorCode = response.getJSONObject("error").getInt("code");
                String message = null;

                // Example: code 1104 gives the same localized session-invalid text as 1103. Code
                // 1107 leaves message null, so the response goes on to the observer.
                if (errorCode == 1102) {
                    message = "Username at session is empty, not allowed";
                } else if (errorCode == 1103) {
                    message = Application.getInstance().getString(R.string.session_invalid_message);
                } else if (errorCode == 1104) {
                    message = Application.getInstance().getString(R.string.session_invalid_message);
                } else if (errorCode == 1105) {
                    message = "Session already logout, please login again!";
                } else if (errorCode == 1106) {
                    message = "Logout is failed, please login again!";
                }

                if (message != null) {
                    DialogView.SingleButtonCallback listener = new DialogView.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull DialogView dialog) {
                            Application.getInstance().clearSession();

                            Intent intent = MainActivity.createIntent(Application.getInstance());
                            // The activity is started from the application context, not from an
                            // activity, so Android needs this flag.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Application.getInstance().startActivity(intent);

                            dialog.dismiss();
                        }
                    };

                    DialogMessage dialogMessage = new DialogMessage(1,
                            Application.getInstance().getString(R.string.dialog_title_info), message);

                    Application.getInstance().showSingleButtonDialog(activity, dialogMessage,
                            Application.getInstance().getString(R.string.dialog_ok_btn),
                            listener);
                    // Returning here means the observer never sees these session errors.
                    return;
                }
            }

        } catch (Exception e) {
            // Failures are only printed, and control falls through to the observer.
            e.printStackTrace();
        }

        observer.onResponse(response);
    }

}
