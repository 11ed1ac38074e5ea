/*
 * Static helpers that place the navigation bar fragment inside a host activity.
 */
package com.talvatra.libUiFragments.navigationBar;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class NavigationBarHandler {

	private static boolean isNavBarOpenOnLastActivity = false;
	
    public static void setNavBarAsLastKnownState(Fragment_UI_NavigationBar navBar) {
    	if(isNavBarOpenOnLastActivity) {
    		// Keeping the navigation bar open between activities is not supported yet.
    	}//end if
    }//end setNavBarAsLastKnownState
	
	/**
	 * Builds the fragment with the state passed as its enum ordinal, then swaps it into the given
	 * container, removing any fragment already there. commit() only schedules the transaction, so
	 * the returned fragment is not yet attached when this method returns.
	 */
	public static Fragment_UI_NavigationBar addNavBarFragment(FragmentActivity activity, int fragmentContainerId, INavigationBarEvents callBacks, Fragment_UI_NavigationBar.NavigationData navData, NavigationBarStateEnum navBarState){
		
	    FragmentManager fragmentManager = activity.getSupportFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

	    Fragment_UI_NavigationBar fragment = Fragment_UI_NavigationBar.newInstance(activity, callBacks, navBarState.ordinal(), navData);
	    
	    fragmentTransaction.replace(fragmentContainerId, fragment);
	    fragmentTransaction.commit();
	    
	    return fragment;
	}
}
