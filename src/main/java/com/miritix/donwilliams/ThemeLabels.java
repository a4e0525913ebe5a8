package com.miritix.donwilliams;

import android.content.Context;

/**
 * Names of the app's themes (R.array.theme_labels), used where a text needs the app's subject.
 */
final class ThemeLabels {
    private ThemeLabels() {
    }

    static int defaultIndex(Context context) {
        return 0;
    }

    static String label(Context context, int index) {
        String[] labels = context.getResources().getStringArray(R.array.theme_labels);
        return labels[index >= 0 && index < labels.length ? index : defaultIndex(context)];
    }
}
