/*
 * Shows a progress bar with a text label at each end, styled from XML attributes or from setters.
 * The constructors first read attributes into fields, then inflate a child layout and push those
 * fields into its bar and two labels. Each setter changes one field and reruns the matching push
 * step, so the view updates at once.
 */
package net.minebex.soccer.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.minebex.soccer.R;
import net.minebex.soccer.util.Log;

public class PackageBarView extends LinearLayout {
    private View view;
    /**
     * Either color stays zero when its attribute is absent, and the one-argument constructor reads
     * no attributes at all.
     */
    private int progressColor = 0, textColor = 0;
    private String startText = "Remaining", endText = "Total";
    private LayoutInflater inflater;

    public PackageBarView(Context context) {
        super(context);
        this.inflater = LayoutInflater.from(context);
        init();
    }

    public PackageBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        getAttrs(context, attrs);

        this.inflater = LayoutInflater.from(context);
        init();
    }

    public PackageBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        getAttrs(context, attrs);

        this.inflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Walks only the attributes actually present in the XML, so absent ones keep their field
     * defaults, and recycles the typed array once read.
     */
    private void getAttrs(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CustomPackageBar);

        if (arr != null) {
            int N = arr.getIndexCount();

            for (int i = 0; i < N; i++) {
                int attr = arr.getIndex(i);

                if (attr == R.styleable.CustomPackageBar_barColor) {
                    progressColor = arr.getInt(attr, 0);
                } else if (attr == R.styleable.CustomPackageBar_endText) {
                    endText = arr.getString(attr);
                } else if (attr == R.styleable.CustomPackageBar_startText) {
                    startText = arr.getString(attr);
                } else if (attr == R.styleable.CustomPackageBar_textColor) {
                    textColor = arr.getInt(attr, 3);
                }
            }

            arr.recycle();
        }

        Log.d(PackageBarView.class.getSimpleName(), progressColor + " " + endText + " " + startText + " " + textColor);
    }

    private void init() {
        // With no parent given, the layout root's XML layout parameters are not applied, and
        // addView gives it default ones.
        view = inflater.inflate(R.layout.custom_package_bar_2, null);
        // These steps need view set first, since each looks up its child inside it.
        initializePBColor();
        initializeStartTextView();
        initializeEndTextView();
        addView(view);
    }

    private void initializePBColor() {
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress_package);
        // Loads the drawable again on each call and tints only its progress layer with
        // progressColor, then installs it on the bar.
        LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.package_progress_drawable);
        ClipDrawable clip = (ClipDrawable)ld.findDrawableByLayerId(android.R.id.progress);
        clip.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        pb.setProgressDrawable(ld);
    }

    private void initializeStartTextView() {
        TextView tv = (TextView)view.findViewById(R.id.consumed_minutes);
        tv.setTextColor(textColor);
        tv.setText(startText);
    }

    private void initializeEndTextView() {
        TextView tv = (TextView)view.findViewById(R.id.total_minutes);
        tv.setTextColor(textColor);
        tv.setText(endText);
    }

    public void setStartText(String text) {
        this.startText = text;
        initializeStartTextView();
    }

    public void setEndText(String text) {
        this.endText = text;
        initializeEndTextView();
    }

    public void setPBColor(int color) {
        this.progressColor = color;
        initializePBColor();
    }

    /**
     * ProgressBar clamps the value to between zero and its maximum.
     */
    public void setPBProgress(int progress) {
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress_package);
        pb.setProgress(progress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
