package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class Timing {
    /** Frames between two ambient (kind 7) spawns at home. */
    static int spawnPeriod = 400;
    /** Frames between two heading drifts of an ambient unit. */
    static int turnInterval = 8;
}
