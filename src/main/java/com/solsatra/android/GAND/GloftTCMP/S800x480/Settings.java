package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class Settings {
    /** Steps of the flying resource effects (30 and 31) along their arc. */
    static int arcFrames = 16;
}
