/*
 * Views that report scrolling to registered callbacks, scroll to a vertical offset on request, and
 * accept a view group for touch interception.
 */
package net.minebex.soccer.ui.widget;

import android.view.ViewGroup;

public interface Scrollable {
    @Deprecated
    void setScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    void addScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    void removeScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    void clearScrollViewCallbacks();

    void scrollVerticallyTo(int y);

    int getCurrentScrollY();

    void setTouchInterceptionViewGroup(ViewGroup viewGroup);
}
