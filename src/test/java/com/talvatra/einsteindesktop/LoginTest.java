/*
 * Drives sign-in on LoginActivity through its widgets against the server prepared by
 * startWithServer. signIn builds the screen, idles the main looper, fills both fields and clicks
 * sign in; the tests then use AppTestRunner.await to wait for a started activity or a toast, since
 * the outcome arrives later. The tests cover online and offline sign-in, remembered credentials,
 * the settings user, the outward links, runtime permission requests and leaving while offline.
 * DB_handler is a singleton shared with the app; tearDown stops the server if it still runs and
 * calls endApp, which releases it, so no test sees another's handler.
 */
package com.talvatra.einsteindesktop;

import static com.talvatra.einsteindesktop.AppTestRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.talvatra.einsteindesktop.database.DB_StampUserDownloads;
import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.homeScreens.ActivitiesScreenActivity;
import com.talvatra.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Signing in against the stand-in API server. */
@RunWith(AppTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Grants the app's permissions, marks the first activation as done and starts the server
        // before each test.
        server = AppTestRunner.startWithServer(app);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        AppTestRunner.endApp();
    }

    /** Types the user and password on a new login screen and taps sign in. */
    public static LoginActivity signIn(String user, String password) throws Exception {
        // setup() takes the activity through creation to a resumed, visible screen. The idle that
        // follows lets posted main-thread work run before the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.txtUsername)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        // The click only starts the sign-in; callers wait for its result instead of assuming it is
        // done on return.
        login.findViewById(R.id.signIn).performClick();
        return login;
    }

    @Test
    public void aGoodUserGetsTheirActivitiesAndTheirFilesDownload() throws Exception {
        final LoginActivity login = signIn("pupil", "secret");
        // peek leaves the intent queued, so the next line can take it off.
        await("the activities screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivitiesScreenActivity.class.getName(), home.getComponent().getClassName());
        ArrayList<DB_handler.EW_Activity> activities = home.getParcelableArrayListExtra("homeData");
        // The server's data for this user yields three activities in the homeData extra.
        assertEquals(3, activities.size());

        DB_handler db = DB_handler.getInstance();
        // getUserId gives a positive id only for a stored user, which shows the sign-in saved the
        // user locally.
        int user = db.getUserId("pupil", "secret");
        assertTrue(user > 0);
        assertEquals(2, db.getUserTopics(app, user).size());
        final DB_handler.EW_Activity warming = activities.get(0);
        // The files download after the activities screen is started, so the test waits for them
        // separately. It then compares the archive's size with the file in the data folder.
        await("the activity's files", () -> db.isAllActivityFilesExistOnFileSystem(app, warming.getId()));
        assertEquals(new File(System.getProperty("standin.data"), "files/activity42_resources.zip").length(),
                new File(warming.getActivityResourceArchivePath()).length());

        // A fresh login screen is expected to fill in the stored credentials and sign in without a
        // click.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get(); // the user is remembered
        assertEquals("pupil", ((EditText) next.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals("secret", ((EditText) next.findViewById(R.id.txtPassword)).getText().toString());
        await("the remembered user's sign-in", () -> shadowOf(next).peekNextStartedActivity() != null);
        assertEquals(ActivitiesScreenActivity.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());

        // Two clicks leave the box unticked as before. The test expects the untick to clear the
        // stored password, so the third screen shows an empty password and starts nothing.
        next.findViewById(R.id.rememberPassword).performClick(); // ticked
        next.findViewById(R.id.rememberPassword).performClick(); // unticked: the password is forgotten
        LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("", ((EditText) third.findViewById(R.id.txtPassword)).getText().toString());
        assertNull(shadowOf(third).peekNextStartedActivity());

        // two users signed in one after the other share a topic icon: each gets its time once its own files are done
        DB_StampUserDownloads stamps = DB_StampUserDownloads.getInstance();
        // Both users are inserted directly, without a sign-in; the casts keep the ids as ints.
        int first = (int) db.InsertUserApprovedByServer("pupil2", "secret");
        int other = (int) db.InsertUserApprovedByServer("pupil3", "secret");
        stamps.addUserLastUpdateTime(first, 111L);
        stamps.addUserLastUpdateTime(other, 222L);
        // Both users queue the same URL, and allFilesAdded marks each list complete. The test
        // expects the single removeDownloadObject for that URL to finish both lists, with each
        // user keeping its own time: 111 for the first and 222 for the other, not swapped.
        stamps.addDownloadObject(first, "https://files.example/topic.png");
        stamps.addDownloadObject(other, "https://files.example/topic.png");
        stamps.allFilesAdded(first);
        stamps.allFilesAdded(other);
        stamps.removeDownloadObject("https://files.example/topic.png");
        assertEquals(111L, db.getUserLastUpdateTime(first));
        assertEquals(222L, db.getUserLastUpdateTime(other));
    }

    @Test
    public void aWrongPasswordStaysOnLoginWithTheIncorrectDetailsMessage() throws Exception {
        final LoginActivity login = signIn("pupil", "wrong");
        // Waits for any toast, then checks that its text is the incorrect-details message.
        await("the message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.online_incorrect), ShadowToast.getTextOfLatestToast());
        // No activity was started, so the user stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        // Reset so that the next wait cannot be met by the earlier toast.
        ShadowToast.reset();
        // Empty fields get the same message and also start nothing.
        final LoginActivity empty = signIn("", "");
        await("the message for empty fields", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.online_incorrect), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void withTheServerDownAUserWhoSignedInBeforeGetsInToTheirActivities() throws Exception {
        final LoginActivity first = signIn("pupil", "secret");
        await("the first sign-in", () -> shadowOf(first).peekNextStartedActivity() != null);
        shadowOf(first).getNextStartedActivity();
        // With the server gone, only what the first sign-in stored locally can let the user in.
        server.stop();
        server = null;
        DB_handler.release(); // a new start of the app: nothing of the last sign-in is in memory

        final LoginActivity offline = signIn("pupil", "secret");
        await("the offline sign-in", () -> shadowOf(offline).peekNextStartedActivity() != null);
        ArrayList<DB_handler.EW_Activity> activities = shadowOf(offline).getNextStartedActivity().getParcelableArrayListExtra("homeData");
        assertNotNull(activities);
        // Offline sign-in still hands the same three activities to the home screen.
        assertEquals(3, activities.size());
    }

    @Test
    public void theForgottenPasswordSignUpAndLearnMoreLinksOpenTheSitesOfTheServerInUse() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotPasswordBtn).performClick();
        // Each click starts an intent whose data URI is checked by host; for the forgot-password
        // link the path ending is checked too.
        android.net.Uri forgot = shadowOf(login).getNextStartedActivity().getData();
        assertEquals("activitystore.labvendor.example", forgot.getHost());
        assertTrue(forgot.getPath().endsWith("/retrievepasswordapp/android"));
        login.findViewById(R.id.signUpBtn).performClick();
        assertEquals("account.labvendor.example", shadowOf(login).getNextStartedActivity().getData().getHost());
        login.findViewById(R.id.learnMore).performClick();
        assertEquals("activitystore.labvendor.example", shadowOf(login).getNextStartedActivity().getData().getHost());
    }

    @Test
    public void theSettingsUserOpensTheSettingsWhereTheServerIsChosen() throws Exception {
        // The settings credentials start the settings screen without the server: the intent is
        // taken straight after signIn, with no await.
        LoginActivity login = signIn("_set", "1234");
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertEquals(AdminSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen is built from the very intent the login screen started.
        AdminSettingsActivity admin = Robolectric.buildActivity(AdminSettingsActivity.class, settings).setup().get();
        ((android.widget.Spinner) admin.findViewById(R.id.spinner_server_type)).setSelection(2); // QA
        // The idle lets the spinner's selection handling run, which sets Global.CURRENT_SERVER.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://api.qa-server.example/api/v1/", com.talvatra.einsteindesktop.utils.Global.CURRENT_SERVER);
        for (int box : new int[] {R.id.cb_allow_empty_user, R.id.cb_activate_mock_activity_reports, R.id.cb_show_network_logs})
            admin.findViewById(box).performClick();

        AdminSettingsActivity again = Robolectric.buildActivity(AdminSettingsActivity.class).setup().get(); // each control keeps its value
        // The second screen reads back position 2, and all three boxes come back ticked.
        assertEquals(2, ((android.widget.Spinner) again.findViewById(R.id.spinner_server_type)).getSelectedItemPosition());
        for (int box : new int[] {R.id.cb_allow_empty_user, R.id.cb_activate_mock_activity_reports, R.id.cb_show_network_logs})
            assertTrue(((android.widget.CheckBox) again.findViewById(box)).isChecked());
    }

    @Test
    public void aRefusedPermissionIsExplainedAndTheAppCloses() {
        // Only CAMERA is denied; startWithServer granted the rest, so the request is expected to
        // name CAMERA first.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Robolectric does not answer a permission request by itself, so the test calls the
        // callback with a denial. The resulting dialog must name the permission, and its positive
        // button must finish the screen.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(Manifest.permission.CAMERA));
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void thePermissionsAreAskedInTurnAndGrantingEachGoesOn() {
        // Two permissions are denied, and the app is expected to ask for them one at a time.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<String> asked = new ArrayList<String>();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request;
        // Each turn grants the requested permission, answers the callback and idles. The loop
        // stops when no request is left or the same one is asked again, so asked records the
        // order, RECORD_AUDIO then CAMERA, with no repeats.
        while ((request = shadowOf(login).getLastRequestedPermission()) != null && !asked.contains(request.requestedPermissions[0])) {
            asked.add(request.requestedPermissions[0]);
            shadowOf(app).grantPermissions(request.requestedPermissions[0]);
            login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(java.util.Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), asked);
        // Granting each leaves no explanation dialog and keeps the screen open.
        assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(login.isFinishing());
    }

    @Test
    public void offlineTheLoginScreenSaysSoAndBackAsksBeforeLeaving() {
        // A null active network makes the device look offline before the screen is built, so the
        // offline toast shows during setup.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(app.getString(R.string.offline_first_time_upload), ShadowToast.getTextOfLatestToast());

        // Back shows the exit question; its negative button must leave the screen open.
        login.onBackPressed();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_exit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
    }
}
