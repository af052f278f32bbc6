package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class Settings {
    static int arcFrames; // TODO(Part 4)
}
