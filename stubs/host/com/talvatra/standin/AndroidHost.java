package com.talvatra.standin;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.talvatra.einsteindesktop.fileDownloader.CDownloaderService;
import com.talvatra.lab_mate.DfuUpdate_LabMateUpdaterService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Part of the host: does for the app what Android would and Robolectric does not by itself,
 * starting the app's bound services when the app binds them and keeping them running, and playing
 * media files (Robolectric's media player plays only what it is told about).
 */
public final class AndroidHost {
    /** The running services; Android keeps them alive while they are bound. */
    private static final List<Service> sServices = new ArrayList<Service>();

    private AndroidHost() {
    }

    @SuppressWarnings("unchecked")
    public static void bindServices(Application app) {
        for (Class<? extends Service> service : new Class[] {CDownloaderService.class, DfuUpdate_LabMateUpdaterService.class}) {
            Service instance = Robolectric.buildService(service).create().get();
            sServices.add(instance);
            Intent intent = new Intent(app, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), instance.onBind(intent));
        }
    }

    /** Every media file plays, for 10 s, and is prepared at once. */
    public static void playsAnyMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }
}
