package net.minebex.soccer.listener;

import net.minebex.soccer.manager.NetworkState;

/**
 * Notify the listener when network is changed.
 * Listener must implement {@link BaseUIListener}.
 */
public interface OnNetworkChangedListener extends BaseUIListener{

	/**
	 * Only the reported state is passed; the listener must track any earlier state itself.
	 */
	void onChange(NetworkState state);
}
