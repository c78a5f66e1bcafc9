package net.minebex.soccer.ui.helper;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Turns part of a TextView's text into a link.
 */
public class HyperlinkHelper {

    public interface OnClick {
        void onClick();
    }

    /**
     * Sets fullText on textView with the first occurrence of linkText underlined in blue. Tapping
     * that part calls onClick. linkText must occur in fullText.
     */
    public static void createLinkUnderlineBlue(Context context, TextView textView, String fullText, String linkText, final OnClick onClick) {
        SpannableString spannable = new SpannableString(fullText);
        int start = fullText.indexOf(linkText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClick.onClick();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(true);
            }
        };
        spannable.setSpan(clickableSpan, start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        // Without a link movement method the span does not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
