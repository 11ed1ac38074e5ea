/*
 * A ViewPager with the two constructors needed to create it in code or inflate it from a layout.
 */
package com.talvatra.einsteindesktop.homeScreens;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the walkthrough's welcome pages.
 */
public class WelcomeViewPager extends ViewPager {
    public WelcomeViewPager(Context context) {
        super(context);
    }

    public WelcomeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
