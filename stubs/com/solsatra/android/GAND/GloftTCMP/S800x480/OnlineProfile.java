/*
 * Stand-in for the online SDK's server-side profile (outside code): the logged-in user's key/value profile on the
 * game server (the "online RMS"). Values are text; set() stages a value here, save() sends the staged values,
 * load() and create() replace the values here when their answer arrives, and isLoaded() tells when that happened.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class OnlineProfile {
    /** The name of the game's profile on the server. */
    public static String PROFILE_NAME = "tcq_profile";
    private final ApiClient client;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Set<String> staged = new LinkedHashSet<>();
    private boolean loaded;

    public OnlineProfile(OnlineService service) {
        client = service.client;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    public String getString(String key) throws Exception {
        String value = values.get(key);
        if (value == null) {
            throw new Exception("no profile value " + key);
        }
        return value;
    }

    public int getInt(String key) throws Exception {
        return Integer.parseInt(getString(key).trim());
    }

    public void set(String key, String value) {
        values.put(key, value);
        staged.add(key);
    }

    public void clear() {
        values.clear();
        staged.clear();
        loaded = false;
    }

    /** Makes the server's profile the values here (empty after clear()). The answer: the profile. */
    public void create(int type) {
        send("create", type, values.keySet());
    }

    /** Sends the values set since the last send; the server keeps its other values. The answer: the profile. */
    public void save(int type) {
        send("save", type, new LinkedHashSet<>(staged));
    }

    /** Asks for the server's profile; an account without one gets the error "profile not found". */
    public void load(int type) {
        send("get", type, new LinkedHashSet<String>());
    }

    private void send(String action, int type, Set<String> keys) {
        Map<String, String> data = new LinkedHashMap<>();
        for (String key : keys) {
            data.put(key, values.get(key));
        }
        staged.removeAll(keys);
        Params body = new Params();
        body.put("profile", PROFILE_NAME);
        body.put("data", new JSONObject(data).toString());
        if (!action.equals("save")) {
            loaded = false;
        }
        client.send("profile", action, null, type, body, answer -> {
            if (answer != null && !action.equals("save")) {
                values.clear();
                for (Iterator<String> names = answer.keys(); names.hasNext();) {
                    String name = names.next();
                    values.put(name, answer.optString(name));
                }
                loaded = true;
            }
        });
    }
}
