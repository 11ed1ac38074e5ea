/*
 * Builds the launch screen, then each screen it starts, idling the main looper one second per
 * screen, and prints the texts and picture of the last one.
 */
package com.talvatra.standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvatra.einsteindesktop.AppTestRunner;
import com.talvatra.einsteindesktop.LaunchActivity;
import com.talvatra.lab_mate.EnumSensors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the app in Robolectric as the Android launcher would, with the
 * stand-in server up and the stand-in logger plugged in, follows the screens the app opens, then
 * prints the texts the last one shows and saves a picture of it in target/start.png.
 * Not part of the test command; run with -Dtest=AppStart.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowStandInUsbConnection.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start();
        StandInLogger logger = StandInLogger.attach(app);
        logger.plug(1, EnumSensors.DT_TEMP_MINUS_40_PLUS_140_C.getVal());
        AndroidHost.playsAnyMedia();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LaunchActivity.class);
            Activity screen = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
            // Unlike Android, which pauses the screen being left, each earlier activity here stays
            // resumed.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            View root = screen.getWindow().getDecorView();
            System.out.println("== " + screen.getClass().getSimpleName());
            printTexts(root);
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                AppTestRunner.picture(root).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: target/start.png");
        } finally {
            logger.detach(app);
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
