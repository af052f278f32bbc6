/*
 * Stand-in for the online SDK's cloud save (outside code): a save is begun under a key, filled chunk by chunk and
 * uploaded for the logged-in user to the game server, which keeps the latest one per key. download(key) hands the
 * chunks back as they were appended. store() keeps a received restore message in a local record store.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import com.solsatra.online.GameServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import a.a.e.a_2;

public final class CloudSave {
    private static String key;
    private static String owner;
    private static List<byte[]> chunks = new ArrayList<>();

    private CloudSave() {
    }

    /** Starts a new save under key. */
    public static void begin(String saveKey) {
        key = saveKey;
        owner = null;
        chunks = new ArrayList<>();
    }

    public static void append(byte[] data, int length) {
        chunks.add(Arrays.copyOf(data, length));
    }

    public static void setOwner(String value) {
        owner = value;
    }

    /** Uploads the save begun, named name; 0 when the server keeps it, -1 when not logged in or nothing was begun. */
    public static int upload(String name, boolean replace) {
        int result = GameServer.get().saveCloud(Social.service.client.accessToken, key, name, owner, chunks);
        chunks = new ArrayList<>();
        return result;
    }

    /** The logged-in user's save under key: its chunks in the order appended; null when there is none. */
    public static byte[][] download(String saveKey) {
        List<byte[]> saved = GameServer.get().loadCloud(Social.service.client.accessToken, saveKey);
        return saved == null ? null : saved.toArray(new byte[0][]);
    }

    /** Keeps message (UTF-8) as the one record of the local record store named storeName. */
    public static void store(String message, String storeName) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try {
            a_2 records = a_2.openRecordStore(storeName, true);
            if (records.getNumRecords() == 0) {
                records.addRecord(data, 0, data.length);
            } else {
                records.setRecord(1, data, 0, data.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
