/*
 * Creates the navigation bar fragment and places it in a container of the given activity,
 * replacing whatever fragment is there.
 */
package com.talvatra.LibAndroidFragments.navigationBar;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class NavigationBarHandler {
	//holds state.
	private static boolean isNavBarOpenOnLastActivity = false;
	
	/**
	 * Passes the initial state as its enum ordinal, so reordering NavigationBarStateEnum changes
	 * the number the fragment receives.
	 */
	public static Fragment_UI_NavigationBar addNavBarFragment(
			FragmentActivity currentActivity, int fragmentResourceId,
			INavigationBarEvents navInterfaceHandler, 
			Fragment_UI_NavigationBar.NavigationData navData,
			NavigationBarStateEnum initNavState)
	{
		// Begin a transaction for attaching fragments
		FragmentTransaction fragmentTransaction = currentActivity.getSupportFragmentManager()
				.beginTransaction();
		Fragment_UI_NavigationBar fragmentNavigationBar = Fragment_UI_NavigationBar.newInstance(currentActivity,
				navInterfaceHandler, initNavState.ordinal(), navData);

		fragmentTransaction.replace(fragmentResourceId, fragmentNavigationBar);
		// commit() schedules the replace rather than running it, so the returned fragment may not
		// have its view yet when this method returns.
		fragmentTransaction.commit();
		return fragmentNavigationBar;
	}

	public static void setNavBarAsLastKnownState(Fragment_UI_NavigationBar fragment){
		// currently does nothing
	}
}
