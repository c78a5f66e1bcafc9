package net.minebex.soccer.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.minebex.soccer.ui.widget.DialogMessage;
import net.minebex.soccer.ui.widget.DialogView;

/**
 * One page of a multi-page screen. The hosting activity slides the pages in and out and is told
 * of each request a page makes through its delegate. Subclasses find their children in
 * onFinishInflate.
 */
public abstract class SlideView extends FrameLayout {

    /**
     * What a page asks of the screen hosting it.
     */
    public interface SlideViewDelegate {
        void onNextAction();

        void needShowAlert(DialogMessage message, DialogView.SingleButtonCallback listener);

        void needStartActivity(Intent intent);

        void needFinishActivity();

        void needShowProgress();

        void needHideProgress();

        void setPage(int page, boolean animated, Bundle params, boolean back);

        void prevPage(boolean animated, Bundle params, boolean back);
    }

    /**
     * Set by the hosting activity before the page is first shown.
     */
    public SlideViewDelegate delegate;

    public SlideView(Context context) {
        super(context);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract String getHeaderName();

    /**
     * Fills the page from the arguments given when it is switched to.
     */
    public abstract void setParams(Bundle params);

    public abstract void onNextPressed();

    public abstract void onBackPressed();

    /**
     * Called each time the page is switched to, after setParams. Pages override it to refresh
     * themselves; the base page has nothing to refresh.
     */
    public void onShow() {
    }

    /**
     * Called when the hosting activity goes away: the page lets go of it.
     */
    public void onDestroyActivity() {
        delegate = null;
    }
}
