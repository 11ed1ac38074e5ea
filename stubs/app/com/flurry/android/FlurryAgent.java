package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK (com.flurry.android), which no registry serves here:
 * a plain stand-in that records and sends nothing.
 */
public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
