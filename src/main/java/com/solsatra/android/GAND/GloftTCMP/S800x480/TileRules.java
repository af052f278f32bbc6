package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class TileRules {
    /**
     * Construction views (sheets 27 and 29) by footprint height - 1: {start animation, loop
     * animation}.
     */
    static int[][] rules = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}};
}
