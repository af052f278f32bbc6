/*
 * Stand-in for the maker's analytics SDK (outside code): a tracking session that records each event it is given in
 * the log (tag "TrackingManager") instead of sending it to the analytics server.
 */
package com.solsatra.analytics.tracking;

import android.util.Log;

public final class TrackingManager {
    private static TrackingManager session;
    private final String header;
    private boolean paused;

    private TrackingManager(String header) {
        this.header = header;
    }

    /** Starts a session for the client and game; events are recorded from now on. */
    public static TrackingManager create(String clientId, String gameCode, String anonId, String deviceParams,
            String authProvider) {
        session = new TrackingManager(clientId + "|" + gameCode + "|" + anonId + "|" + authProvider);
        Log.i("TrackingManager", "session " + session.header + " " + deviceParams);
        return session;
    }

    public static void addEvent(int eventId, String[] params) {
        if (session != null) {
            Log.i("TrackingManager", "event " + eventId + " " + String.join(",", params)
                    + (session.paused ? " (paused)" : ""));
        }
    }

    public static void pause() {
        if (session != null) {
            session.paused = true;
        }
    }

    public static void resume() {
        if (session != null) {
            session.paused = false;
        }
    }

    public static void stop() {
        pause();
    }

    public static void destroy() throws Exception {
        session = null;
    }
}
