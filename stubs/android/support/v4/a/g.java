/*
 * Stand-in for the maker's obfuscated helper android.support.v4.a.g (outside code, not the support library): the
 * app's shared preferences, the social-network (Facebook-like) sign-in, device parameters and the game's store link.
 * Sign-in to a social network is not rebuilt: no user is signed in.
 */
package android.support.v4.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.solsatra.android2d.socialnetwork.GraphUser;

public final class g {
    /** The app's shared preferences, where the push module keeps its random user id. */
    public static SharedPreferences b(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The user signed in to the social network: null, as none is. */
    public static GraphUser k() {
        return null;
    }

    /** The signed-in user's social-network access token: null, as none is signed in. */
    public static String getPassword() {
        return null;
    }

    /** The device's parameters for the analytics session, as key=value pairs. */
    public static String i() {
        return "manufacturer=" + Build.MANUFACTURER + "&model=" + Build.MODEL + "&os=android&os_version="
                + Build.VERSION.RELEASE + "&sdk=" + Build.VERSION.SDK_INT;
    }

    /** The link that the blocking menu opens: the game's page in the app store. */
    public static String j() {
        return "market://details?id=com.solsatra.android.GAND.GloftTCMP.S800x480";
    }
}
