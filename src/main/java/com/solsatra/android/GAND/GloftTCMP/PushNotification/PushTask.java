package com.solsatra.android.GAND.GloftTCMP.PushNotification;

import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Base of the push jobs: runs doInBackground(Bundle) off the main thread with the bundle given to execute.
 */
abstract class PushTask extends AsyncTask<Bundle, Void, Integer> {
    @Override
    protected final Integer doInBackground(Bundle... bundles) {
        return doInBackground(bundles[0]);
    }

    protected abstract Integer doInBackground(Bundle bundle);
}
