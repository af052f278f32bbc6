package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class Tables {
    /**
     * By unit type 0..9: {the kind its favourite targets are, -1 for none}. Types 2, 8 and 9 go
     * for defences, type 3 for resource buildings (GameUnit.canTarget picks which ones).
     */
    static int[][] targetRules = {{-1}, {-1}, {3}, {3}, {-1}, {-1}, {-1}, {-1}, {3}, {3}};
}
