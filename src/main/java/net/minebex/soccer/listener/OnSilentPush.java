package net.minebex.soccer.listener;

/**
 * Notifies listener on silent push notif.
 * Listener must implement {@link BaseUIListener}.
 */
public interface OnSilentPush extends BaseUIListener {
    /**
     * Unlike OnSilentPushContent, no push payload reaches this listener.
     */
    void onSilentPush();
}
