package com.ixlerel.dev5820.app63127;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, shows the title in the action bar and an Up
 * arrow when a parent screen can be reached.
 */
public abstract class AndromoActivity extends Activity {

    private int toolbarTitle;

    /**
     * Decides both the Up arrow and whether Up finishes the screen, so the two always agree.
     */
    protected abstract boolean isParentReachable();

    /** Class names of the screens that lead to this one. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    /** Called with colours picked for the toolbar; -1 when none was found. */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    }

    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final so the retained object always comes from onRetainCustomNonConfigurationInstance; a
     * screen returns it there instead.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is read and configured.
        setContentView();
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // With the toolbar disabled the bar is hidden, and titles set later are not shown.
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int title) {
        // The title is kept even when it cannot be shown, because there is no action bar or the
        // toolbar is disabled.
        toolbarTitle = title;
        final ActionBar actionBar = getActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setTitle(toolbarTitle);
        }
    }

    /** The shared part of the options menu; the screen has already inflated its own items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts only where the arrow is shown; otherwise the item goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up closes this screen and returns to whatever is beneath it, rather than starting
            // the parent anew.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether one of the screen's parents is an activity of this app other than the
     * screen itself.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String flavor) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            final String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // A null parent array means nothing is reachable.
            if (parents == null) {
                return false;
            }
            for (String parent : parents) {
                // A screen listed as its own parent does not count, and a parent must also be
                // declared as an activity of this package.
                if (parent != null && !parent.equals(activity.getClass().getName())
                        && isActivity(activity, parent)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Compares with ActivityInfo.name, the fully qualified class name from the manifest; the
         * package's activities are read again on each call, and a package that cannot be found
         * counts as no match.
         */
        private static boolean isActivity(Activity activity, String className) {
            try {
                final ActivityInfo[] activities = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
                if (activities != null) {
                    for (ActivityInfo info : activities) {
                        if (className.equals(info.name)) {
                            return true;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            return false;
        }
    }
}
