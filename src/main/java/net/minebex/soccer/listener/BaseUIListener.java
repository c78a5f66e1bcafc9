package net.minebex.soccer.listener;

/**
 * Base interface.
 * All listener of UI has to implement this interface.
 */
public interface BaseUIListener {}
