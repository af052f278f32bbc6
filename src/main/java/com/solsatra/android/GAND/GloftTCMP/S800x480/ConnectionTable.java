package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class ConnectionTable {
    static int[][] rules; // TODO(Part 4)
}
