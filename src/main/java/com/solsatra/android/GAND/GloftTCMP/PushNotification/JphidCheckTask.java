/*
 * Checks the bundle's "jphid" through PushNotificationManager.validateJphid, writes that id and
 * the numeric result back into the same bundle as strings, and reports to the owner under code 3.
 */
package com.solsatra.android.GAND.GloftTCMP.PushNotification;

import android.os.Bundle;

/**
 * Validates the jphid from the bundle and reports the result to the owner.
 */
final class JphidCheckTask extends PushTask {
    private PushNotificationManager owner;

    JphidCheckTask(PushNotificationManager manager) {
        this.owner = manager;
    }

    @Override
    protected final Integer doInBackground(Bundle bundle) {
        String jphid = bundle.getString("jphid");
        int jpPhoneIdResult = PushNotificationManager.validateJphid(jphid);
        bundle.putString("pn_push_id", jphid);
        bundle.putString("pn_result", "" + jpPhoneIdResult);
        // A validation result of exactly 1 is reported as 0, any other value as -1. The task
        // returns 0 either way.
        if (jpPhoneIdResult == 1) {
            this.owner.notifyResult(3, 0, bundle);
        } else {
            this.owner.notifyResult(3, -1, bundle);
        }
        return new Integer(0);
    }
}
