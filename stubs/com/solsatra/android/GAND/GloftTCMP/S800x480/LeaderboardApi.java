/*
 * Stand-in for the online SDK's leaderboard API (outside code). The game builds its leaderboard requests itself and
 * uses only the client and hasEmpty.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

public class LeaderboardApi extends BaseApi {
    public LeaderboardApi(OnlineService service) {
        super(service);
    }
}
