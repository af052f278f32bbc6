/*
 * Stand-in for the online SDK's request kinds (outside code). A request carries one; its answer comes back to the
 * game's OnlineListener with it, so the game can tell what the answer is for.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

public final class RequestType {
    // kinds the game gives its requests
    public static final int FIND_PVP = 1;
    public static final int RETRIEVE_ENTRY = 2;
    public static final int POST_ENTRY = 3;
    public static final int UPDATE_GROUP_ATTR = 4;
    public static final int ACCEPT_REQUEST = 5;
    public static final int ADD_MEMBER = 6;
    public static final int REJECT_REQUEST = 7;
    public static final int CREATE_PROFILE = 8;
    public static final int SAVE_PROFILE = 9;
    public static final int GET_DATA = 10;
    public static final int END_FIGHT = 11;
    public static final int SAVE_PVP = 12;
    public static final int LIST_GROUP = 13;
    public static final int LEAVE_GROUP = 14;
    public static final int JOIN_GROUP = 15;
    public static final int SHOW_MY_GROUP = 16;
    public static final int KICK_MEMBER = 17;
    public static final int GET_FIGHT_RESULT = 18;
    public static final int GET_ACCOUNT_INFO = 33;
    // kinds the SDK gives the answers of its own calls (Social, OsirisApi.createGroup/leave, PvpApi.saveReplay)
    public static final int LOGIN = 19;
    public static final int GET_LEADERBOARD = 20;
    /** Social.getFriends and Social.importFriends: the friend list */
    public static final int GET_FRIENDS = 21;
    public static final int REMOVE_FRIEND = 22;
    /** Social.sendTo */
    public static final int ADD_FRIEND = 23;
    /** Social.sendMessage and Social.sendInvite */
    public static final int SEND_MESSAGE = 24;
    public static final int STORE_DATA = 25;
    public static final int LINK_ACCOUNT = 26;
    public static final int GET_ROOM = 27;
    public static final int JOIN_ROOM = 28;
    public static final int SEND_ROOM_MESSAGE = 29;
    /** OsirisApi.leave */
    public static final int LEAVE_ROOM = 30;
    public static final int CREATE_GROUP = 31;
    public static final int SAVE_REPLAY = 32;

    private RequestType() {
    }
}
