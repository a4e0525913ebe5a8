/*
 * Stand-in for the ad service, which this build does not include: it loads no ads and leaves the
 * ad layout empty, so the screens run without it.
 */
package com.miritix.donwilliams;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    static void resume() {
    }
}
