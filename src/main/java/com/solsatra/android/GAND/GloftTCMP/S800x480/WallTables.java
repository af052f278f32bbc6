package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class WallTables {
    /**
     * Linked pieces (type 16) by neighbour mask (1 up, 4 right, 16 down, 64 left): {mask, base
     * animation}; the level - 1 is added. Ends use band 0, straight runs band 10, corners and
     * junctions band 20; the crossing (85) has no row and keeps its animation.
     */
    static int[][] linkFrames = {
        {0, 10}, {1, 0}, {4, 0}, {16, 0}, {64, 0}, {17, 10}, {68, 10},
        {5, 20}, {20, 20}, {80, 20}, {65, 20}, {21, 20}, {84, 20}, {81, 20}, {69, 20}
    };
}
