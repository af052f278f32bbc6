/*
 * The hook through which the online SDK stand-in (outside code) hands the game what comes back from the server.
 * The game gives it to new OnlineService(listener); the service calls it only from OnlineService.poll().
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

public interface OnlineListener {
    /**
     * The answer to a request: its RequestType and tag as sent, and either data (error null) or error (data null).
     * List answers hold their items under "entries".
     */
    void onResponse(int type, String tag, JsonData data, String error);

    /** A chat line said in a room the user joined: {@code <message from="room/userId" ...><body>text</body></message>}. */
    void onChatMessage(String text);

    /**
     * A message to the user, as JSON text: {"id","type","from","user_id","body","time"} with type "message", "invite",
     * "friend" or "group_request" (with request_id, group_id, group_name), or a cloud-save restore message
     * (type "glcloud", with "seshatSaveKey" and "json").
     */
    void onMessage(String message);
}
