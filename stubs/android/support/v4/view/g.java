/*
 * Stand-in for a support-library class that the app's code names by its shrunk name: the
 * MenuItemCompat calls that hide (a) and show (b) the progress in a menu item's place.
 * Both hand on to the real android.support.v4.view.MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }

    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.miritix.donwilliams.R.layout.action_progress);
    }
}
