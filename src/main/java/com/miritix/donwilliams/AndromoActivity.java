package com.miritix.donwilliams;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, makes the
 * toolbar the action bar, offers up navigation to a reachable parent screen and hands the
 * toolbar's colour to onToolbarSwatchReady once the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screen among the classes that getParentClassNamesArray names.
     */
    public static class ParentChecker {
        /**
         * Whether a parent other than the activity itself is an activity of this app. The theme
         * family names the look the parent is shown in; the app has one.
         */
        public boolean isReachable(Activity activity, String themeFamily) {
            return findParent(activity) != null;
        }

        static ComponentName findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                ComponentName parent = new ComponentName(activity, className);
                try {
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called once the subclass has built all its views, so the hook can colour them.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            if (getHandleCustomWindowColor() && color != -1) {
                getWindow().setStatusBarColor(color);
            }
            onToolbarSwatchReady(color, -1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called when an ad that was put off is loaded; the ad stand-in never puts one off.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu that a subclass has inflated. The flag asks for the base's own
     * items, of which this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Colours the screen after the toolbar; -1 means no colour was given. */
    protected void onToolbarSwatchReady(int backgroundColor, int customColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }
}
