/*
 * Admin screen that binds its widgets to saved preferences and to ServerAPI values. Three
 * checkboxes save booleans through Prefs. Two text fields push protocol and AM version text into
 * ServerAPI on every edit. A spinner chooses one of four server base URLs. onCreate attaches every
 * listener first and only then restores the saved state, so the restore passes through those same
 * listeners. The static getCurrentServer lets other code turn the stored server index into a URL
 * without opening this screen.
 */
package com.talvatra.einsteindesktop;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.talvatra.einsteindesktop.comm.ServerAPI;
import com.talvatra.einsteindesktop.utils.Global;
import com.talvatra.einsteindesktop.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

public class AdminSettingsActivity extends BaseActivity {

    private CheckBox cb_allowEmptyUserLogin;
    private CheckBox cb_activateMockActivityReports;
    private CheckBox cb_show_network_logs;
    private Spinner spinnerServerType;
    /**
     * Spinner positions; they must match the order of names added in initServerAdapter, and the
     * stored server index is one of them.
     */
    private static final int SPINNER_SERVER_PRODUCTION_INDEX = 0;
    private static final int SPINNER_SERVER_DEV_INDEX = 1;
    private static final int SPINNER_SERVER_QA_INDEX = 2;
    private static final int SPINNER_SERVER_STAGING_INDEX = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_settings_activity);
        initServerAdapter();
        initCbAllowEmptyUserLogin();
        initCbAllowMockReports();
        initCbShowNetworkLogs();
        // Listeners are already attached here, so restoring a checkbox fires its listener when its
        // state changes and writes the same value back, and restoring the spinner selection goes
        // through setCurrentServer.
        initViewsBasedOnSharedPrefs();
        initProtoclVersionSet();
        initAmVersionSet();
    }

    private void initServerAdapter() {
        spinnerServerType = (Spinner) findViewById(R.id.spinner_server_type);

        // The insertion order fixes the positions: Production 0, DEV 1, QA 2, Staging 3. Picking
        // QA stores 2, and getCurrentServer then returns the QA URL.
        List<String> list = new ArrayList<String>();
        list.add("Production");
        list.add("DEV");
        list.add("QA");
        list.add("Staging");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerServerType.setAdapter(dataAdapter);

        spinnerServerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection rewrites the stored index and refreshes Global.CURRENT_SERVER.
                setCurrentServer(AdminSettingsActivity.this, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    void initCbAllowEmptyUserLogin() {
        cb_allowEmptyUserLogin = (CheckBox) findViewById(R.id.cb_allow_empty_user);
        cb_allowEmptyUserLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setBoolean(AdminSettingsActivity.this, Prefs.KEY_ALLOW_EMPTY_USER_LOGIN, isChecked);
            }
        });
    }

    private void initProtoclVersionSet() {
        EditText protocolVersionEdit = (EditText) findViewById(R.id.et_protocol_version);
        // The current value is filled in before the watcher is added, so filling the field does
        // not call setProtocolVersion.
        protocolVersionEdit.setText(ServerAPI.getProtocolVersion());
        protocolVersionEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit, so every intermediate text, including an empty field, is
                // passed to ServerAPI.
                ServerAPI.setProtocolVersion(s.toString());
            }
        });
    }

    private void initAmVersionSet() {
        EditText amVersionEdit = (EditText) findViewById(R.id.et_am_supported_version);
        // The version is read as a number and shown as text; as with the protocol field, it is set
        // before the watcher is attached.
        amVersionEdit.setText(String.valueOf(ServerAPI.getSupportedAmVersion()));
        amVersionEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passes the raw text on each edit; turning it into a version is left to
                // ServerAPI.
                ServerAPI.setSupportedAmVersion(s.toString());
            }

        });
    }


    void initCbAllowMockReports() {
        cb_activateMockActivityReports = (CheckBox) findViewById(R.id.cb_activate_mock_activity_reports);
        cb_activateMockActivityReports.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setBoolean(AdminSettingsActivity.this, Prefs.KEY_ALLOW_MOCK_REPORTS, isChecked);
            }

        });
    }

    void initCbShowNetworkLogs() {
        cb_show_network_logs = (CheckBox) findViewById(R.id.cb_show_network_logs);
        cb_show_network_logs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setBoolean(AdminSettingsActivity.this, Prefs.KEY_SHOW_NETWORK_LOGS, isChecked);
            }
        });
    }

    void initViewsBasedOnSharedPrefs() {
        boolean isAllowEmptyUserLoginChecked = Prefs.getBoolean(AdminSettingsActivity.this, Prefs.KEY_ALLOW_EMPTY_USER_LOGIN, false);
        cb_allowEmptyUserLogin.setChecked(isAllowEmptyUserLoginChecked);
        boolean isAllowMocksActivatedChecked = Prefs.getBoolean(AdminSettingsActivity.this, Prefs.KEY_ALLOW_MOCK_REPORTS, false);
        cb_activateMockActivityReports.setChecked(isAllowMocksActivatedChecked);
        boolean isShowNetworkLogsChecked = Prefs.getBoolean(AdminSettingsActivity.this, Prefs.KEY_SHOW_NETWORK_LOGS, false);
        cb_show_network_logs.setChecked(isShowNetworkLogsChecked);
        // A missing index defaults to 0, the Production position.
        int indexServer = Prefs.getInteger(AdminSettingsActivity.this, Prefs.KEY_CURRENT_SERVER_INDEX, 0);
        spinnerServerType.setSelection(indexServer);
    }

    private static void setCurrentServer(Context context, int index) {
        // The index must be stored first, because getCurrentServer reads it back from Prefs rather
        // than taking it as an argument.
        Prefs.setInteger(context, Prefs.KEY_CURRENT_SERVER_INDEX, index);
        Global.CURRENT_SERVER = getCurrentServer(context);
    }

    public static String getCurrentServer(Context context) {
        // Maps the stored index to a base URL. An index outside 0 to 3 falls through to the empty
        // string, and an index that was never set gives Production.
        switch (Prefs.getInteger(context, Prefs.KEY_CURRENT_SERVER_INDEX, 0)) {
            case AdminSettingsActivity.SPINNER_SERVER_PRODUCTION_INDEX:
                return "https://api.prod-server.example/api/v1/";
            case AdminSettingsActivity.SPINNER_SERVER_DEV_INDEX:
                return "https://api.dev-server.example/api/v1/";
            case AdminSettingsActivity.SPINNER_SERVER_QA_INDEX:
                return "https://api.qa-server.example/api/v1/";
            case AdminSettingsActivity.SPINNER_SERVER_STAGING_INDEX:
                return "https://api.staging-server.example/api/v1/";
        }

        return "";
    }

}
