package com.solsatra.android.GAND.GloftTCMP.S800x480;

import a.a.b.ag;
import a.a.e.a_2;

import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.solsatra.android.wrapper.Config;
import com.solsatra.android.wrapper.Utils;
import com.solsatra.android.wrapper.WrapperUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.GLLibInstances;

/**
 * The engine's base, shown as the wrapper's canvas: screen, input, time, records, fixed point maths and drawing.
 * Everything but the canvas callbacks is static. Fixed point has 8 fractional bits; angles have 256 steps.
 */
public abstract class GLLib extends a.a.b.Canvas {
    private static final String TAG = "GLLib";

    // ---- screen and drawing

    public static int screenWidth;
    public static int screenHeight;

    /** The current Graphics, set for each paint. */
    public static ag graphics;

    /** Display correction of the whole screen from the transform config, or null. */
    public static Matrix4 globalTransform;
    /** TransformEntry for each named entry of the transform config. */
    public static Vector transformEntries;

    // ---- input

    /** Key slots: 0-9, *, #, four directions, fire, two soft keys and clear. */
    public static int keyCount = 20;
    public static byte[] currentKeys;
    public static byte[] previousKeys;

    /** Pointers the wrapper reports (0 until the first touch). */
    public static int pointerCount;
    public static int[] pointerX;
    public static int[] pointerY;
    public static int[] pointerStartX;
    public static int[] pointerStartY;
    public static int[] pointerLastX;
    public static int[] pointerLastY;
    /** 0 idle, 1 pressed, 2 dragged, 3 released. */
    public static int[] pointerState;
    public static boolean[] pointerDown;
    public static boolean[] pointerMoved;
    public static boolean[] pointerReleased;

    // ---- time, state and random

    /** Ms the last tick took, and ticks counted (updateFrame). */
    public static int frameTime;
    public static int frameCount;
    private static long lastFrameTicks;

    public static Random random;

    /** Below 0 until the one-time start-up has run. */
    public static int initState = -1;
    public static boolean suspended;
    public static long startTicks;
    public static long startWallTime;
    public static long startClockTime;

    /** The game's properties (GAME-IGP-CODE and the like). */
    public static Config config = new Config();

    private static a.a.d.f midlet;
    private static MessageDigest digest;

    // ---- fixed point and geometry

    /** Angle units of a full and a half circle. */
    public static final int angleFull = 256;
    public static final int angleHalf = 128;
    /** 1.0 of the curve parameter of a(...). */
    public static final int mh = 256;

    private static final int[] SIN = new int[angleFull];

    static {
        for (int i = 0; i < angleFull; i++) {
            SIN[i] = (int) Math.round(Math.sin(i * 2 * Math.PI / angleFull) * 256);
        }
    }

    private static int curveX;
    private static int curveY;
    private static int intersectX;
    private static int intersectY;

    /** The engine: keeps the MIDlet (for quit) and shows itself on the display. */
    protected GLLib(a.a.d.f midlet, a.a.b.p display) {
        GLLib.midlet = midlet;
        display.setCurrent(this);
    }

    // ---- canvas

    /** Draws the game's frame on graphics. */
    protected abstract void drawFrame();

    @Override
    protected void paint(ag g) {
        graphics = g;
        drawFrame();
    }

    @Override
    protected Matrix getDisplayTransform() {
        if (globalTransform == null) {
            return null;
        }
        float[][] c = globalTransform.cells;
        Matrix matrix = new Matrix();
        matrix.setValues(new float[] {c[0][0], c[0][1], c[0][3], c[1][0], c[1][1], c[1][3], 0, 0, 1});
        return matrix;
    }

    /** Touches come one at a time: the first of the pointers the wrapper reports. */
    private static int selectPointer() {
        pointerCount = GLLibInstances.Pointer_GetNumPointers();
        GLLibInstances.Pointer_SetCurrentPointer(0);
        return 0;
    }

    @Override
    protected void pointerPressed(int x, int y) {
        int i = selectPointer();
        pointerX[i] = x;
        pointerY[i] = y;
        pointerStartX[i] = x;
        pointerStartY[i] = y;
        pointerLastX[i] = x;
        pointerLastY[i] = y;
        pointerState[i] = 1;
        pointerDown[i] = true;
        pointerMoved[i] = false;
        pointerReleased[i] = false;
    }

    @Override
    protected void pointerDragged(int x, int y) {
        int i = selectPointer();
        pointerLastX[i] = pointerX[i];
        pointerLastY[i] = pointerY[i];
        pointerX[i] = x;
        pointerY[i] = y;
        pointerState[i] = 2;
        pointerMoved[i] = true;
    }

    @Override
    protected void pointerReleased(int x, int y) {
        int i = selectPointer();
        pointerLastX[i] = pointerX[i];
        pointerLastY[i] = pointerY[i];
        pointerX[i] = x;
        pointerY[i] = y;
        pointerState[i] = 3;
        pointerDown[i] = false;
        pointerReleased[i] = true;
    }

    // ---- input and frames

    /** Clears all key and pointer state. */
    public static void resetInput() {
        Arrays.fill(currentKeys, (byte) 0);
        Arrays.fill(previousKeys, (byte) 0);
        for (int i = 0; i < pointerState.length; i++) {
            pointerX[i] = 0;
            pointerY[i] = 0;
            pointerStartX[i] = 0;
            pointerStartY[i] = 0;
            pointerLastX[i] = 0;
            pointerLastY[i] = 0;
            pointerState[i] = 0;
            pointerDown[i] = false;
            pointerMoved[i] = false;
            pointerReleased[i] = false;
        }
    }

    /**
     * Once per game tick, after the update: frameTime becomes the ms since the previous call, frameCount counts up and
     * the pointers' one-tick events (moved, released) end.
     */
    public static void updateFrame() {
        long now = SystemClock.uptimeMillis();
        frameTime = lastFrameTicks == 0 ? 0 : (int) (now - lastFrameTicks);
        lastFrameTicks = now;
        frameCount++;
        for (int i = 0; i < pointerState.length; i++) {
            if (pointerState[i] == 3) {
                pointerState[i] = 0;
            }
            pointerMoved[i] = false;
            pointerReleased[i] = false;
        }
    }

    /**
     * Wall clock ms, run on from the start's wall time by the clock since boot (startClockTime), so that a change of
     * the device's time moves no timer.
     */
    public static long getTimeMillis() {
        return startWallTime + Utils.getClockMillis() - startClockTime;
    }

    public static long getRandomSeed() {
        return System.currentTimeMillis();
    }

    // ---- fixed point and geometry

    /** Pixels to fixed point. */
    public static int toFixed(int px) {
        return px << 8;
    }

    /** Fixed point to pixels. */
    public static int fromFixed(int fx) {
        return fx >> 8;
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** Sine of a 256-step angle, times 256. */
    public static int sin(int angle) {
        return SIN[angle & (angleFull - 1)];
    }

    /** Cosine of a 256-step angle, times 256. */
    public static int cos(int angle) {
        return SIN[(angle + angleFull / 4) & (angleFull - 1)];
    }

    /** Direction of (dx, dy) in 256-step angle units, 0..255 (0 along +x, 64 along +y). */
    public static int angle(int dx, int dy) {
        return (int) Math.round(Math.atan2(dy, dx) * angleHalf / Math.PI) & (angleFull - 1);
    }

    /** Degrees to angle units. */
    public static int ax(int degrees) {
        return degrees * angleFull / 360;
    }

    /** Point at t (0..mh) of the quadratic curve from (x1, y1) over (x2, y2) to (x3, y3); read it with bA(), bB(). */
    public static void a(int x1, int y1, int x2, int y2, int x3, int y3, int t) {
        int s = mh - t;
        curveX = (s * s * x1 + 2 * s * t * x2 + t * t * x3) / (mh * mh);
        curveY = (s * s * y1 + 2 * s * t * y2 + t * t * y3) / (mh * mh);
    }

    /** x of the last a(...) curve point. */
    public static int bA() {
        return curveX;
    }

    /** y of the last a(...) curve point. */
    public static int bB() {
        return curveY;
    }

    /**
     * 1 when the segments (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4), in fixed point, meet, else 0; the crossing point
     * is then read in pixels with getIntersectX(), getIntersectY().
     */
    public static int intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long dx1 = x2 - x1;
        long dy1 = y2 - y1;
        long dx2 = x4 - x3;
        long dy2 = y4 - y3;
        long d = dx1 * dy2 - dy1 * dx2;
        if (d == 0) {
            return 0;
        }
        long t = (x3 - x1) * dy2 - (y3 - y1) * dx2;
        long u = (x3 - x1) * dy1 - (y3 - y1) * dx1;
        if (d < 0) {
            d = -d;
            t = -t;
            u = -u;
        }
        if (t < 0 || t > d || u < 0 || u > d) {
            return 0;
        }
        intersectX = fromFixed((int) (x1 + dx1 * t / d));
        intersectY = fromFixed((int) (y1 + dy1 * t / d));
        return 1;
    }

    /** Called before the path finder is set up; the grid search keeps no state that needs preparing. */
    public static void prepareSearch() {
    }

    /** Called between reads of the path finder's results, which are plain arrays here. */
    public static void syncState() {
    }

    public static int getIntersectX() {
        return intersectX;
    }

    public static int getIntersectY() {
        return intersectY;
    }

    public static void arraycopy(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    // ---- records (one record per named store of the wrapper's record store)

    /** The record saved under name, or null when there is none. */
    public static byte[] readRecord(String name) {
        try {
            a_2 store = a_2.openRecordStore(name, false);
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Saves data under name, replacing what was there. */
    public static void saveRecord(String name, byte[] data) {
        try {
            a_2 store = a_2.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (IOException e) {
            debugLog("saveRecord " + name + ": " + e);
        }
    }

    public static byte readByte(byte[] b, int off) {
        return b[off];
    }

    /** Unsigned 16-bit big-endian field, so bit 15 stays a flag. */
    public static int h(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
    }

    /** 32-bit big-endian. */
    public static int readInt(byte[] b, int off) {
        return h(b, off) << 16 | h(b, off + 2);
    }

    /** 64-bit big-endian. */
    public static long readLong(byte[] b, int off) {
        return (long) readInt(b, off) << 32 | readInt(b, off + 4) & 0xFFFFFFFFL;
    }

    public static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    public static void writeLong(byte[] b, int off, long v) {
        writeInt(b, off, (int) (v >> 32));
        writeInt(b, off + 4, (int) v);
    }

    // ---- online helpers

    /** Base64 text of bytes (for the server). */
    public static String encodeData(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Bytes of Base64 text (from the server). */
    public static byte[] decodeData(String text) {
        return Base64.getDecoder().decode(text);
    }

    /** Starts a new MD5 digest. */
    public static void resetDigest() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the bytes of text in charset (UTF-8 when null) to the digest. */
    public static void updateDigest(String text, String charset) throws UnsupportedEncodingException {
        digest.update(text.getBytes(charset == null ? "UTF-8" : charset));
    }

    /** Lower-case hex of the digest (32 characters); starts the digest again. */
    public static String getDigestHex() {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /** Nothing in this port reads the analytics' anonymous id: nothing to keep. */
    public static void setAnonymousId(String id) {
    }

    /** The first hardware address among the network interfaces, as 00-11-22-33-44-55. */
    public static String getMacAddress() throws SocketException {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = nif.getHardwareAddress();
            if (mac != null && mac.length == 6) {
                StringBuilder text = new StringBuilder();
                for (byte b : mac) {
                    text.append(text.length() > 0 ? "-" : "").append(String.format("%02X", b & 0xFF));
                }
                return text.toString();
            }
        }
        throw new SocketException("no hardware address");
    }

    /**
     * The web address of a link: the link itself when it has a scheme, else an http one. The one caller passes
     * (true, 0, 1), which shows no other use for the last three arguments.
     */
    public static String buildUrl(String link, boolean web, int from, int to) {
        return link.contains("://") ? link : "http://" + link;
    }

    /** Opens url in the browser. */
    public static void openUrl(String url) {
        WrapperUtils.getContext().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Ends the app (the MIDlet is destroyed). */
    public static void quit() {
        midlet.notifyDestroyed();
    }

    public static void debugLog(String text) {
        Log.d(TAG, text);
    }

    /** Debug trap: logs where it was reached. */
    public static void debugBreak() {
        Log.w(TAG, "debugBreak", new Throwable());
    }

    // ---- drawing on graphics

    /** 0xRRGGBB. */
    public static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public static void fillRect(int x, int y, float w, float h) {
        graphics.fillRect(x, y, w, h);
    }

    /** Arc outline inside (x, y, w, h) from start over arc degrees, counter-clockwise. */
    public static void drawArc(int x, int y, int w, int h, int start, int arc) {
        graphics.drawArc(x, y, w, h, start, arc);
    }

    /**
     * The affine 4x4 transform whose columns are the x, y and z axes, each scaled by factor, and the origin:
     * a point p goes to origin + factor * (p.x * xAxis + p.y * yAxis + p.z * zAxis).
     */
    public static Matrix4 buildTransform(Vec3 xAxis, Vec3 yAxis, Vec3 zAxis, Vec3 origin, float factor) {
        Matrix4 transform = new Matrix4();
        Vec3[] columns = {xAxis, yAxis, zAxis, origin};
        for (int i = 0; i < 4; i++) {
            float scale = i < 3 ? factor : 1;
            transform.cells[0][i] = columns[i].x * scale;
            transform.cells[1][i] = columns[i].y * scale;
            transform.cells[2][i] = columns[i].z * scale;
        }
        transform.cells[3][3] = 1;
        return transform;
    }
}
