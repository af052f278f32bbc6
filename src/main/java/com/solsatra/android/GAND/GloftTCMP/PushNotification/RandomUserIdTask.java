/*
 * Registers the device for push under a user id. It uses the stored "RandomUserID" when present
 * and a freshly generated id otherwise. It then requests a push id and sends it back, and reports
 * success or one of two failure codes to the owner under code 0.
 */
package com.solsatra.android.GAND.GloftTCMP.PushNotification;

import android.content.Context;
import android.os.Bundle;

/**
 * Registers for push with the stored random user id, or a newly generated one.
 */
final class RandomUserIdTask extends PushTask {
    private PushNotificationManager owner;

    RandomUserIdTask(PushNotificationManager manager) {
        this.owner = manager;
    }

    @Override
    protected final Integer doInBackground(Bundle bundle) {
        int result = 0;
        int status = 0;
        final String randomUserID = android.support.v4.a.g.b((Context) PushNotificationManager.contextRef.get())
                .getString("RandomUserID", null);
        String userId = randomUserID;
        if (PushNotificationManager.isNullOrEmpty(userId))
            userId = PushNotificationManager.generateRandomUserId();
        // The same user id fills both of the first two arguments.
        final String pushId = PushNotificationManager.requestPushId(userId, userId, "anonymous", 0);
        if (!PushNotificationManager.isNullOrEmpty(pushId)) {
            // Only a non-empty push id whose send returns 0 counts as success.
            if (PushNotificationManager.sendPushId(userId, pushId) == 0) {
                result = 1;
            }
        }
        if (result == 1) {
            PushNotificationManager.setStatusCode(0, 0);
            this.owner.notifySuccess(0, 0);
        } else {
            status = PushNotificationManager.getStatusCode(0);
            // Status code 2020 is reported as -1. Any other status is reported as -2.
            if (status != 2020) {
                this.owner.notifyResult(0, -2, bundle);
            } else {
                this.owner.notifyResult(0, -1, bundle);
            }
        }
        return new Integer(0);
    }
}
