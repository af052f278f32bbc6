package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class Tables {
    static int[][] subtypeTable; // TODO(Part 4)
    static int[][] targetRules; // TODO(Part 4)
}
