/*
 * Stand-in for the online SDK's static social facade (outside code): the session (configuration, credentials,
 * login), friends, messages, chat rooms, storage and the leaderboard. Calls to the server are queued on the
 * OnlineService the game created last and answered on its next poll(), with the RequestType named at each call.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import com.solsatra.online.GameServer;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Social {
    static OnlineService service;
    /** Whether chat lines are handed to the game (setInRoom). */
    static boolean inRoom = true;
    private static final String CLIENT_ID = "S800x480:android:1.1.0";
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();
    private static String productId, gameCode, version, distribution, platform, deviceId;
    private static String userName, password, credentialType, authProvider;
    private static boolean silent;
    private static boolean loggedIn, loggingIn;
    /** the logged-in account's credential "type:name" and messaging id */
    private static String credential, userId;

    private Social() {
    }

    public static void setProductId(String id) {
        productId = id;
    }

    public static void setGameCode(String code) {
        gameCode = code;
    }

    public static void setVersion(String value) {
        version = value;
    }

    public static void setDistribution(String value) {
        distribution = value;
    }

    public static void setPlatform(String value) {
        platform = value;
    }

    public static void setDeviceId(String id, boolean flag) {
        deviceId = id;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setPassword(String value) {
        password = value;
    }

    /** "anonymous" or "facebook". */
    public static void setCredentialType(String type) {
        credentialType = type;
    }

    public static void setAuthProvider(String provider) {
        authProvider = provider;
    }

    public static void setSilent(boolean value) {
        silent = value;
    }

    /**
     * Logs in with the credentials set; a new anonymous name makes a new account. Done on a later poll: then
     * isLoggedIn(), the credential, the user id and OnlineService.ready are set. Answer LOGIN:
     * {"access_token","user_id","credential"}, or the error ("wrong password"). One login at a time.
     */
    public static void login() {
        if (loggingIn) {
            return;
        }
        loggingIn = true;
        Params body = new Params();
        body.put("credential_type", credentialType);
        body.put("username", userName);
        body.put("password", password);
        body.put("device_id", deviceId);
        body.put("auth_provider", authProvider);
        body.put("client_id", getClientId());
        body.put("silent", String.valueOf(silent));
        service.client.send("social", "login", null, RequestType.LOGIN, body, answer -> {
            loggingIn = false;
            if (answer != null) {
                loggedIn = true;
                credential = answer.optString("credential");
                userId = answer.optString("user_id");
                service.client.accessToken = answer.optString("access_token");
                service.ready = true;
            }
        });
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /** Sends what was queued with the session's token, then ends the session. */
    public static void logout(String reason) {
        if (loggedIn) {
            service.client.flush();
            GameServer.get().logout(service.client.accessToken);
        }
        loggedIn = false;
        credential = null;
        userId = null;
        service.client.accessToken = null;
        service.ready = false;
    }

    /** Logs out and drops the session's state. */
    public static void free() {
        logout(null);
        loggingIn = false;
        inRoom = true;
    }

    /** The logged-in credential's type ("anonymous"); null when logged out. */
    public static String getCredentialType() {
        return credential == null ? null : credential.substring(0, credential.indexOf(':'));
    }

    /** The logged-in credential's name; null when logged out. */
    public static String getCredentialName() {
        return credential == null ? null : credential.substring(credential.indexOf(':') + 1);
    }

    /** The user's messaging id; null when logged out. */
    public static String getUserId() {
        return userId;
    }

    /** This game client's id: it names the cloud saves. */
    public static String getClientId() {
        return CLIENT_ID;
    }

    /** A new anonymous user name: 21 characters. */
    public static String generateUserName() {
        return "anon_" + randomText(16);
    }

    /** A new password for that user name: 24 characters. */
    public static String generatePassword(String name) {
        return randomText(24);
    }

    private static String randomText(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        return text.toString();
    }

    /** Ties another credential ("facebook:<id>") to the account, so logging in with it reaches it. Answer LINK_ACCOUNT. */
    public static void linkAccount(String otherCredential, String otherPassword, String mode) {
        Params body = new Params();
        body.put("credential", otherCredential);
        body.put("password", otherPassword);
        body.put("mode", mode);
        service.client.send("social", "linkAccount", null, RequestType.LINK_ACCOUNT, body, null);
    }

    /**
     * Friends from a social network: none can be reached, so the answer is the friend list the server holds.
     * Answer GET_FRIENDS, as getFriends.
     */
    public static void importFriends(String kind, String networkCredential, String networkPassword) {
        Params body = new Params();
        body.put("kind", kind);
        body.put("credential", networkCredential);
        service.client.send("social", "importFriends", null, RequestType.GET_FRIENDS, body, null);
    }

    /**
     * The user's friends. Answer GET_FRIENDS: {"entries":[{"credential","user_id", and their leaderboard entry's
     * "display_name","score","level" when they have one}]}.
     */
    public static void getFriends(String credentialName, String tag) {
        Params body = new Params();
        body.put("credential_name", credentialName);
        service.client.send("social", "getFriends", tag, RequestType.GET_FRIENDS, body, null);
    }

    /** Makes the target (credential or user id) and the user friends; the target gets a "friend" message. Answer ADD_FRIEND. */
    public static void sendTo(String fromUserId, String target) {
        Params body = new Params();
        body.put("from", fromUserId);
        body.put("target", target);
        service.client.send("social", "sendTo", null, RequestType.ADD_FRIEND, body, null);
    }

    /** Ends the friendship both ways. Answer REMOVE_FRIEND: {"credential", "entries": the friends left (limit, offset)}. */
    public static void removeFriend(String friend, String limit, String offset) {
        Params body = new Params();
        body.put("friend", friend);
        body.put("limit", limit);
        body.put("offset", offset);
        service.client.send("social", "removeFriend", null, RequestType.REMOVE_FRIEND, body, null);
    }

    /** The payload of a message: JSON text {"user_id","text"}. */
    public static String buildMessage(String fromUserId, String text) {
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("user_id", fromUserId);
        payload.put("text", text);
        return new JSONObject(payload).toString();
    }

    /** A "message" to each recipient (credentials or user ids, comma separated). Answer SEND_MESSAGE: {"recipients"}. */
    public static void sendMessage(String recipients, String payload, String reserved1, String reserved2, String reserved3,
            String tag) {
        Params body = new Params();
        body.put("recipients", recipients);
        body.put("body", payload);
        service.client.send("social", "sendMessage", tag, RequestType.SEND_MESSAGE, body, null);
    }

    /** An "invite" message to the recipient. Answer SEND_MESSAGE. */
    public static void sendInvite(String recipient, String payload, String reserved, String tag) {
        Params body = new Params();
        body.put("recipients", recipient);
        body.put("body", payload);
        service.client.send("social", "sendInvite", tag, RequestType.SEND_MESSAGE, body, null);
    }

    /** Keeps data under key in the user's storage on the server. Answer STORE_DATA: {"key"}. */
    public static void storeData(String key, String data, String tag) {
        Params body = new Params();
        body.put("key", key);
        body.put("data", data);
        service.client.send("social", "storeData", tag, RequestType.STORE_DATA, body, null);
    }

    /** A chat room's users. Answer GET_ROOM: {"room","users":[credentials],"count"}. */
    public static void getRoom(String room, String tag) {
        Params body = new Params();
        body.put("room", room);
        service.client.send("social", "getRoom", tag, RequestType.GET_ROOM, body, null);
    }

    /**
     * Joins a chat room (the first to join an empty room sets its password); from then on the room's new lines come
     * to OnlineListener.onChatMessage. Answer JOIN_ROOM, as getRoom, or "wrong room password".
     */
    public static void joinRoom(String room, String roomPassword) {
        Params body = new Params();
        body.put("room", room);
        body.put("password", roomPassword);
        service.client.send("social", "joinRoom", null, RequestType.JOIN_ROOM, body, null);
    }

    /** Says message in a room the user joined; everyone in it, the user too, gets the line. Answer SEND_ROOM_MESSAGE. */
    public static void sendRoomMessage(String message, String room, String tag) {
        Params body = new Params();
        body.put("room", room);
        body.put("message", message);
        service.client.send("social", "sendRoomMessage", tag, RequestType.SEND_ROOM_MESSAGE, body, null);
    }

    /** Whether chat lines are handed to the game; lines said while false are dropped. */
    public static void setInRoom(boolean value) {
        inRoom = value;
    }

    /**
     * Leaderboard entries, best first ("asc": lowest first), from offset, at most limit; with aroundMe, centred on
     * the credential around (the user when null). The server keeps one leaderboard, the one the game posts to.
     * Answer GET_LEADERBOARD: {"entries":[{"credential","score","display_name","rank", and posted fields ("level")}]}.
     */
    public static void getLeaderboard(String name, String offset, String limit, boolean aroundMe, String around,
            String sort, String tag) {
        Params body = new Params();
        body.put("name", name);
        body.put("offset", offset);
        body.put("limit", limit);
        body.put("around_me", String.valueOf(aroundMe));
        body.put("around", around);
        body.put("sort", sort);
        service.client.send("social", "getLeaderboard", tag, RequestType.GET_LEADERBOARD, body, null);
    }
}
