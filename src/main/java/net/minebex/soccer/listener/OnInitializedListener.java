package net.minebex.soccer.listener;

/**
 * Notify the listener when it is initialized. Listener must be a
 * {@link net.minebex.soccer.manager.business.BaseManager}.
 */
public interface OnInitializedListener extends BaseManagerInterface {

	/**
	 * Kept apart from onLoad in OnLoadListener, so each stage is reported on its own.
	 */
	void onInitialized();
}
