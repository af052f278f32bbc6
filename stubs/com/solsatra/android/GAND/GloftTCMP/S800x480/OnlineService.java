/*
 * Stand-in for the online SDK's service object (outside code; the game keeps it in Engine.onlineService). The game
 * creates it with its OnlineListener and calls poll() once per frame; answers, chat lines and messages reach the
 * listener only from there. Creating it makes it the service of the static Social and CloudSave.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import com.solsatra.online.GameServer;

public class OnlineService {
    /** True while logged in (set when the login answer arrives, cleared at logout). */
    public boolean ready;
    final OnlineListener listener;
    final ApiClient client;
    private final PvpApi pvpApi;
    private final LeaderboardApi leaderboardApi;

    public OnlineService(OnlineListener listener) {
        this.listener = listener;
        client = new ApiClient(this);
        pvpApi = new PvpApi(this);
        leaderboardApi = new LeaderboardApi(this);
        Social.service = this;
    }

    public PvpApi getPvpApi() {
        return pvpApi;
    }

    public LeaderboardApi getLeaderboardApi() {
        return leaderboardApi;
    }

    /** Hands the listener the answers to the requests sent so far, then new chat lines and messages. */
    public void poll() {
        client.flush();
        if (Social.isLoggedIn()) {
            for (String line : GameServer.get().takeRoomLines(client.accessToken)) {
                if (Social.inRoom) {
                    listener.onChatMessage(line);
                }
            }
            for (String message : GameServer.get().takeMessages(client.accessToken)) {
                listener.onMessage(message);
            }
        }
    }
}
