/*
 * Checks Audio538307 just after it opens: the toolbar title, the colour of the controls bar, and
 * that each of the six control buttons sends its clicks to the activity and has the expected tint.
 * CacheTest reuses open(), after saving its own playlist.
 */
package com.miritix.donwilliams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio538307Test {

    @Before
    public void setUp() {
        // Gives each test a new broadcast manager and new services, so no state is left over from
        // an earlier test.
        Device.setUp();
    }

    /**
     * Setup alone leaves the services the screen started undelivered, so Device.run follows it
     * before the controller is returned.
     */
    static ActivityController<Audio538307> open() {
        ActivityController<Audio538307> controller = Robolectric.buildActivity(Audio538307.class).setup();
        Device.run();
        return controller;
    }

    @Test
    public void opensWithTitleAndWiredControlsInTheToolbarColours() {
        Audio538307 activity = open().get();

        assertEquals("Songs", activity.getSupportActionBar().getTitle().toString());
        assertEquals(0xFF1565C0, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            ImageView control = activity.findViewById(id);
            // assertSame requires the listener to be the activity object itself.
            assertSame(activity, shadowOf(control).getOnClickListener());
            // The shuffle and repeat indicators are tinted 0xFF90CAF9, and the four playback
            // buttons white, all with SRC_IN.
            int colour = id == R.id.indicator_shuffle || id == R.id.indicator_repeat ? 0xFF90CAF9 : Color.WHITE;
            assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN), control.getColorFilter());
        }
    }
}
