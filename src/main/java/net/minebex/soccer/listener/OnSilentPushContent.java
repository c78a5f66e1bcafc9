package net.minebex.soccer.listener;

import java.util.Map;

/**
 * Notifies listener on silent push notif.
 * Listener must implement {@link BaseUIListener}.
 */
public interface OnSilentPushContent extends BaseUIListener {
    /**
     * The Map is raw, so key and value types are not checked at compile time.
     */
    void onSilentPushContent(Map data);
}
