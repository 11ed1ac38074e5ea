/*
 * Routing screen shown at startup. It sends the user to the terms of use until those are accepted
 * and to login afterwards, then finishes itself so it does not stay on the back stack.
 */
package com.talvatra.einsteindesktop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class LaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		SharedPreferences prefs = getSharedPreferences("einsteinWorld",
				Context.MODE_PRIVATE);
		boolean displayTermsOfConditions = prefs.getBoolean("displayTermsOfConditions", true);
		if(displayTermsOfConditions){
			startActivity(new Intent(this, TermsOfUseActivity.class));
		}else{
			startActivity(new Intent(this, LoginActivity.class));
		}
		finish();
	}
}
