/*
 * Stand-in for the wrapper's game configuration (outside code): the game's JAD-style properties, read from the
 * application's <meta-data> entries in AndroidManifest.xml.
 */
package com.solsatra.android.wrapper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class Config {
    /** The property's value, or null when the manifest has none. */
    public String getValue(String key) {
        Context context = WrapperUtils.getContext();
        try {
            Bundle data = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return data == null ? null : data.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
