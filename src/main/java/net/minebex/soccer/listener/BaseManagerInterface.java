package net.minebex.soccer.listener;

/**
 * Base interface.
 * All listener foe manager has to implement this interface.
 */
public interface BaseManagerInterface {}
