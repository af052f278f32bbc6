package com.solsatra.android.GAND.GloftTCMP.PushNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.solsatra.android.GAND.GloftTCMP.S800x480.R;
import com.solsatra.android.wrapper.Utils;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Registers the device with the push service, checks incoming pushes and shows them as notifications. The service's
 * base URL is the string resource push_server_url. Requests: 0 = registration, 3 = push id check.
 */
public final class PushNotificationManager {
    static String iconResourceName = "pn_icon";
    static WeakReference<Context> contextRef;
    static String serverUrl;
    static String downloadUrl;
    static String downloadDir;

    private static final int[] statusCodes = new int[4];
    private static PushNotificationManager instance;

    /** Last result reported per request: 0 ok, -1 or -2 failed, 1 while none has come. */
    final int[] results = {1, 1, 1, 1};

    static synchronized PushNotificationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        contextRef = new WeakReference<Context>(app);
        downloadDir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
        if (instance == null) {
            serverUrl = app.getString(R.string.push_server_url);
            instance = new PushNotificationManager();
        }
        return instance;
    }

    /** Registers the stored random user id, or a new one, with the push service. */
    void register() {
        new RandomUserIdTask(this).execute(new Bundle());
    }

    /** An incoming push is shown only once its push id checks out (see notifyResult). */
    void onPush(Bundle bundle) {
        new JphidCheckTask(this).execute(bundle);
    }

    void notifySuccess(int request, int result) {
        results[request] = result;
    }

    void notifyResult(int request, int result, Bundle bundle) {
        results[request] = result;
        if (request == 3 && result == 0) {
            Context context = contextRef.get();
            if (bundle.containsKey("productid")) {
                downloadUrl = bundle.getString("url");
                new Thread(new PackageDownloadTask(bundle, context)).start();
            } else {
                showNotification(context, bundle, bundle.getString("type", "0"), "0", true, 0);
            }
        }
    }

    static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** A new random user id, kept where RandomUserIdTask looks for it. */
    static String generateRandomUserId() {
        String userId = UUID.randomUUID().toString().replace("-", "");
        android.support.v4.a.g.b(contextRef.get()).edit().putString("RandomUserID", userId).apply();
        return userId;
    }

    /** Asks the service for a push id; null when it gives none (the status is kept for request 0). */
    static String requestPushId(String userId, String name, String credential, int platform) {
        JSONObject reply = call("pushid?user=" + encode(userId) + "&name=" + encode(name) + "&credential="
                + encode(credential) + "&platform=" + platform, 0);
        return reply == null ? null : reply.optString("pushid", null);
    }

    /** Registers the push id for the user; returns the service's status, 0 when registered. */
    static int sendPushId(String userId, String pushId) {
        call("register?user=" + encode(userId) + "&pushid=" + encode(pushId), 0);
        return statusCodes[0];
    }

    /** 1 when the service knows the push id, else 0. */
    static int validateJphid(String jphid) {
        if (isNullOrEmpty(jphid)) {
            return 0;
        }
        JSONObject reply = call("check?jphid=" + encode(jphid), 3);
        return reply == null ? 0 : reply.optInt("valid", 0);
    }

    static void setStatusCode(int request, int code) {
        statusCodes[request] = code;
    }

    static int getStatusCode(int request) {
        return statusCodes[request];
    }

    static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName.trim(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Shows the push; a "url" in the bundle is opened when the notification is touched, else the game starts. */
    static void showNotification(Context context, Bundle bundle, String type, String subType, boolean autoCancel, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("push", context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = bundle.containsKey("url") ? new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("url")))
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtras(bundle);
        intent.putExtra("type", type);
        intent.putExtra("subtype", subType);
        Notification.Builder builder = new Notification.Builder(context, "push")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(bundle.getString("title", context.getString(R.string.app_name)))
                .setContentText(bundle.getString("body", ""))
                .setAutoCancel(autoCancel)
                .setContentIntent(PendingIntent.getActivity(context, id, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        if (NotificationIconLoader.loadIcon(context)) {
            builder.setLargeIcon(NotificationIconLoader.getIconBitmap());
        }
        manager.notify(id, builder.build());
    }

    private static JSONObject call(String path, int request) {
        try {
            JSONObject reply = new JSONObject(Utils.httpGet(serverUrl + path));
            setStatusCode(request, reply.optInt("status", -1));
            return reply;
        } catch (Exception e) {
            setStatusCode(request, -1);
            return null;
        }
    }

    private static String encode(String s) {
        return Uri.encode(s);
    }
}
