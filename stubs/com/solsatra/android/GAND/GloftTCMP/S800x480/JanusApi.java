/*
 * Stand-in for the online SDK's accounts API (outside code). The game builds its account-info request itself and
 * uses only the client and isEmpty.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

public class JanusApi extends BaseApi {
    public JanusApi(OnlineService service) {
        super(service);
    }
}
