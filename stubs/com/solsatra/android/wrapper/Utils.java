/*
 * Stand-in for the wrapper's Utils (outside code): the helpers the game calls, done with the JDK and Android.
 */
package com.solsatra.android.wrapper;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

public final class Utils {
    /** Plain HTTP GET; returns the body as UTF-8 text. Hosts are reached as the JVM's proxy settings say. */
    public static String httpGet(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while (in != null && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The display transform config: the whitespace-separated tokens of transform.cfg in the app's files dir, or null
     * when there is no such file (or it can't be read).
     */
    public static Vector<String> readTransformConfig() {
        File file = new File(WrapperUtils.getContext().getFilesDir(), "transform.cfg");
        if (!file.exists()) {
            return null;
        }
        try {
            Vector<String> tokens = new Vector<>();
            for (String token : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\\s+")) {
                if (!token.isEmpty()) {
                    tokens.addElement(token);
                }
            }
            return tokens;
        } catch (IOException e) {
            return null;
        }
    }

    /** Monotonic ticks (ms since boot, not counting deep sleep). */
    public static long getStartTicks() {
        return SystemClock.uptimeMillis();
    }

    /** Clock ms since boot, deep sleep included. */
    public static long getClockMillis() {
        return SystemClock.elapsedRealtime();
    }
}
