package net.minebex.soccer.listener;

/**
 * Notifies listener on incoming call.
 * Listener must implement {@link BaseUIListener}.
 */
public interface OnIncomingCall extends BaseUIListener {
    /**
     * Carries no call details; the listener only learns that a call arrived.
     */
    void onIncomingCall();
}
