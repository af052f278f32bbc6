package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class Timing {
    static int spawnPeriod; // TODO(Part 4)
    static int turnInterval; // TODO(Part 4)
}
