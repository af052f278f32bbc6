package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class TileRules {
    static int[][] rules; // TODO(Part 4)
}
