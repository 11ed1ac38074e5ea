package com.talvatra.einsteindesktop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.fileDownloader.CServiceDownloadHandler;
import com.talvatra.einsteindesktop.utils.Prefs;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.standin.AndroidHost;
import com.talvatra.standin.StandInServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves org.apache.http to the class path, so the app's HTTP client is
 * the full httpclient 4.5 and not android-all's stripped copy.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** What the view draws, in a picture of its size (real pixels under native graphics). */
    public static Bitmap picture(View view) {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    /** The app as a user starts it after its first activation, with the stand-in server up. */
    public static StandInServer startWithServer(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CAMERA, "com.talvatra.einsteindesktop.permission.MAPS_RECEIVE", "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS");
        Prefs.setFirstActivation(app, false);
        org.robolectric.util.ReflectionHelpers.setStaticField(BaseActivity.class, "sFirstTimeConnection", true); // as in a new process
        AndroidHost.playsAnyMedia();
        return StandInServer.start();
    }

    /** Releases what the app's singletons hold, so the next test starts as a new process. */
    public static void endApp() throws InterruptedException {
        // The login screen's common-resources thread writes to the DB when it ends; a later test would find its handler.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("Thread_getCommonResources")) t.join(20000);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.talvatra.einsteindesktop.meters.MetersActivity.class, "latestLoggerStatus", null);
        CServiceDownloadHandler.release();
        LabmatesHandler.release();
        DB_handler.release();
    }
}
