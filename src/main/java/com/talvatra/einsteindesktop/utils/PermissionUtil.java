/*
 * Decides which of four listener callbacks a runtime permission check produces: already granted,
 * show a rationale, ask for the first time, or permanently refused. checkPermission combines three
 * inputs: the platform grant check, the rationale flag from the Activity found behind the context,
 * and a per-permission first-ask flag kept by PreferenceUtil.
 */
package com.talvatra.einsteindesktop.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public final class PermissionUtil {

    /**
     * Each checkPermission call invokes exactly one of these methods. The ones that take a
     * permission receive the same string that was checked.
     */
    public interface PermissionAskListener {
        /*
         * Callback to ask permission
         * */
        void onPermissionAsk(String permission);

        /*
         * Callback on permission denied
         * */
        void onPermissionPreviouslyDenied(String permission);

        /*
         * Callback on permission "Never show again" checked and denied
         * */
        void onPermissionDisabled(String permission);

        /*
         * Callback on permission granted
         * */
        void onPermissionGranted();
    }

    /*
     * Check if version is marshmallow and above.
     * Used in deciding to ask runtime permission
     * */
    public static boolean shouldAskPermission() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * True only on API 23 or later when the permission is not yet granted. On older releases the
     * result is false, so checkPermission reports the permission as granted.
     */
    private static boolean shouldAskPermission(Context context, String permission) {
        if (shouldAskPermission()) {
            int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unwraps ContextWrapper layers recursively until an Activity is reached. Returns null for
     * null input or for a context that is not a ContextWrapper.
     */
    private static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;
    }

    public static void checkPermission(Context context, String permission, PermissionAskListener listener) {
        if (shouldAskPermission(context, permission)) {
            // The context must be an Activity, or wrap one, here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(context), permission)) {
                listener.onPermissionPreviouslyDenied(permission);
            } else {
                // The rationale flag is false both before the first request and after a denial
                // with never-ask-again, so the stored first-ask flag tells those two cases apart.
                if (PreferenceUtil.isFirstTimeAskingPermission(context, permission)) {

                    // The flag is cleared before the callback, so a later call that again sees no
                    // rationale reports the permission as disabled.
                    PreferenceUtil.firstTimeAskingPermission(context, permission, false);
                    listener.onPermissionAsk(permission);
                } else {
                    listener.onPermissionDisabled(permission);
                }
            }
        } else {
            listener.onPermissionGranted();
        }
    }
}
