/*
 * Common base for the app's screens. It hides the title bar and goes full screen, and it opens and
 * closes an analytics session around each start and stop. It registers a logger event handler with
 * CLabmateLogger, and on resume it creates and connects the shared LabmatesHandler when none
 * exists. The inner handler classes reconnect after certain communication failures, and subclasses
 * inherit that through mLabmateConnectionEvents and mLabmateLoggerEvents. It also keeps at most
 * one progress dialog at a time.
 */
package com.talvatra.einsteindesktop;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.talvatra.einsteindesktop.activityViewer.FragmentActivity_slide;
import com.talvatra.einsteindesktop.labmate.CLabmateLogger;
import com.talvatra.einsteindesktop.utils.Utils;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.MinimalConnectionEvents;
import com.talvatra.lab_mate.MinimalLabmateLoggerEvents;

public abstract class BaseActivity extends FragmentActivity {
  	private static final String TAG = "BaseActivity";
  	/**
  	 * Casts to the caller's expected type; a mismatch surfaces as a ClassCastException where the
  	 * result is assigned.
  	 */
  	public  <T extends View> T viewById(int viewId) {
        return (T)findViewById(viewId);
    }
  	public void clickHandler(View v) {
    }

    /**
     * Static, so it is shared by every activity in the process; it lets only the first connection
     * attempt skip the tablet and download checks.
     */
    private static boolean sFirstTimeConnection = true;
	
	protected ProgressDialog progressDialog;
	protected LabmateConnectionEvents  mLabmateConnectionEvents  = new LabmateConnectionEvents();
	protected LabmateLoggerEvents      mLabmateLoggerEvents      = new LabmateLoggerEvents();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before a subclass calls setContentView, which is why subclasses call
		// super.onCreate first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	
	
	@Override
	protected void onStart() {
		super.onStart();

		if (Utils.isDebugBuild(this)) {
			// test flurry key
			FlurryAgent.onStartSession(this, "FLURRY_DEBUG_API_KEY");
		}
		else
		{
			// release flurry key
			FlurryAgent.onStartSession(this, "FLURRY_RELEASE_API_KEY");
		}

		CLabmateLogger.getInstance().registerHandler(mLabmateLoggerEvents);
	}


	@Override
	protected void onResume() {
				
		EnumConnectionType connType;
        
		// Work is done only when no handler exists yet; once one is created, later resumes skip
		// connecting here.
		if (null == LabmatesHandler.getInstance()) {
            LabmatesHandler.createInstance(getApplicationContext());            
            connType = LabmatesHandler.getInstance().getConnectionType();
            if (connType == EnumConnectionType.eConnectedWithNone) {
                // Connects on an Einstein tablet, once the download flag on LoginActivity is set,
                // or on the very first attempt.
                if (LabmatesHandler.isEinsteinTablet() || (!LabmatesHandler.isEinsteinTablet() && LoginActivity.sAmazonDownloadFinished) || sFirstTimeConnection) {
                    LabmatesHandler.getInstance().connect(mLabmateConnectionEvents, CLabmateLogger.getInstance(), true);
                    sFirstTimeConnection = false;
                }
            }
        }
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if( null != mLabmateLoggerEvents  &&  
			mLabmateLoggerEvents instanceof FragmentActivity_slide.SlideLoggerEventsHandler  &&
			((FragmentActivity_slide.SlideLoggerEventsHandler)mLabmateLoggerEvents).getIsExpRunning() == true ) {
			// keep the handler registered while an experiment is running
		}
		else {
			// getInstanceNoCreate avoids creating a logger just to unregister from it; when no
			// logger exists there is nothing to remove.
			CLabmateLogger instance = CLabmateLogger.getInstanceNoCreate();
			if (null != instance) {
				if (null != mLabmateLoggerEvents) {
					instance.unregisterHandler(mLabmateLoggerEvents);
				}
			}
		}

		FlurryAgent.onEndSession(this);
	}
	
	
	
	// --------------------------  progress dialogs   -----------------
		
	
	protected void showProgressDilaog(int message) {
		showProgressDilaog(message, false);
	}
	
	protected void showProgressDilaog(int message, boolean cancelable) {
		// Zero stands for no message, so getString is never called with a zero resource id.
		if (message == 0) {
			showProgressDilaog("", cancelable);
		} else {
			showProgressDilaog(getString(message), cancelable);
		}
	}

	protected void showProgressDilaog(String message, boolean cancelable) {
		// Any dialog already shown is dismissed first, so the field refers to the single visible
		// one.
		if( progressDialog != null) {
			dismissProgressDialog();
		}
		
    	progressDialog = ProgressDialog.show(BaseActivity.this, getString(R.string.app_name), message, true);
		progressDialog.setCancelable(cancelable);
	}
	
	
	protected void dismissProgressDialog() {
	    if (progressDialog != null) {
	        progressDialog.dismiss();
	    }
	    progressDialog = null;
	}

	

	
	// -----------------------------  Handlers for iLabmates events -------------------------------------
	protected class LabmateConnectionEvents extends MinimalConnectionEvents {
		@Override
		public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason)
		{
			// Retries the connection unless the failure is generic on a device that is not an
			// Einstein tablet; in that case the base handler is not called either.
			if (reason != EnumCommFailedReason.COMM_FAILED_GENERIC || LabmatesHandler.isEinsteinTablet()) {
			    LabmatesHandler.getInstance().connect(mLabmateConnectionEvents, CLabmateLogger.getInstance(), true);
				super.ConnectionEvents_ConnectionInitFailed(reason);
			}
		}
	}

	
	protected class LabmateLoggerEvents extends MinimalLabmateLoggerEvents {
		@Override
		public void onComFailed(EnumCommFailedReason reason) {
			boolean connect = false;
			// A generic failure off a tablet is ignored outright, skipping both the reconnect and
			// the base handler.
			if (reason == EnumCommFailedReason.COMM_FAILED_GENERIC && !LabmatesHandler.isEinsteinTablet()) {
				return;
			}
			else if (reason == EnumCommFailedReason.COMM_FAILED_COMMAND_SEND_FAILED || reason.ordinal() < EnumCommFailedReason.COMM_OK.ordinal()) {
                connect = true;
            }
			if (connect) {
                LabmatesHandler.getInstance().connect(mLabmateConnectionEvents, CLabmateLogger.getInstance(), true);
			}
			super.onComFailed(reason);
		}
	};
}
