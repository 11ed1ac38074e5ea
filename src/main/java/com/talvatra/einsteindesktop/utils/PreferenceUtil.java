/*
 * Stores a first-ask flag for each permission in a private shared-preferences file, keyed by the
 * permission string.
 */
package com.talvatra.einsteindesktop.utils;

import android.content.Context;

public class PreferenceUtil {
    public static boolean isFirstTimeAskingPermission(Context context, String permission){
        // Defaults to true for a permission that has never been stored.
        return context.getSharedPreferences("milab", Context.MODE_PRIVATE).getBoolean(permission, true);
    }

    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime){
        context.getSharedPreferences("milab", Context.MODE_PRIVATE).edit().putBoolean(permission, isFirstTime).apply();
    }
}
