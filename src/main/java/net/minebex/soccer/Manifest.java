/*
 * Holds the app-specific permission name as a compile-time string constant.
 */
package net.minebex.soccer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.minebex.soccer.permission.C2D_MESSAGE";
    }
}
