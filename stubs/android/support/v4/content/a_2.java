/*
 * Stand-in for a support-library class that the app's code names by its shrunk name:
 * ContextCompat's permission check, handed on to the real android.support.v4.content.ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
