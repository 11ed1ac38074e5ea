/*
 * Runs the app's start-up and sign-in screen. On creation it initialises the download service,
 * database and sensor store, wipes old app data when needed, starts a background thread that syncs
 * shared resources from S3, and walks through runtime permission checks one message at a time on a
 * Handler. Each resume either shows the walkthrough on a first activation or builds the login
 * form, which may sign in a remembered user at once. Sign-in runs the server call and parsing in a
 * BackgroundFetcher, then moves to the activities screen or shows an error. Static flags such as
 * connectionMade and sFromFirstActivation carry state between this screen and the rest of the app.
 */
package com.talvatra.einsteindesktop;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.talvatra.einsteindesktop.comm.BackgroundFetcher;
import com.talvatra.einsteindesktop.comm.CodeAndDataResponse;
import com.talvatra.einsteindesktop.comm.HttpUtil;
import com.talvatra.einsteindesktop.comm.JsonResponseParser;
import com.talvatra.einsteindesktop.comm.ServerAPI;
import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.fileDownloader.CServiceDownloadHandler;
import com.talvatra.einsteindesktop.homeScreens.ActivitiesScreenActivity;
import com.talvatra.einsteindesktop.homeScreens.WalkthroughActivity;
import com.talvatra.einsteindesktop.utils.DialogUtils;
import com.talvatra.einsteindesktop.utils.Global;
import com.talvatra.einsteindesktop.utils.PermissionUtil;
import com.talvatra.einsteindesktop.utils.Prefs;
import com.talvatra.einsteindesktop.utils.SensorDataManager;
import com.talvatra.einsteindesktop.utils.StringUtils;
import com.talvatra.einsteindesktop.utils.Utils;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.LabmatesHandler;
import com.albeBex.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Activity that holds the permission state machine, the login form and the sign-in flow; many
 * flags are static, so they outlive one instance of this screen.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Used both as a preference key that marks the walkthrough as seen and as an Intent extra sent
     * to WalkthroughActivity from the try-it button.
     */
    public static final String goToAnimation = "goToAnimation";
    /**
     * Static and shared with the rest of the app; while true, the auth and offline failure toasts
     * are suppressed and moveToTopicScreen does nothing.
     */
    public static boolean isIncognitoUser = true;
    private static final String TAG = "LoadActivity";

    //******* NETWORK STATUS **********
    private BroadcastReceiver mNetworkConnectivityReceiver;
    /**
     * Limits the offline toast to the first time no connection is seen by this activity instance.
     */
    private boolean firstTimeErrorMessage = true;

    private boolean loginFinished = false;
    private boolean giveUpOnLogger = false;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; it
     * lives apart from the two Handler message codes below, so sharing the value 1 with
     * START_PERMISSION_SECTION does not clash.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    /**
     * Handler message that resets the permission sequence to its start state.
     */
    private static final int START_PERMISSION_SECTION = 1;
    /**
     * Handler message that advances the permission sequence one state with nextState() before
     * checking again.
     */
    private static final int PERMISSION_STATE_CONTINUE = 2;
    /**
     * Current step of the permission sequence; set only from handleMessage, before
     * handleAppPermissions reads it.
     */
    private enPermissionSequence mPermissionRequestState;

    /**
     * Shared dialog for any missing permission; only its message changes per permission, and its
     * single OK button finishes the activity.
     */
    private AlertDialog mAlertDialog_permission;

    /**
     * Static so the permission callbacks can post to it; replaced with a new handler on each
     * onCreate.
     */
    public static msgHandler mHandler;

    /**
     * Handler that forwards messages to the activity through a weak reference, so queued messages
     * do not keep a destroyed activity in memory.
     */
    public static class msgHandler extends Handler {
        private final WeakReference<LoginActivity> parent;

        msgHandler(LoginActivity parent) {
            this.parent = new WeakReference<LoginActivity>(parent);
        }

        @Override
        public void handleMessage(Message message) {
            // Once the activity has been collected, get() returns null and the message is dropped.
            LoginActivity activity = parent.get();
            if (activity != null)
                activity.handleMessage(message);
        }
    }

    /**
     * Drives the permission sequence: START begins again at eStartSequence, CONTINUE advances to
     * the next state; both then run the check for the new state.
     */
    void handleMessage(Message message) {
        switch (message.what){
            case START_PERMISSION_SECTION:
                mPermissionRequestState = enPermissionSequence.eStartSequence;
                handleAppPermissions();
                break;
            case PERMISSION_STATE_CONTINUE:
                // nextState() is called on the current value, so CONTINUE must only come after
                // START has set a state, or this dereferences null.
                mPermissionRequestState = mPermissionRequestState.nextState();
                handleAppPermissions();
                break;
        }
    }

    /**
     * Runs the check for the current permission state. A grant posts PERMISSION_STATE_CONTINUE
     * rather than recursing, so the next check starts after the current callback returns; a
     * request goes to onRequestPermissionsResult; a previous denial or a disabled permission shows
     * the blocking dialog and stops the sequence.
     */
    private void handleAppPermissions(){
        switch(mPermissionRequestState){
            // The start state falls through to the wake-lock check, so a new sequence always
            // begins there.
            case eStartSequence:
            case eWakeLock:
                PermissionUtil.checkPermission(this,
                        Manifest.permission.WAKE_LOCK,
                        new PermissionUtil.PermissionAskListener() {
                            @Override
                            public void onPermissionAsk(String permission) {
                                // The user's answer comes back through onRequestPermissionsResult
                                // with PERMISSIONS_REQUEST, which then either continues the
                                // sequence or shows the dialog.
                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                            }
                            @Override
                            public void onPermissionPreviouslyDenied(String permission) {
                                // Formats the missing permission's name into the message; once
                                // shown, the dialog's OK closes this screen.
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionDisabled(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionGranted() {
                                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                            }
                        });
                break;
            // A custom permission string is checked the same way as the platform ones.
            case eMapsReceive:
                PermissionUtil.checkPermission(this,
                        "com.talvatra.einsteindesktop.permission.MAPS_RECEIVE",
                        new PermissionUtil.PermissionAskListener() {
                            @Override
                            public void onPermissionAsk(String permission) {
                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                            }
                            @Override
                            public void onPermissionPreviouslyDenied(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionDisabled(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionGranted() {
                                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                            }
                        });
                break;
            case eBluetooth:
                PermissionUtil.checkPermission(this,
                        Manifest.permission.BLUETOOTH,
                        new PermissionUtil.PermissionAskListener() {
                            @Override
                            public void onPermissionAsk(String permission) {
                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                            }
                            @Override
                            public void onPermissionPreviouslyDenied(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionDisabled(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionGranted() {
                                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                            }
                        });
                break;
            case eBluetoothAdmin:
                PermissionUtil.checkPermission(this,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        new PermissionUtil.PermissionAskListener() {
                            @Override
                            public void onPermissionAsk(String permission) {
                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                            }
                            @Override
                            public void onPermissionPreviouslyDenied(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionDisabled(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionGranted() {
                                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                            }
                        });
                break;
            case eFineLocation:
                PermissionUtil.checkPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        new PermissionUtil.PermissionAskListener() {
                            @Override
                            public void onPermissionAsk(String permission) {
                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                            }
                            @Override
                            public void onPermissionPreviouslyDenied(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionDisabled(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionGranted() {
                                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                            }
                        });
                break;
            case eCoarseLocation:
                PermissionUtil.checkPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        new PermissionUtil.PermissionAskListener() {
                            @Override
                            public void onPermissionAsk(String permission) {
                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                            }
                            @Override
                            public void onPermissionPreviouslyDenied(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionDisabled(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionGranted() {
                                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                            }
                        });
                break;
            // Checked by its literal name, as with the other custom string above.
            case eLocationExtraCommands:
                PermissionUtil.checkPermission(this,
                        "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS",
                        new PermissionUtil.PermissionAskListener() {
                            @Override
                            public void onPermissionAsk(String permission) {
                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                            }
                            @Override
                            public void onPermissionPreviouslyDenied(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionDisabled(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionGranted() {
                                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                            }
                        });
                break;
            case eInternet:
                PermissionUtil.checkPermission(this,
                        Manifest.permission.INTERNET,
                        new PermissionUtil.PermissionAskListener() {
                            @Override
                            public void onPermissionAsk(String permission) {
                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                            }
                            @Override
                            public void onPermissionPreviouslyDenied(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionDisabled(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionGranted() {
                                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                            }
                        });
                break;
            case eWriteExtStorage:
                PermissionUtil.checkPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        new PermissionUtil.PermissionAskListener() {
                            @Override
                            public void onPermissionAsk(String permission) {
                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                            }
                            @Override
                            public void onPermissionPreviouslyDenied(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionDisabled(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionGranted() {
                                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                            }
                        });
                break;
            case eRecordAudio:
                PermissionUtil.checkPermission(this,
                        Manifest.permission.RECORD_AUDIO,
                        new PermissionUtil.PermissionAskListener() {
                            @Override
                            public void onPermissionAsk(String permission) {
                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                            }
                            @Override
                            public void onPermissionPreviouslyDenied(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionDisabled(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionGranted() {
                                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                            }
                        });
                break;
            case eAccessNetworkState:
                PermissionUtil.checkPermission(this,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        new PermissionUtil.PermissionAskListener() {
                            @Override
                            public void onPermissionAsk(String permission) {
                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                            }
                            @Override
                            public void onPermissionPreviouslyDenied(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionDisabled(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionGranted() {
                                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                            }
                        });
                break;
            case eCamera:
                PermissionUtil.checkPermission(this,
                        Manifest.permission.CAMERA,
                        new PermissionUtil.PermissionAskListener() {
                            @Override
                            public void onPermissionAsk(String permission) {
                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                            }
                            @Override
                            public void onPermissionPreviouslyDenied(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionDisabled(String permission) {
                                mAlertDialog_permission.setMessage(getResources().getString(R.string.dialog_permission_missing_message, permission));
                                mAlertDialog_permission.show();
                            }
                            @Override
                            public void onPermissionGranted() {
                                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                            }
                        });
                break;
            // This state checks nothing and moves straight on to the next one.
            case eAccelerometer:
                mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                break;
            // Any state with no case here posts nothing more, which ends the sequence.
            default:
                break;
        }
    }

    /**
     * Sets up the app's shared services before the screen is shown, decides whether this launch
     * counts as a first activation, and starts both the resource download thread and the
     * permission sequence.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base class uses this object for device connection callbacks; this subclass also
        // records a successful connection in connectionMade.
        mLabmateConnectionEvents = new LoginConnectionEvents();

        // init file download service
        CServiceDownloadHandler.getInstance().init(getApplicationContext(), true);

        // The chosen server must be in Global before any sign-in call goes out.
        Global.CURRENT_SERVER = AdminSettingsActivity.getCurrentServer(this);
        // The database must be initialised before clearAppDataIfNeeded, which may delete all
        // tables.
        DB_handler.getInstance().init(this.getApplicationContext());
        SensorDataManager.getInstance().init();

        clearAppDataIfNeeded(this);

        // sFromFirstActivation starts as true and stays true only when the first-activation flag
        // is still set and goToAnimation has not been stored yet.
        if (!Prefs.isFirstActivation(this) || Prefs.getBoolean(this, goToAnimation, false)) {
            sFromFirstActivation = false;
        }

        // Both preferences are written straight after the check, so every later launch skips the
        // walkthrough.
        Prefs.setFirstActivation(this, false);
        Prefs.setBoolean(this, goToAnimation, true);

        // Get common resources
        new Thread_getCommonResources(getApplicationContext()).start();
        // The handler must exist before the first message is posted below and before any
        // permission callback uses it.
        mHandler = new msgHandler(this);

        // Not cancelable, so the user cannot dismiss it without pressing OK, which finishes the
        // activity; the app cannot go on with a permission missing.
        mAlertDialog_permission = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_permission_missing_title)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_Ok_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).create();
        // Posted rather than called directly, so the sequence starts once onCreate has returned.
        mHandler.sendEmptyMessage(START_PERMISSION_SECTION);
    }

    /**
     * Receives the answer to a single-permission request; a grant advances the sequence, anything
     * else shows the blocking dialog for that permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                } else if(permissions != null && permissions.length>0) {
                    // When permissions is empty, as on a cancelled request, no dialog is shown and
                    // the sequence stalls at the current state.
                    mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permissions[0]));
                    mAlertDialog_permission.show();
                }
                break;
        }
    }

    /**
     * Compares the version name stored at the last launch with the current one and wipes app data
     * when it has changed and the current versionCode is below 20601.
     */
    private void clearAppDataIfNeeded(Context context) {
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package info cannot be read, the stored version is left as it was.
            return;
        }
        String versionName = pInfo.versionName;
        String lastVersionLaunchedApp = Prefs.getString(context, Prefs.KEY_LAST_LAUNCH_APP_VERSION, null);
        // On the first launch nothing is stored yet, so data is never cleared; the current version
        // is only recorded.
        if (lastVersionLaunchedApp != null) {
            if (!versionName.equals(lastVersionLaunchedApp)) {
                // Example: stored name 2.5, current name 2.6 with versionCode 20500 clears the
                // data; the same change with versionCode 20601 or higher keeps it.
                if(pInfo.versionCode < 20601) {
                    clearAppData();
                }
            }
        }
        // Written on every launch, so data is cleared at most once per version change.
        Prefs.setString(context, Prefs.KEY_LAST_LAUNCH_APP_VERSION, versionName);
    }

    /**
     * Deletes the activity-maker folder tree on disk and every database table, so later downloads
     * start from scratch.
     */
    private void clearAppData() {
        File file = new File(Utils.getActivityMakerFullPath(this));
        FileUtils.DeleteRecursive(file);

        DB_handler.getInstance().deleteAllTables();
    }

    /**
     * Unregisters the receiver registered in onResume, so one registration is always paired with
     * one removal.
     */
    @Override
    protected void onPause() {
        if (mNetworkConnectivityReceiver != null) {
            unregisterReceiver(mNetworkConnectivityReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // A new receiver is created on each resume and is paired with the unregister in onPause.
        mNetworkConnectivityReceiver = new ConnectivityChangeReceiver();
        registerReceiver(mNetworkConnectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Checks the connection at once, since the receiver only reports later changes.
        updateNetworkStateTextView(Utils.HasInternetConnection(this));

        super.onResume();
        // Runs on every resume, so the layout is rebuilt each time and a remembered user may be
        // signed in again.
        inflateLoginForm(sFromFirstActivation);
    }

    /**
     * Shows the wrong-credentials toast, but only for a named user, never for the incognito try-it
     * sign-in.
     */
    private void showAuthFailedErrorUserInput(){
    	if(!isIncognitoUser) {
    		String str = getResources().getString(R.string.online_incorrect);
    		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    	}
    }

    /**
     * Shows the offline-failure toast when login cannot be finished offline, again only for a
     * named user.
     */
    private void showOfflineRegFailedErrorUserInput() {
    	if(!isIncognitoUser) {
    		String str = getResources().getString(R.string.offline_incorrect);
    		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    	}
    }

    private EditText txtUserName;
    private EditText txtPassword;
    private Button btnEnter;
    private CheckBox rememberPassword ;
    private TextView txtViewAuthFailedMessage;

    /**
     * Fixed credentials sent to the server for the try-it incognito sign-in.
     */
    private static final String incogintoAdminUsrName = "incognito";
    private static final String incogintoAdminPassword = "incognito";
    /**
     * Typed in the login form, this pair opens the admin settings screen and skips the server
     * call.
     */
    private static final String settingsAdminUsrName = "_set";
    private static final String settingsAdminPassword = "1234";

    /**
     * On a first activation shows the walkthrough and turns off remembered login; otherwise binds
     * the login form, fills in the last user and may sign in straight away.
     */
    private void inflateLoginForm(Boolean fromFirstActivation) {
        if (fromFirstActivation) {
            setContentView(R.layout.walkthrough_activity);
            // Clearing the remember flag means the auto sign-in below cannot run until the user
            // turns it on again.
            Prefs.setBoolean(this, Prefs.KEY_REMEMBER_USER, false);
            startActivity(new Intent(this, WalkthroughActivity.class));
        } else {
            setContentView(R.layout.new_start_activity);
            btnEnter            = (Button) findViewById(R.id.signIn);
            rememberPassword    = (CheckBox) findViewById(R.id.rememberPassword);
            txtUserName 	    = (EditText)viewById(R.id.txtUsername);
            String lastUser = Prefs.getString(this, Prefs.KEY_LAST_USER, "");
            // The incognito name is never shown in the username field, so try-it users do not
            // appear as the last user.
            if(lastUser.equals(incogintoAdminUsrName))
                lastUser = "";
            txtUserName.setText(lastUser);
            txtPassword 	    = (EditText)viewById(R.id.txtPassword);
            // Returns false, so the editor action is not consumed and the keyboard's default
            // behaviour still runs.
            txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView viewItem, int actionId, KeyEvent event) {
                    boolean handled = false;
                    return handled;
                }
            });
            // With no user to fill in, focus is taken off the password field.
            if(lastUser.equals(""))
                txtPassword.clearFocus();
            boolean bHasInternet = Utils.HasInternetConnection(this);
            updateNetworkStateTextView(bHasInternet);

            Utils.isDebugBuild(this);

            // auto sign in a remembered user
            if(Prefs.getBoolean(this, Prefs.KEY_REMEMBER_USER, true) && !lastUser.equals("")) {
                // The remember flag defaults to true, so any stored last user with the flag unset
                // signs in at once; clickHandler sees btnEnter's id, R.id.signIn, and calls
                // SignIn(false).
                txtPassword.setText(Prefs.getString(this, Prefs.KEY_PASSWORD, ""));
                clickHandler(btnEnter);
            }

        }
    }

    /**
     * Shows a long toast the first time the device is seen offline; after that, going offline
     * again shows nothing for this activity instance.
     */
    private void updateNetworkStateTextView(boolean bHasInternet) {
        if (!bHasInternet && firstTimeErrorMessage) {
            String str = getResources().getString(R.string.offline_first_time_upload);
            Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
            toast.show();
            firstTimeErrorMessage = false;
        }
    }

    /**
     * Dispatches the login screen's clicks by view id; any id not handled here goes to the base
     * class.
     */
    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.rememberPassword:
                // The checkbox state is saved as the remember flag; unchecking it also wipes the
                // stored password.
                Prefs.setBoolean(this, Prefs.KEY_REMEMBER_USER, rememberPassword.isChecked());
                if (!rememberPassword.isChecked())
                    Prefs.setString(this, Prefs.KEY_PASSWORD, "");
                break;

            // Signs in with the incognito credentials and opens the walkthrough with goToAnimation
            // set, without waiting for the sign-in result.
            case R.id.tryIt:
                isIncognitoUser = true;
                SignIn(isIncognitoUser);
                Intent walkthroughIntent = new Intent(getBaseContext(), WalkthroughActivity.class);
                walkthroughIntent.putExtra(goToAnimation, true);
                startActivity(walkthroughIntent);
                break;

            case R.id.learnMore:
                Intent learnMoreIntent = new Intent(Intent.ACTION_VIEW);
                learnMoreIntent.setData(Uri.parse("http://activitystore.labvendor.example/"));
                startActivity(learnMoreIntent);
                break;

            // Maps the current API server to a site index and builds that site's
            // password-retrieval link with the default locale in the path.
            case R.id.forgotPasswordBtn:
                String selectedIntentLink = "";
                String currentSelection = AdminSettingsActivity.getCurrentServer(this);
                int serverIndex;
                // Map the current API server to the matching web site
                switch (currentSelection){
                    case "http://api-marketing.labvendor-test.example/api/v1/":
                        serverIndex = 2;
                        break;
                    case "https://api.dev-server.example/api/v1/":
                        serverIndex = 0;
                        break;
                    case "https://api.prod-server.example/api/v1/":
                        serverIndex = 4;
                        break;
                    case "https://api.staging-server.example/api/v1/":
                        serverIndex = 3;
                        break;
                    case "https://api.qa-server.example/api/v1/":
                        serverIndex = 1;
                        break;
                    default:
                        serverIndex = -1;
                        break;
                }
                // For example, the QA API address gives index 1 and a default locale of en_US
                // gives the QA store link followed by en_US and the retrievepasswordapp/android
                // path; an unknown server keeps index -1, so no case here sets a link.
                switch (serverIndex){
                    case 0:
                        selectedIntentLink = "http://store2-dev.labvendor-test.example/" +
                                Locale.getDefault().toString() + "/retrievepasswordapp/android";
                        break;
                    case 1:
                        selectedIntentLink = "http://store2-qa.labvendor-test.example/" +
                                Locale.getDefault().toString() + "/retrievepasswordapp/android";
                        break;
                    case 2:
                        selectedIntentLink = "http://store.labvendor-test.example/" +
                                Locale.getDefault().toString() + "/retrievepasswordapp/android";
                        break;
                    case 3:
                        selectedIntentLink = "http://activitystore.staging.labvendor.example/" +
                                Locale.getDefault().toString() + "/retrievepasswordapp/android";
                        break;
                    case 4:
                        selectedIntentLink = "http://activitystore.labvendor.example/" +
                                Locale.getDefault().toString() + "/retrievepasswordapp/android";
                        break;
                    default:
                        break;
                }
                Intent forgotPassIntent = new Intent(Intent.ACTION_VIEW);
                forgotPassIntent.setData(Uri.parse(selectedIntentLink));
                startActivity(forgotPassIntent);
                break;

            // Uses the same server-to-index mapping as the forgotten-password button, but builds
            // the sign-up link of the matching account site instead.
            case R.id.signUpBtn:
                selectedIntentLink = "";
                currentSelection = AdminSettingsActivity.getCurrentServer(this);
                switch (currentSelection){
                    case "http://api-marketing.labvendor-test.example/api/v1/":
                        serverIndex = 2;
                        break;
                    case "https://api.dev-server.example/api/v1/":
                        serverIndex = 0;
                        break;
                    case "https://api.prod-server.example/api/v1/":
                        serverIndex = 4;
                        break;
                    case "https://api.staging-server.example/api/v1/":
                        serverIndex = 3;
                        break;
                    case "https://api.qa-server.example/api/v1/":
                        serverIndex = 1;
                        break;
                    default:
                        serverIndex = -1;
                        break;
                }

                switch (serverIndex){
                    case 0:
                        selectedIntentLink = "http://um2-dev.labvendor-test.example/" +
                                Locale.getDefault().toString() + "/signup/android";
                        break;
                    case 1:
                        selectedIntentLink = "http://um2-qa.labvendor-test.example/" +
                                Locale.getDefault().toString() + "/signup/android";
                        break;
                    case 2:
                        selectedIntentLink = "http://account.labvendor-test.example/" +
                                Locale.getDefault().toString() + "/signup/android";
                        break;
                    case 3:
                        selectedIntentLink = "http://usermanagement.staging.labvendor.example/" +
                                Locale.getDefault().toString() + "/signup/android";
                        break;
                    case 4:
                        selectedIntentLink = "http://account.labvendor.example/" +
                                Locale.getDefault().toString() + "/signup/android";
                        break;
                    default:
                        break;
                }
                Intent signUpToEinsteinIntent = new Intent(Intent.ACTION_VIEW);
                signUpToEinsteinIntent.setData(Uri.parse(selectedIntentLink));
                startActivity(signUpToEinsteinIntent);
                break;

            // Clears the shared incognito flag before signing in with the typed credentials.
            case R.id.signIn:
                isIncognitoUser = false;
                SignIn(isIncognitoUser);
                break;

            default:
                super.clickHandler(view);
                break;
        }
    }

    /**
     * Signs in the incognito or typed user. The settings credentials and an allowed empty username
     * return early without a server call; otherwise login runs in a BackgroundFetcher and its
     * result decides whether to go on to the activities screen.
     */
    public void SignIn(boolean isIncognito) {

        //Init user name and password
        final String userName, password;
        // The incognito path ignores the form fields, so it also works when the login layout was
        // never inflated.
        if (isIncognito) {
            userName = incogintoAdminUsrName;
            password = incogintoAdminPassword;
        } else {
            userName = txtUserName.getText().toString();
            password = txtPassword.getText().toString();
            // Reset only for a named sign-in; the common-resource thread sets it back to true when
            // its sync ends.
            sAmazonDownloadFinished = false;
        }

         //Remember password if needed
        if(Prefs.getBoolean(getApplicationContext(), Prefs.KEY_REMEMBER_USER, true) && !password.equals(""))
            Prefs.setString(getApplicationContext(), Prefs.KEY_PASSWORD, password);

        // After a named sign-in the walkthrough no longer counts as pending for this process.
        if (!isIncognito)
            sFromFirstActivation = false;

        // Checked before any server call, so these credentials never reach the server.
        if (settingsAdminUsrName.equals(userName) && settingsAdminPassword.equals(password)) {
            dismissProgressDialog();
            // User want to enter settings screen
            startSettingsScreen();
            return;
        }

        final String allowEmtyUserLoginStr = Prefs.KEY_ALLOW_EMPTY_USER_LOGIN;
        boolean isIncognitoUser = LoginActivity.isIncognitoUser;
        boolean allowEmtyUserLogin = Prefs.getBoolean(LoginActivity.this, allowEmtyUserLoginStr, false);
        // An empty username is accepted only when the allow-empty preference is set; it is
        // recorded as the last user and no network request is made.
        if (userName.isEmpty() && allowEmtyUserLogin) {
            dismissProgressDialog();
            Prefs.setString(LoginActivity.this, Prefs.KEY_LAST_USER, userName);
            loginFinished = true;
            return;
        }

        new BackgroundFetcher() {
            @Override
            protected ServerErrorsEnum doInBackground(Void... params) {
                // Stays SERVER_ERROR_NOT_HANDLED when login returns null, so
                // handleLoginErrorResponse can still let a known local user in.
                ServerErrorsEnum result = ServerErrorsEnum.SERVER_ERROR_NOT_HANDLED;
                loginFinished = false;
                CodeAndDataResponse res = ServerAPI.login(LoginActivity.this, userName, password);

                getApplicationContext();

                // A 200 with data is parsed into the local database; a 200 without data gives
                // NO_DATA; any other code is turned into an error value by HttpUtil.
                if (res != null) {
                    if (res.code == 200) {
                        if (res.data != null) {
                            result = JsonResponseParser.getInstance().parseUserLogin(LoginActivity.this, (JSONObject) res.data,  res.getLastModifiedTime(), userName, password);
                        } else {
                            result = ServerErrorsEnum.NO_DATA;
                        }

                    } else {
                        result = HttpUtil.translateHttpServerErrorCode(res.code);
                    }
                }

                // The local user id is looked up whatever the server said, so a user stored from
                // an earlier sign-in is found even offline.
                int user_id = DB_handler.getInstance().getUserId(userName, password);
                DB_handler.getInstance().setCurrentLoggedInUserId(user_id);

                // Topics are parsed from the same response data only after the user part parsed
                // cleanly.
                if (result == ServerErrorsEnum.ERROR_OK) {
                    result = JsonResponseParser.getInstance().parseTopicsData(getApplicationContext(), (JSONObject) res.data, null, user_id);
                }
                // Stored whatever the result, so a failed attempt still fills in the username next
                // time.
                Prefs.setString(LoginActivity.this, Prefs.KEY_LAST_USER, userName);

                return result;
            }

            // Runs with the result from doInBackground; it reads the user id stored there to
            // decide whether offline access is allowed.
            @Override
            protected void onPostExecute(ServerErrorsEnum result) {
                // Hide requesting dialog
                dismissProgressDialog();
                long logged_in_user_id = DB_handler.getInstance().getCurrentLoggedInUserId();

                // Continue if the login result allows it
                if (handleLoginErrorResponse(result, logged_in_user_id)) {
                    // On success, pending files go to the download service and both download
                    // threads get priority 10.
                    CServiceDownloadHandler.getInstance().startPushingFilesToService();
                    CServiceDownloadHandler.getInstance().setActivitiesDownloadThreadPriority(10);
                    CServiceDownloadHandler.getInstance().setIconsDownloadThreadPriority(10);
                    sFirstTimeDownloading = false;

                    loginFinished = true;

                    // On the device type LabmatesHandler reports, with no connection yet, the move
                    // waits: the timer tries after 10 s and then every 10 s; moveToTopicScreen
                    // cancels it when it runs.
                    if (!connectionMade && LabmatesHandler.isEinsteinTablet()) {
                        mtryMovingToTopicScreen = new Timer();
                        mtryMovingToTopicScreen.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                moveToTopicScreen(LoginActivity.isIncognitoUser);
                            }
                        }, 10000, 10000);
                    } else {
                        moveToTopicScreen(LoginActivity.isIncognitoUser);
                    }
                } else {
                    // On failure, queued downloads are dropped and the transition dialog is
                    // closed, leaving the user on the login form.
                    CServiceDownloadHandler.getInstance().clearDownloadQ();
                    DialogUtils.hideTransitionDialog();
                }
            }
        }.execute();

    }

    /**
     * Turns a login result into go or stop. Success or not-modified always goes on; most HTTP and
     * local errors go on only when user_id is above 0, meaning the user is already stored; other
     * results stop.
     */
    protected boolean handleLoginErrorResponse (ServerErrorsEnum result, long user_id){
        switch (result) {
            // NOT_MODIFIED counts as success, since the stored data is still current.
            case ERROR_OK:
            case NOT_MODIFIED:
                hideErrorUserInput();
                return true;

            // Wrong credentials always stop, even for a user who is stored locally.
            case AUTHENTICATION_FAILED:
                showAuthFailedErrorUserInput();
                return false;

            // These cases fall through to HTTP_ERROR_NOT_HANDLED and share its handling.
            case BAD_REQUEST:
            case UNAUTHORIZED:
            case FORBIDDEN:
            case NOT_FOUND:
            case REQUEST_TIMEOUT:

            case HTTP_ERROR_NOT_HANDLED:
                // Example: a timeout with a stored user id 7 goes on offline; with id 0 it shows
                // the offline-failure toast and stops.
                if(user_id > 0) {
                    hideErrorUserInput();
                    return true;
                }
                showOfflineRegFailedErrorUserInput();
                return false;

            // Same rule as above but without a toast: an unknown user simply stays on the form.
            case GENERIC_SYSTEM:
            case MALFORMED_REQUEST:
            case MALFORMED_RESPONSE:
            case NO_DATA:
            case SERVER_ERROR_NOT_HANDLED:
                if (user_id > 0) {
                    // allow access only for existing users.
                    return true;
                }
                break;
            // Shows the parser's stored login-denied text in an HTML popup and stops.
            case LOGIN_DENIED:
                DialogUtils.showHtmlTextPopup(this, JsonResponseParser.loginErrorText, getString(R.string.google_play_not_available_msg));
                break;
        }
        // Reached by the breaks above and by any result without a case.
        return false;
    }

    /**
     * Steps of the in-app credentials help dialogs, which showAlertDialog shows in turn.
     */
    private enum AlertDialogType {
        FORGOT_PASSWORD,
        AUTHENTICATION_FAILED,
        SEND_EMAIL
    }

    /**
     * Shows one help dialog and wires its button to the next step: auth-failed leads through the
     * forgot-password button to the forgot-password dialog, which leads through the send-email
     * button to the email-sent dialog, which has no button handler.
     */
    public void showAlertDialog(AlertDialogType dialogType){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View view = null;
        // Default id used when a case does not set one; the SEND_EMAIL case does not use it, since
        // no listener is attached there.
        int listener = R.id.btnSendEmail;

        switch (dialogType){
            case AUTHENTICATION_FAILED:
                view = inflater.inflate(R.layout.dialog_incorrect_details, null);
                listener = R.id.forgotPasswordBtn;
                break;
            case FORGOT_PASSWORD:
                view = inflater.inflate(R.layout.dialog_forgot_password, null);
                listener = R.id.btnSendEmail;
                break;
            case SEND_EMAIL:
                view = inflater.inflate(R.layout.dialog_email_sent, null);
                break;
        }

        // Only the first two steps have a button to wire; each click closes the current dialog
        // before the next one opens.
        if (dialogType != AlertDialogType.SEND_EMAIL)
        {
            view.findViewById(listener).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissdDialog();

                    switch(view.getId()){
                        case R.id.forgotPasswordBtn:
                            showAlertDialog(AlertDialogType.FORGOT_PASSWORD);
                            break;

                        case R.id.btnSendEmail:
                            showAlertDialog(AlertDialogType.SEND_EMAIL);
                            break;
                    }
                }
            });
        }

        // Stored in the field, so dismissdDialog can close it on the next step.
        dialog = builder.create();
        // Sets the custom layout with no extra spacing around it.
        dialog.setView(view, 0,0,0,0);
        dialog.show();
    }

    private AlertDialog dialog;
    /**
     * Closes the tracked dialog if there is one and clears the reference, so calling it twice does
     * nothing.
     */
    protected void dismissdDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Opens the admin settings screen on top of this one.
     */
    private void startSettingsScreen(){
        Intent adminSettingsIntent = new Intent(this, AdminSettingsActivity.class);
        startActivity(adminSettingsIntent);
    }

    /**
     * Repeating timer that tries to move to the activities screen while no device connection has
     * been made; null until sign-in schedules it.
     */
    private Timer mtryMovingToTopicScreen;

    /**
     * Set to true by LoginConnectionEvents when a device connection starts up.
     */
    public static boolean connectionMade = false;
    /**
     * True until onCreate finds a later activation or a named sign-in clears it; picks the
     * walkthrough over the login form.
     */
    public static boolean sFromFirstActivation = true;
    /**
     * Cleared after the first sign-in that goes on.
     */
    public static boolean sFirstTimeDownloading = true;
    /**
     * Set to true when the common-resource thread finishes its loop.
     */
    public static boolean sAmazonDownloadFinished = false;
    /**
     * Sent to the next screen as the USR_MSG extra.
     */
    private String msgForUserBeforeMoveToNextActivity = "";
    public static boolean dbUpdated = false;

    /**
     * Opens the activities screen with the signed-in user's activity list and closes this one; for
     * incognito users it does nothing.
     */
    private void moveToTopicScreen(Boolean isIncognito){
        if (isIncognito)
            return;

        // Stops the retry timer, so a later tick does not open the screen a second time.
        if (mtryMovingToTopicScreen != null)
            mtryMovingToTopicScreen.cancel();

        ArrayList<DB_handler.EW_Activity> homeData = DB_handler.getInstance().getAllUserActivities(this, DB_handler.getInstance().getCurrentLoggedInUserId());
        // An empty list is sent instead of null, so the homeData extra is always present.
        if (homeData == null)
            homeData = new ArrayList<DB_handler.EW_Activity>();

        Intent intent = new Intent(getApplicationContext(), ActivitiesScreenActivity.class);
        intent.putExtra("UPGRADE_APK", Global.b_showUpgradeApkMsg);
        intent.putExtra("USR_MSG", msgForUserBeforeMoveToNextActivity);
        if(null != msgForUserBeforeMoveToNextActivity && ! msgForUserBeforeMoveToNextActivity.isEmpty())
            intent.putExtra("USR_MSG", msgForUserBeforeMoveToNextActivity);
        intent.putExtra("homeData", homeData);
        intent.putExtra("reportData", false);
        // The download handler is released only when no downloads are running.
        if (CServiceDownloadHandler.getCurrentDownloadsCount() == 0)
            CServiceDownloadHandler.release();

        startActivity(intent);
        // Finishing means the back button on the next screen does not return to the login form.
        finish();
    }

    //=========================
    //
    // Thread to download the common resources from S3
    //
    //=========================

    private static class Thread_getCommonResources extends Thread {
        /**
         * Context used for credentials, display density and file and database paths; the caller
         * passes the application context.
         */
        Context mContext;
        Thread_getCommonResources(Context context) {
            mContext = context;
        }

        /**
         * Syncs shared resources for this screen density from S3: lists the bucket under the
         * density prefix, downloads each object the database marks as outdated, and records each
         * successful download with its S3 last-modified time.
         */
        @Override
        public void run() {
            setName("Thread_getCommonResources");
            // Builds Cognito identity-pool credentials that the S3 client below signs its requests
            // with.
            CognitoCachingCredentialsProvider credentialsProvider =
            new CognitoCachingCredentialsProvider(
                    mContext,
                    "YOUR_AWS_ACCOUNT_ID", /* AWS Account ID */
                    "YOUR_IDENTITY_POOL_ID", /* Identity Pool ID */
                    "YOUR_UNAUTH_ROLE_ARN", /* Unauth Role ARN */
                    "YOUR_AUTH_ROLE_ARN", /* Auth Role ARN */
                    Regions.US_EAST_1 /* Region */);

            AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);

            ObjectListing objListing = null;
            try {
                // listObjects returns a single page, at most 1000 keys; only that page is
                // processed here.
                objListing = s3Client.listObjects("YOUR_S3_BUCKET", getBucketListPrefix());
            }
            catch(AmazonServiceException ex) {
                // On any list error the thread ends without setting sAmazonDownloadFinished.
                return;
            }
            catch(AmazonClientException ex) {
                return;
            }

            List<S3ObjectSummary> objSummaryList = objListing.getObjectSummaries();

            // Each object is checked against the database by its name and last-modified time, in
            // milliseconds.
            for( S3ObjectSummary objSummary: objSummaryList){
               String key = Utils.discardPath(objSummary.getKey());
               // Entries whose name, with the path removed, is empty are skipped.
               if (!StringUtils.isEmpty(key)) {
                   long lastModified = objSummary.getLastModified().getTime();
                   // Check if download needed
                   if (DB_handler.getInstance().isCommonResourceNeedDownload(mContext, key, lastModified)) {
                       // The request uses the full key, while the local file and the database
                       // entry use the name without the path.
                       GetObjectRequest objectRequest = new GetObjectRequest("YOUR_S3_BUCKET", objSummary.getKey());
                       S3Object obj = s3Client.getObject(objectRequest);
                       InputStream objIs = obj.getObjectContent();
                       // Download file
                       File res = FileUtils.writeInputStreamToFile(objIs, Utils.getCommonResourcePath(mContext), key, null);
                       // Write it to db
                       if (res != null)
                           DB_handler.getInstance().commonResourceDownloaded(key, lastModified);
                       // The stream is closed whether or not writing the file succeeded; the
                       // database is updated only when a file was written, so a failed file is
                       // tried again on the next run.
                       try {
                           objIs.close();
                       } catch (IOException e) {
                           e.printStackTrace();
                       }
                   }
               }
           }
           // Reached only when listing succeeded and no download threw.
           sAmazonDownloadFinished = true;
        }

        /**
         * Chooses the bucket folder that matches the screen density exactly; for example 480 dpi
         * gives the xxhdpi folder, while 420 or 560 dpi match no case and fall back to mdpi.
         */
        private String getBucketListPrefix() {
            int displayDensity = mContext.getResources().getDisplayMetrics().densityDpi;
            switch (displayDensity) {
                case DisplayMetrics.DENSITY_HIGH:
                    return "common/production/android/hdpi/";

                case DisplayMetrics.DENSITY_XHIGH:
                    return "common/production/android/xhdpi/";

                case DisplayMetrics.DENSITY_XXHIGH:
                    return "common/production/android/xxhdpi/";

                case DisplayMetrics.DENSITY_XXXHIGH:
                    return "common/production/android/xxxhdpi/";

                // default shares the mdpi return with DENSITY_MEDIUM.
                default:
                case DisplayMetrics.DENSITY_MEDIUM:
                    return "common/production/android/mdpi/";
            }
        }
    }

    /**
     * Asks before leaving; the dialog can be cancelled, and the No button only closes it.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true)
                .setMessage(getApplicationContext().getString(R.string.dialog_exit))
                .setPositiveButton(getApplicationContext().getString(R.string.dialog_exit_yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Yes sends the task to the background and then kills this process.
                        moveTaskToBack(true);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);

                        finish();
                    }
                })
                .setNegativeButton(getApplicationContext().getString(R.string.dialog_exit_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
        ;

        builder.create().show();
    }

    /**
     * extended LabmateConnectionEvents
     * when connection is made we put 'true' in the 'connectionMade' field
     */
    private class LoginConnectionEvents extends LabmateConnectionEvents {

        /**
         * Records the connection first, so the sign-in timer sees it, then runs the base handling.
         */
        @Override
        public void ConnectionEvents_ConnectionInitOk(CDeviceStatus deviceStatus) {
            connectionMade = true;
            super.ConnectionEvents_ConnectionInitOk(deviceStatus);
        }

        @Override
        public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason) {
            super.ConnectionEvents_ConnectionInitFailed(reason);
        }
    }

    private void hideErrorUserInput() {
    }

    /**
     * Network connectivity receiver.
     */
    private class ConnectivityChangeReceiver extends BroadcastReceiver {

        /**
         * Rechecks the connection on each connectivity broadcast and passes the result to
         * updateNetworkStateTextView.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The action is compared with the same connectivity action string the receiver was
            // registered for in onResume.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean bHasInternet = Utils.HasInternetConnection(LoginActivity.this);
                updateNetworkStateTextView(bHasInternet);
            }
        }
    }
}
