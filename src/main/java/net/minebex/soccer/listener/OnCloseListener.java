package net.minebex.soccer.listener;

/**
 * Notify the listener when it is destroyed.
 * Listener must be a manger.
 */
public interface OnCloseListener extends BaseManagerInterface {
	/**
	 * No arguments are passed, so the listener must already hold anything it needs to release.
	 */
	void onClose();
}
