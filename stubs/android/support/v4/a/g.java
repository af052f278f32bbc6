/*
 * Stand-in for the maker's obfuscated helper android.support.v4.a.g (outside code, not the support library).
 */
package android.support.v4.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class g {
    /** The app's shared preferences, where the push module keeps its random user id. */
    public static SharedPreferences b(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
