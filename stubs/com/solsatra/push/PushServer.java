/*
 * Stand-in for the push service, a server of the maker that this machine lacks. It hands out push ids, keeps the
 * users registered with them and answers the three calls that PushNotificationManager makes under its base URL:
 *   pushid?user=..&name=..&credential=..&platform=..  ->  {"status":0,"pushid":".."}
 *   register?user=..&pushid=..                        ->  {"status":0}, or {"status":2020} for an id never given to that user
 *   check?jphid=..                                    ->  {"status":0,"valid":1} for an id it gave out, else "valid":0
 * Run it alone with: java com.solsatra.push.PushServer [port]   (default 8642, base URL http://localhost:8642/push/)
 */
package com.solsatra.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PushServer {
    private final HttpServer server;
    /** push id to the user it was given to */
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    /** user to the push id registered for it */
    private final Map<String, String> registered = new ConcurrentHashMap<>();

    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/push/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getRegisteredPushId(String user) {
        return registered.get(user);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String user = query.getOrDefault("user", "");
        String reply;
        if (path.endsWith("/pushid") && !user.isEmpty()) {
            String pushId = UUID.nameUUIDFromBytes((user + "|" + query.get("credential")).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "");
            issued.put(pushId, user);
            reply = "{\"status\":0,\"pushid\":\"" + pushId + "\"}";
        } else if (path.endsWith("/register") && !user.isEmpty()) {
            String pushId = query.getOrDefault("pushid", "");
            if (user.equals(issued.get(pushId))) {
                registered.put(user, pushId);
                reply = "{\"status\":0}";
            } else {
                reply = "{\"status\":2020}";
            }
        } else if (path.endsWith("/check")) {
            String pushId = query.getOrDefault("jphid", "");
            reply = "{\"status\":0,\"valid\":" + (registered.containsValue(pushId) ? 1 : 0) + "}";
        } else {
            reply = "{\"status\":2000}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("push service stand-in on http://localhost:" + server.getPort() + "/push/");
    }
}
