package net.minebex.soccer.ui.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A span laid over a web address in a text. Tapping it opens the text it covers as a URL in the
 * browser.
 */
public class LinkClickableSpan extends ClickableSpan {
    private final Activity activity;

    public LinkClickableSpan(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        Spanned text = (Spanned) ((TextView) widget).getText();
        String url = text.subSequence(text.getSpanStart(this), text.getSpanEnd(this)).toString();
        // Web address matches may lack a scheme, e.g. "www.example.com"; those open as http.
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
