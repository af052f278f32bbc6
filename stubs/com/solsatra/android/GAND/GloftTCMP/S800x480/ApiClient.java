/*
 * Stand-in for the online SDK's HTTP client (outside code), the "client" of every API object. Requests wait in a
 * queue; OnlineService.poll() hands each to the in-process game server (com.solsatra.online.GameServer) and its
 * answer, or error, to the game's OnlineListener.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import com.solsatra.online.GameServer;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ApiClient {
    /** The session's token, set at login; requests carry it as access_token. */
    public String accessToken;
    private final OnlineService service;
    private final List<Request> queue = new ArrayList<>();

    ApiClient(OnlineService service) {
        this.service = service;
    }

    public void sendRequest(Request request) {
        queue.add(request);
    }

    /** Queues one of the SDK's own calls (controller/action, the access token added). */
    void send(String controller, String action, String tag, int type, Params body, Consumer<JSONObject> onAnswer) {
        Params query = new Params();
        query.put("__controller", controller);
        query.put("__action", action);
        if (accessToken != null) {
            body.put("access_token", accessToken);
        }
        Request request = new Request(2, "/index.php", tag, type, query, body);
        request.onAnswer = onAnswer;
        sendRequest(request);
    }

    /** Answers the requests queued so far; requests sent meanwhile wait for the next poll. */
    void flush() {
        List<Request> batch = new ArrayList<>(queue);
        queue.clear();
        for (Request request : batch) {
            Map<String, String> params = new LinkedHashMap<>(request.query.values);
            if (request.body != null) {
                params.putAll(request.body.values);
            }
            JSONObject answer = null;
            String error = null;
            try {
                answer = GameServer.get().handle(params);
            } catch (RuntimeException e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            if (request.onAnswer != null) {
                request.onAnswer.accept(answer);
            }
            service.listener.onResponse(request.type, request.tag, answer != null ? new JsonData(answer) : null, error);
        }
    }
}
