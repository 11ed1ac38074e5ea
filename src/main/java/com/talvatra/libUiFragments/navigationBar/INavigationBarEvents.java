/*
 * Callbacks the navigation bar calls on its host, one per user action: tapping each item or a
 * numbered slide, opening and closing the bar, and sharing a slide, which hands over the pane,
 * card and container views together with a clicked flag.
 */
package com.talvatra.libUiFragments.navigationBar;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.CardView;
import android.widget.RelativeLayout;

public interface INavigationBarEvents {

    void NavigationBarEvents_OnTopicClicked();
    void NavigationBarEvents_OnHomeClicked(Boolean numOfActivities);
    void NavigationBarEvents_OnMetersClicked();
    void NavigationBarEvents_OnReportClicked();
    void NavigationBarEvents_OnLogoutClicked();
    void NavigationBarEvents_OnNavBarClosed();
    void NavigationBarEvents_OnNavBarOpened();
    void NavigationBarEvents_OnSlideClicked(int slideNumber);
    void NavigationBarEvents_OnShareClicked(SlidingPaneLayout slidePane, CardView slideView, RelativeLayout slideRelativeContainer, boolean isClicked);
    public void NavigationBarEvents_OnGetActivitesClicked(final Context context);
    
}//End of INavigationBarEvents
