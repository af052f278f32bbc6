/*
 * Looks up the raw resource named by PushNotificationManager.iconResourceName, decodes it, and
 * keeps the bitmap in a static field that getIconBitmap reads.
 */
package com.solsatra.android.GAND.GloftTCMP.PushNotification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads the notification icon bitmap from the raw resources.
 */
public final class NotificationIconLoader {
    private static Bitmap iconBitmap = null;

    public static Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public static boolean loadIcon(Context context) {
        // Cleared first, so a failed load never leaves an earlier bitmap in place.
        iconBitmap = null;
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(PushNotificationManager.iconResourceName, "raw", context.getPackageName());
            iconBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (Exception e) {
            iconBitmap = null;
        }
        // getIdentifier returns 0 for an unknown name, so success needs both a decoded bitmap and
        // a positive resource id.
        return iconBitmap != null && resId > 0;
    }
}
