package net.minebex.soccer.listener;

/**
 * Notify the listener when receiving progress event video.
 * Listener must implement {@link BaseUIListener}
 */
public interface OnUploadingVideo extends BaseUIListener {
    /**
     * Byte counts are int, so totals above Integer.MAX_VALUE (about 2 GiB) cannot be represented.
     */
    void progress(int totalBytesWritten, int totalBytesExpectedToWrite, int id);
}
