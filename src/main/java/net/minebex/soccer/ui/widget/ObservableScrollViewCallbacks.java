/*
 * Receives scroll offset changes and touch down and up-or-cancel events from a scrolling view.
 */
package net.minebex.soccer.ui.widget;

public interface ObservableScrollViewCallbacks {

    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
