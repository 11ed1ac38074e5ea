package com.talvatra.standin;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.talvatra.einsteindesktop.fileDownloader.CDownloaderService;
import com.talvatra.lab_mate.DfuUpdate_LabMateUpdaterService;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Part of the host: does for the app what Android would and Robolectric does not by itself,
 * starting the app's bound services when the app binds them.
 */
public final class AndroidHost {
    private AndroidHost() {
    }

    @SuppressWarnings("unchecked")
    public static void bindServices(Application app) {
        for (Class<? extends Service> service : new Class[] {CDownloaderService.class, DfuUpdate_LabMateUpdaterService.class}) {
            Service instance = Robolectric.buildService(service).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                    instance.onBind(new Intent(app, service)));
        }
    }
}
