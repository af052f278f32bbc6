/*
 * Stand-in for the online SDK's request (outside code): one call to the game's server, queued to the ApiClient.
 * method 2 = POST (query and body), 1 = GET (all parameters in the query). tag and type come back with the answer.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import org.json.JSONObject;

import java.util.function.Consumer;

public class Request {
    final int method;
    final String path;
    final String tag;
    final int type;
    final Params query;
    final Params body;
    /** The SDK's own use of the answer (null on error), run before the game hears of it. */
    Consumer<JSONObject> onAnswer;

    public Request(int method, String path, String tag, int type, Params query, Params body) {
        this.method = method;
        this.path = path;
        this.tag = tag;
        this.type = type;
        this.query = query;
        this.body = body;
    }

    public Request(int method, String path, String tag, int type, Params params) {
        this(method, path, tag, type, params, null);
    }
}
