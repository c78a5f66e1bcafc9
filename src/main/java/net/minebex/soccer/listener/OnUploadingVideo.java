package net.minebex.soccer.listener;

/**
 * Notify the listener when receiving progress event video.
 * Listener must implement {@link BaseUIListener}
 */
public interface OnUploadingVideo extends BaseUIListener {
    /**
     * Called on the UI thread with the transfer id, its percentage and its InterfaceClass state.
     */
    void progress(int id, int percent, int state);
}
