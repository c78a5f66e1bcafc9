/*
 * Checks the typed feedback and hands it to another app through an ACTION_SENDTO mailto intent. An
 * empty or whitespace-only message only raises an info dialog and keeps the form open. If no app
 * can take the intent, an alert appears and the form also stays open. Only after the mail app has
 * started is the feedback event sent to analytics and the screen closed.
 */
package net.minebex.soccer.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.manager.AnalitycsManager;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.util.Log;

/**
 * Feedback form. There is no server call for feedback, so the message is handed to the device's
 * mail app, addressed to R.string.contact_us_email.
 */
public class ContactUsActivity extends ManagedActivity implements View.OnClickListener {
    private static final String TAG = ContactUsActivity.class.getSimpleName();

    private Toolbar toolbar;
    private EditText messageEd;
    private Button sendBtn;

    public ContactUsActivity() {
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, ContactUsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((TextView) toolbar.findViewById(R.id.text_bar)).setText(getString(R.string.contact_us_title));
        toolbar.findViewById(R.id.text_bar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.GONE);

        messageEd = (EditText) findViewById(R.id.contact_message_ed);
        sendBtn = (Button) findViewById(R.id.contact_send_btn);
        // The activity is its own click listener; onClick dispatches by view id.
        sendBtn.setOnClickListener(this);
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
    public void onClick(View v) {
        // Only the send button is handled; clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.contact_send_btn:
                sendFeedback();
                break;
        }
    }

    private void sendFeedback() {
        // Trimming means a message of only spaces or line breaks counts as empty.
        String message = messageEd.getText().toString().trim();
        if (message.isEmpty()) {
            // The dialog keeps the user on the form so they can type a message and press send
            // again.
            DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_info),
                    getString(R.string.enter_message_comment_alert));
            Application.getInstance().showSingleButtonDialog(this, dialogMessage, getString(R.string.dialog_ok_btn));
            return;
        }

        // ACTION_SENDTO with a mailto: URI narrows the possible handlers to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + getString(R.string.contact_us_email)));
        // The address is also placed in EXTRA_EMAIL for mail apps that read the recipient from the
        // extra rather than from the URI.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_us_email)});
        // The subject joins the subject resource and the app name with " - ".
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_subject) + " - " + getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            // startActivity throws ActivityNotFoundException when no installed app handles mailto.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());
            DialogMessage dialogMessage = new DialogMessage(1, getString(R.string.dialog_title_alert),
                    getString(R.string.contact_us_no_mail_app));
            Application.getInstance().showSingleButtonDialog(this, dialogMessage, getString(R.string.dialog_ok_btn));
            // Returning here keeps the typed message on screen and skips the analytics hit and
            // finish.
            return;
        }

        // The hit counts the hand-off to the mail app; whether the mail is actually sent there is
        // not visible from this code.
        AnalitycsManager.getInstance().hit(AnalitycsManager.EVENT_CATEGORY, AnalitycsManager.EVENT_FEEDBACK_ACTION,
                null, -1);
        // Closing is safe because the message text already travels in the intent.
        finish();
    }
}
