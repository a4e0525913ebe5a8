/*
 * Starts one screen under Robolectric as a command rather than a check. It takes the activity
 * class from a system property, lets Device bind the services and deliver what they start, prints
 * the list rows and the music controls, and saves a 480 x 800 screenshot. Device.setUp has to run
 * before the activity is built, so that the screen's binds reach the services Device created.
 */
package com.miritix.donwilliams;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: opens a screen (-Dapp.screen=Audio538307 or Audio538324) with Robolectric
 * as the device, runs the services it asks for, prints what it shows and writes a screenshot to
 * target/<screen>.png. Run with: mvn -q test -Dtest=AppStart -Dapp.screen=Audio538307
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The value becomes a class name in this package, so a screen that does not exist fails in
        // Class.forName with ClassNotFoundException.
        String screen = System.getProperty("app.screen", "Audio538307");
        Device.setUp();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.miritix.donwilliams." + screen);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Delivers the services and main-thread messages that setup left pending, so the printout
        // shows their results.
        Device.run();

        System.out.println("Screen: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out are its children, so rows beyond the window
        // height are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  row " + i + ": " + text(row, android.R.id.text1) + " | " + text(row, android.R.id.text2));
        }
        View controls = activity.findViewById(R.id.music_controls);
        // instanceof is false for null, so a screen without a music_controls view skips this part
        // instead of throwing.
        if (controls instanceof ViewGroup) {
            // The track title is searched in the whole window, not inside the controls view.
            System.out.println("Controls: title '" + text(activity.getWindow().getDecorView(), R.id.track_title)
                    + "', time " + text(controls, R.id.time_current) + " / " + text(controls, R.id.time_total));
            for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
                View button = controls.findViewById(id);
                System.out.println("  " + button.getContentDescription() + (button.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            }
        }
        // Without -Dapp.screenshot.dir the file goes to target, for example target/Audio538307.png
        // for the default screen.
        File png = new File(System.getProperty("app.screenshot.dir", "target"), screen + ".png");
        Device.screenshot(activity, png);
        System.out.println("Screenshot: " + png);
    }

    private static String text(View parent, int id) {
        // A null text prints as "null"; a missing view makes findViewById return null, and getText
        // then throws.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
