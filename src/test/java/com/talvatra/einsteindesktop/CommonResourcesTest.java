/*
 * Tests LoginActivity's background download of the common icon files. Each test prepares the app
 * with AppTestRunner.startWithServer, builds a LoginActivity, joins the thread named
 * Thread_getCommonResources, and then checks the local copies, the DB's per-file records and the
 * list of objects the server handed out. The static flag LoginActivity.sAmazonDownloadFinished
 * outlives a single start, so it is cleared before every start. tearDown stops the server unless a
 * test already did, and calls endApp so the next test finds none of this one's singletons.
 */
package com.talvatra.einsteindesktop;

import static com.talvatra.einsteindesktop.AppTestRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.utils.Utils;
import com.talvatra.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** LoginActivity's download of the common resources from the stand-in S3. */
@RunWith(AppTestRunner.class)
public class CommonResourcesTest {
    /**
     * The five files expected in the bucket folder; their count is also the number of objects the
     * first start should fetch.
     */
    private static final List<String> ICONS = Arrays.asList("checkbox_off.png", "checkbox_ok.png", "checkbox_on.png", "radio_off.png", "radio_on.png");
    /**
     * The folder the server serves objects from, under the standin.data system property; sizes and
     * modification times are compared against these files.
     */
    private static final File BUCKET_FOLDER = new File(System.getProperty("standin.data"), "s3/YOUR_S3_BUCKET/common/production/android/mdpi");
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestRunner.startWithServer(app);
        // Cleared before every test, because a static flag left true by an earlier test would
        // otherwise pass the assertions here.
        LoginActivity.sAmazonDownloadFinished = false; // as in a new process
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        AppTestRunner.endApp();
    }

    /** Starts the app as the launcher would and waits for its common-resources thread to end. */
    private static void startAndWaitForTheDownload() throws Exception {
        // Cleared again, so the second start within one test reports only its own outcome.
        LoginActivity.sAmazonDownloadFinished = false;
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The thread is found by name; if it has already ended it is not listed, and the loop
        // simply finds nothing to join. Each join waits at most 20 s.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("Thread_getCommonResources")) thread.join(20000);
    }

    @Test
    public void theCommonFilesComeOnceAndAgainOnlyWhenChanged() throws Exception {
        startAndWaitForTheDownload();
        assertTrue(LoginActivity.sAmazonDownloadFinished);
        File common = new File(Utils.getCommonResourcePath(app));
        for (String icon : ICONS) {
            // Equal lengths show each file arrived whole, and the DB then reports no download
            // needed for the bucket file's timestamp.
            assertEquals(new File(BUCKET_FOLDER, icon).length(), new File(common, icon).length());
            assertFalse(DB_handler.getInstance().isCommonResourceNeedDownload(app, icon, new File(BUCKET_FOLDER, icon).lastModified()));
        }
        // Five objects served means each icon was fetched exactly once.
        assertEquals(ICONS.size(), server.servedObjects().size());

        File changed = new File(BUCKET_FOLDER, "radio_on.png");
        long lastModified = changed.lastModified();
        try {
            // Moving one file's time forward by 60000 ms makes only that file newer than its DB
            // record, so the second start should fetch just it: 5 earlier objects plus 1 gives 6,
            // the last being radio_on.png's key.
            assertTrue(changed.setLastModified(lastModified + 60000));
            startAndWaitForTheDownload();
            assertTrue(LoginActivity.sAmazonDownloadFinished);
            List<String> served = server.servedObjects();
            assertEquals(ICONS.size() + 1, served.size());
            assertEquals("common/production/android/mdpi/radio_on.png", served.get(ICONS.size()));
        } finally {
            // Restored in finally, so the data folder's times are back in place even when an
            // assertion fails.
            changed.setLastModified(lastModified);
        }
    }

    @Test
    public void withTheEndpointsDownTheDownloadEndsAndTheAppGoesOn() throws Exception {
        // Nulling the field keeps tearDown from stopping the server a second time.
        server.stop();
        server = null;
        startAndWaitForTheDownload();
        // With no endpoint the thread still ends, but the flag stays false and no icon is written.
        assertFalse(LoginActivity.sAmazonDownloadFinished);
        assertFalse(new File(Utils.getCommonResourcePath(app), ICONS.get(0)).exists());
    }
}
