/*
 * Loads the native "converter" library on first use and exposes its video frame conversion
 * function.
 */
package net.minebex.soccer.util;

import java.nio.ByteBuffer;

public class VideoConverter {
    static {
        System.loadLibrary("converter");
    }

    public static native int convertVideoFrame(ByteBuffer src, ByteBuffer dest, int destFormat, int width, int height, int padding, int swap);
}
