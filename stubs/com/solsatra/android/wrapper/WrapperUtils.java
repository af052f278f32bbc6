/*
 * Stand-in for the wrapper's WrapperUtils (outside code): the application context, set by the launcher activity, and
 * what the device tells of itself.
 */
package com.solsatra.android.wrapper;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.UUID;

public final class WrapperUtils {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        WrapperUtils.context = context;
    }

    /** 0: a plain Android device, with no platform account. */
    public static int getPlatformType() {
        return 0;
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static String getPlatformUserId() {
        return "";
    }

    public static String getPrimaryDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** Apps can no longer read the hardware serial. */
    public static String getSerial() {
        return "";
    }

    public static String getSecondaryDeviceId() {
        return "";
    }

    /** An id made once for this installation and kept. */
    public static String getFallbackDeviceId() {
        SharedStore.setContext(context);
        String id = SharedStore.getString("fallback_device_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            SharedStore.putString("fallback_device_id", id);
        }
        return id;
    }

    /** The fastest core's clock in MHz, 0 when the system doesn't tell. */
    public static long getCpuSpeed() {
        try (BufferedReader in = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            return Long.parseLong(in.readLine().trim()) / 1000;
        } catch (Exception e) {
            return 0;
        }
    }
}
