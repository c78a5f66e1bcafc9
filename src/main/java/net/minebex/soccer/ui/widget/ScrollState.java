/*
 * Scroll direction, or no movement, reported when a touch ends.
 */
package net.minebex.soccer.ui.widget;

public enum ScrollState {
    STOP, UP, DOWN
}
