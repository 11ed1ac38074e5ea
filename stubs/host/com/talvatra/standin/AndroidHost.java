package com.talvatra.standin;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Part of the host: does for the app what Android would and Robolectric does not by itself,
 * creating each of the app's services when the app first binds it (through ShadowHostContext) and
 * keeping it running, and playing media files (Robolectric's media player plays only what it is
 * told about).
 */
public final class AndroidHost {
    /** The running services of the current app, by class; Android keeps them alive while they are bound. */
    private static final Map<String, Service> sServices = new HashMap<String, Service>();
    private static Application sApp;

    private AndroidHost() {
    }

    /** The app binds a service: the first bind creates it, and later binds reach the same one. */
    static void createOnBind(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != sApp) { // each test is a new process
            sServices.clear();
            sApp = app;
        }
        ComponentName name = intent.getComponent();
        if (sServices.containsKey(name.getClassName()))
            return;
        try {
            Service instance = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create().get();
            sServices.put(name.getClassName(), instance);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, instance.onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no such service: " + name, e);
        }
    }

    /** Every media file plays, for 10 s, and is prepared at once. */
    public static void playsAnyMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }
}
