package net.minebex.soccer.listener;

/**
 * Notify the listener when receiving an error.
 * Listener must implement {@link BaseUIListener}.
 */
public interface OnErrorListener extends BaseUIListener  {
	/**
	 * The code arrives as a bare int; no set of valid values is defined here.
	 */
	void onError(int errorCode);
}
