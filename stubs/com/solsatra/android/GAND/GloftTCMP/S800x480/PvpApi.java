/*
 * Stand-in for the online SDK's PvP API (outside code): finding an opponent among the stored profiles, ending the
 * fight, changing the opponent's profile, replays and other players' profiles.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

public class PvpApi extends BaseApi {
    public PvpApi(OnlineService service) {
        super(service);
    }

    /**
     * Picks another player whose profile has all includeFields and whose "_in" is nearest to rank, and who is not in
     * a fight; it is in a fight with the user until endFight (or the user's next findOpponent). The answer: those
     * fields of the profile plus "credential" ("type:name").
     */
    public void findOpponent(String level, String rank, String reserved1, String reserved2, String tag, String includeFields,
            int type) {
        Params body = new Params();
        body.put("level", level);
        body.put("rank", rank);
        body.put("include_fields", includeFields);
        client.send("pvp", "findOpponent", tag, type, body, null);
    }

    /** Ends the user's fight with that player. The answer: {"credential"}. */
    public void endFight(String credentialType, String credentialName, String tag, int type) {
        Params body = new Params();
        body.put("credential_type", credentialType);
        body.put("credential_name", credentialName);
        client.send("pvp", "endFight", tag, type, body, null);
    }

    /**
     * Adds a delta to that player's profile: each number in the JSON object text is added to the stored value, and a
     * nested object ("_inventory": {"coins": ...}) to the stored JSON object text key by key. The answer: the changed
     * values and "credential".
     */
    public void updateProfile(String credentialType, String credentialName, String delta, String tag, int type) {
        Params body = new Params();
        body.put("credential_type", credentialType);
        body.put("credential_name", credentialName);
        body.put("data", delta);
        client.send("pvp", "updateProfile", tag, type, body, null);
    }

    /** Keeps a replay for that player under name; getFightResult hands it out. Answer SAVE_REPLAY: {"name"}. */
    public void saveReplay(String name, String credentialType, String credentialName, String data) {
        Params body = new Params();
        body.put("name", name);
        body.put("credential_type", credentialType);
        body.put("credential_name", credentialName);
        body.put("data", data);
        client.send("pvp", "saveReplay", null, RequestType.SAVE_REPLAY, body, null);
    }

    /** That player's profile (named profileName), plus "credential". */
    public void getProfile(String profileName, String tag, int type, String credentialType, String credentialName) {
        Params body = new Params();
        body.put("profile", profileName);
        body.put("credential_type", credentialType);
        body.put("credential_name", credentialName);
        client.send("pvp", "getProfile", tag, type, body, null);
    }
}
