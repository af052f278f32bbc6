package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class ConnectionTable {
    /**
     * Ground under buildings, one row per neighbour mask (1 up, 4 right, 16 down, 64 left) with the
     * frame of sheet 14 it draws: the inside, the four edges (one side open) and the four corners.
     */
    static int[][] rules = {
        {85, 0}, {84, 1}, {81, 2}, {69, 3}, {21, 4}, {80, 5}, {65, 6}, {5, 7}, {20, 8}
    };
}
