/*
 * Three network conditions that NetworkManager stores and passes to the Application.
 */
package net.minebex.soccer.manager;

public enum NetworkState {
    available,
    suspended,
    unavailable
}
