/*
 * Stand-in for a support-library class that the app's code names by its shrunk name: "c" is the
 * support AlertDialog and "c.a_2" its Builder. Each short method hands on to the real
 * android.support.v7.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    private c() {
    }

    public static class a_2 extends AlertDialog.Builder {
        public a_2(Context context) {
            super(context);
        }

        /** setCancelable(true) */
        public a_2 a() {
            setCancelable(true);
            return this;
        }

        /** setView */
        public a_2 a(View view) {
            setView(view);
            return this;
        }

        /** setPositiveButton(OK) */
        public a_2 a(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setNegativeButton(Cancel) */
        public a_2 b(DialogInterface.OnClickListener listener) {
            setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener */
        public a_2 a(DialogInterface.OnCancelListener listener) {
            setOnCancelListener(listener);
            return this;
        }

        /** setMessage */
        public a_2 b(CharSequence message) {
            setMessage(message);
            return this;
        }

        /** create */
        public AlertDialog b() {
            return create();
        }
    }
}
