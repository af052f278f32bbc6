/*
 * Stand-in for the online SDK's base of its API objects (outside code): the client they send through and the
 * argument checks the game calls as OsirisApi.hasEmpty, LeaderboardApi.hasEmpty and JanusApi.isEmpty.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseApi {
    public final ApiClient client;

    BaseApi(OnlineService service) {
        client = service.client;
    }

    /** True when any value is null or empty. */
    public static boolean hasEmpty(String[] values) {
        for (String value : values) {
            if (isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** Name/value pairs (a flat array, as the game passes them) as JSON object text; null for none. */
    static String pairs(String[] nameValues) {
        if (nameValues == null) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            map.put(nameValues[i], nameValues[i + 1]);
        }
        return new JSONObject(map).toString();
    }
}
