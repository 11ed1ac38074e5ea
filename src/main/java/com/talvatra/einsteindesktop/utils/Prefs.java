/*
 * Reads and writes the app's settings in the private "einsteinWorld" shared preferences. Every
 * getter and setter first resolves that store from the context it is given. With a null context,
 * getters return the default passed in and setters do nothing. Writes go through apply, so they
 * return at once without a result. First activation is kept under a private key and counts as true
 * until it has been stored otherwise.
 */
package com.talvatra.einsteindesktop.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in the "einsteinWorld" shared preferences. A null context reads the
 * default and writes nothing.
 */
public class Prefs {
    /**
     * Public keys for callers of the typed getters and setters; the first-activation key is only
     * reached through its own two methods.
     */
    public static final String KEY_ALLOW_EMPTY_USER_LOGIN        = "allowEmptyUserLogin";
    public static final String KEY_ALLOW_MOCK_REPORTS            = "allowMockReports";
    public static final String KEY_CURRENT_SERVER_INDEX          = "currentServerIndex";
    public static final String KEY_DEVICE_UNIQUE_ID              = "deviceUniqueId";
    public static final String KEY_INCOGNITO_ACTIVITY_DOWNLOADED = "incognitoActivityDownloaded";
    public static final String KEY_LAST_LAUNCH_APP_VERSION       = "lastLaunchAppVersion";
    public static final String KEY_LAST_USER                     = "lastUser";
    public static final String KEY_PASSWORD                      = "password";
    public static final String KEY_REMEMBER_USER                 = "rememberUser";
    public static final String KEY_SHOW_NETWORK_LOGS             = "showNetworkLogs";
    private static final String KEY_FIRST_ACTIVATION             = "firstActivation";

    private static SharedPreferences prefs(Context context) {
        // A null result is what makes the getters fall back to the default and the setters skip
        // the write.
        return context == null ? null : context.getSharedPreferences("einsteinWorld", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences p = prefs(context);
        return p == null ? defValue : p.getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences p = prefs(context);
        if (p != null) p.edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        SharedPreferences p = prefs(context);
        return p == null ? defValue : p.getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        SharedPreferences p = prefs(context);
        if (p != null) p.edit().putString(key, value).apply();
    }

    /**
     * A value stored under the same key with another type makes SharedPreferences throw
     * ClassCastException rather than return the default.
     */
    public static int getInteger(Context context, String key, int defValue) {
        SharedPreferences p = prefs(context);
        return p == null ? defValue : p.getInt(key, defValue);
    }

    public static void setInteger(Context context, String key, int value) {
        SharedPreferences p = prefs(context);
        if (p != null) p.edit().putInt(key, value).apply();
    }

    public static boolean isFirstActivation(Context context) {
        // True until setFirstActivation has stored false, including on a null context.
        return getBoolean(context, KEY_FIRST_ACTIVATION, true);
    }

    public static void setFirstActivation(Context context, boolean firstActivation) {
        setBoolean(context, KEY_FIRST_ACTIVATION, firstActivation);
    }
}
