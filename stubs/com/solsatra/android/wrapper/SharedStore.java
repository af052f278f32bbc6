/*
 * Stand-in for the wrapper's SharedStore (outside code): a persistent key/value store on SharedPreferences.
 */
package com.solsatra.android.wrapper;

import android.content.Context;

public final class SharedStore {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context c) {
        context = c;
    }

    public static String getString(String key) {
        return context.getSharedPreferences("SharedStore", Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(String key, String value) {
        context.getSharedPreferences("SharedStore", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
