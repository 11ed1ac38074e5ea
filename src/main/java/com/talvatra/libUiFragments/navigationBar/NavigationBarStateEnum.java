package com.talvatra.libUiFragments.navigationBar;

/**
 * States of the navigation bar, one for each pressed navigation item.
 */
public enum NavigationBarStateEnum {
	/**
	 * Order matters, because NavigationBarHandler passes these values by ordinal.
	 */
	NavigationBarState_homePressed,
	NavigationBarState_topicPressed, 
	NavigationBarState_metersPressed, 
	NavigationBarState_activityPressed,
	NavigationBarState_logoutPressed
}//End of NavigationBarStateEnum
