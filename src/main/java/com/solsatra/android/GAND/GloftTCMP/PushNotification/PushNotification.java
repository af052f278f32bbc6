package com.solsatra.android.GAND.GloftTCMP.PushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The component Android starts for push: at boot it registers the device, and it hands each incoming push to the
 * manager.
 */
public class PushNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushNotificationManager manager = PushNotificationManager.getInstance(context);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            manager.register();
        } else if (intent.getExtras() != null) {
            manager.onPush(intent.getExtras());
        }
    }
}
