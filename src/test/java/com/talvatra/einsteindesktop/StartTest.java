/*
 * Follows the app's first start. LaunchActivity must finish at once after starting either the
 * terms screen or login, and launch() returns the intent it started. The test checks that the
 * terms list has one row per string in the terms array, agrees, and then launches again. The
 * second launch depends on what agreeing left behind, so both steps stay in this order within the
 * one test.
 */
package com.talvatra.einsteindesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher shows the terms once; agreeing goes on to login. */
@RunWith(AppTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch() {
        // setup() runs the launcher through creation; the test asserts it finishes and forwards
        // rather than showing anything itself.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(launch.isFinishing());
        return shadowOf(launch).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsTheTermsAndAgreeingOpensLogin() {
        Intent terms = launch();
        assertEquals(TermsOfUseActivity.class.getName(), terms.getComponent().getClassName());

        // The terms screen is built from the launcher's own intent, as a real start would do.
        TermsOfUseActivity activity = Robolectric.buildActivity(TermsOfUseActivity.class, terms).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listViewTermsOfUse);
        assertEquals(app.getResources().getStringArray(R.array.terms_of_use_content).length, list.getAdapter().getCount());
        activity.findViewById(R.id.textView_Agree).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second launch goes straight to login, because the agreement is remembered.
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }
}
