/*
 * Stand-in for the wrapper's class z (outside code): only the build profile string that the game reads.
 */
package com.solsatra.android.wrapper;

public final class z {
    /** The screen profile this build is made for. */
    public static String Wb = "800x480";
}
