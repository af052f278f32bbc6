package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class WallTables {
    static int[][] linkFrames; // TODO(Part 4)
}
