/*
 * Stand-in for the online SDK's client information (outside code): the game's client id, the same one the SDK logs
 * in with.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class ClientInfo {
    static String getClientId() {
        return Social.getClientId();
    }
}
