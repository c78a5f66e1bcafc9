package net.minebex.soccer.listener;

/**
 * Notify the listener when it is loaded.
 * Listener must be a {@link net.minebex.soccer.manager.business.BaseManager}.
 */
public interface OnLoadListener extends BaseManagerInterface {
	 /**
	  * Carries no payload; whatever was loaded is not passed to the listener.
	  */
	 void onLoad();
}
