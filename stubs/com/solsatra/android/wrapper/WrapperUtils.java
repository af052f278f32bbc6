/*
 * Stand-in for the wrapper's WrapperUtils (outside code): the application context, set by the launcher activity.
 */
package com.solsatra.android.wrapper;

import android.content.Context;

public final class WrapperUtils {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        WrapperUtils.context = context;
    }
}
