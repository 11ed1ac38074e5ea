/*
 * Callbacks a host implements to react to navigation bar actions: home, report, share, logout,
 * meters, topic, slide selection, and the bar opening or closing. The share callback receives the
 * pane layout, blocker card and container views along with the open state, so the host can act on
 * them directly.
 */
package com.talvatra.LibAndroidFragments.navigationBar;

import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.CardView;
import android.widget.RelativeLayout;

public interface INavigationBarEvents {
	public void NavigationBarEvents_OnHomeClicked();
	public void NavigationBarEvents_OnReportClicked();
	public void NavigationBarEvents_OnShareClicked(
			SlidingPaneLayout slpPanesGroup, CardView fragNavBlocker, RelativeLayout rltContainerNavBar, 
			boolean isOpen);
	public void NavigationBarEvents_OnNavBarClosed();
	public void NavigationBarEvents_OnNavBarOpened();
	public void NavigationBarEvents_OnLogoutClicked();
	public void NavigationBarEvents_OnSlideClicked(int relativeSlideNumber);
	public void NavigationBarEvents_OnMetersClicked();
	public void NavigationBarEvents_OnTopicClicked();

}
