/*
 * Stand-in for the host's sound player (the wrapper's player of the game's sound effects, by sound id): play(id)
 * starts a sound, which then plays for its duration; isPlaying(id) tells whether it still does. No sound data ships,
 * so nothing is heard: the stand-in logs what plays and keeps each sound's end time.
 */
package com.solsatra.android.wrapper;

import android.os.SystemClock;
import android.util.Log;

public final class SoundPlayer {
    /** How long a sound plays, in ms. */
    public static final int DURATION = 1000;

    private static final long[] endTimes = new long[64];

    public static void play(int id) {
        Log.d("SoundPlayer", "play " + id);
        endTimes[id] = SystemClock.uptimeMillis() + DURATION;
    }

    public static boolean isPlaying(int id) {
        return SystemClock.uptimeMillis() < endTimes[id];
    }
}
