/*
 * Stand-in for the online SDK's request parameters (outside code): ordered key/value pairs; a null value is kept
 * and means "not given".
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import java.util.LinkedHashMap;
import java.util.Map;

public class Params {
    final Map<String, String> values = new LinkedHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }
}
