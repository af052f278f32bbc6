/*
 * Stand-in for the online SDK's JSON object (outside code), over org.json. Numbers stored as text read back with
 * getInt; a nested object reads back with get as JSON text through String.valueOf.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonData {
    private final JSONObject object;

    public JsonData() {
        object = new JSONObject();
    }

    /** Parses JSON object text; text that isn't one gives an empty object. */
    public JsonData(String json) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(json);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        object = parsed;
    }

    JsonData(JSONObject object) {
        this.object = object;
    }

    public boolean has(String key) {
        return object.has(key);
    }

    /** The value, or "" when there is none. */
    public Object get(String key) {
        Object value = object.opt(key);
        return value != null ? value : "";
    }

    public String getString(String key) throws JSONException {
        return object.getString(key);
    }

    public int getInt(String key) throws JSONException {
        return object.getInt(key);
    }

    /** An array of objects. */
    public JsonData[] getArray(String key) throws JSONException {
        JSONArray array = object.getJSONArray(key);
        JsonData[] items = new JsonData[array.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new JsonData(array.getJSONObject(i));
        }
        return items;
    }

    public void put(String key, int value) throws JSONException {
        object.put(key, value);
    }

    /** Puts value under a dotted path ("_inventory.coins"), making the objects on the way. */
    public void putPath(String path, String value) throws JSONException {
        JSONObject target = object;
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length - 1; i++) {
            JSONObject inner = target.optJSONObject(names[i]);
            if (inner == null) {
                inner = new JSONObject();
                target.put(names[i], inner);
            }
            target = inner;
        }
        target.put(names[names.length - 1], value);
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
