package net.minebex.soccer.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import net.minebex.soccer.R;
import net.minebex.soccer.ui.helper.TypefaceCache;

/**
 * A TextView drawn in one of the app's asset fonts. The layout picks the font with the fontType
 * attribute, a TypefaceCache code (1 Roboto Regular, 2 Roboto Light, 3 Roboto Thin, 4 Font
 * Awesome, 5 Gotham Narrow Book, 6 Gotham Narrow Light).
 */
public class FontTextView extends TextView {

    /**
     * Font Awesome, used when no fontType is given: these views mostly show icon glyphs set as
     * text, such as R.string.fa_angle_down.
     */
    private static final int DEFAULT_FONT_TYPE = 4;

    public FontTextView(Context context) {
        super(context);
        setFont(DEFAULT_FONT_TYPE);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(getFontType(context, attrs));
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont(getFontType(context, attrs));
    }

    private int getFontType(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        int fontType = arr.getInt(R.styleable.FontTextView_fontType, DEFAULT_FONT_TYPE);
        arr.recycle();
        return fontType;
    }

    private void setFont(int fontType) {
        setTypeface(TypefaceCache.get(getContext().getAssets(), fontType));
    }
}
