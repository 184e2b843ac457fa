/*
 * Base activity for the app's pages. onCreate asks the subclass for its layout through the
 * abstract setContentView(), then installs the layout's Toolbar when isToolbarEnabled() is true,
 * and shows the Up arrow when the page is a detail page or has a reachable parent. onResume logs
 * the screen from the two analytics hooks. Pressing Up either just finishes the page or first
 * starts its parent. ParentActivityChecker tests the same parent class names against the app's
 * declared activities.
 */
package com.mivorio.dev842139.app1022815;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

/**
 * The base of every page. A page gives its layout in setContentView() and overrides the hooks it
 * changes; the base sets up the Toolbar, the title and the Up navigation.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final String TAG = "MivorioActivity";

    /**
     * Called from onCreate before the Toolbar lookup, so a page that enables the toolbar must put
     * R.id.toolbar in the layout set here.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() { return false; }

    protected boolean isParentReachable() { return false; }

    protected boolean isDetailActivity() { return false; }

    protected boolean getHandleCustomWindowColor() { return false; }

    protected String getActivityTypeForAnalytics() { return getClass().getSimpleName(); }

    protected String getActivityTitleForAnalytics() { return String.valueOf(getTitle()); }

    public String[] getParentClassNamesArray() { return new String[0]; }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // Must follow setContentView(); before that, findViewById has no layout to search.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        // Null when the page neither installed a Toolbar nor got an action bar from its theme; the
        // Up arrow is then skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No analytics service here: the screen is logged instead.
        Log.i(TAG, "Screen: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail page returns to the page that opened it; any other page starts its parent.
            if (!isDetailActivity() && isParentReachable()) {
                // Starts the first entry of getParentClassNamesArray(), so a page that reports a
                // reachable parent needs at least one name there.
                Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                // With FLAG_ACTIVITY_CLEAR_TOP, an instance of the parent already in the task is
                // brought forward and the pages above it are closed, so no second copy is stacked.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Runs for both kinds of page; returning true marks the Up item as handled, so the
            // superclass never sees it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ParentActivityChecker {
        /** True when one of the activity's parent class names is an activity of this app. */
        public boolean isReachable(MivorioActivity activity, String theme) {
            // Tries the names in order and stops at the first that resolves; an empty array gives
            // false.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException when no activity with this
                    // class name is declared in the app's package.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app
                }
            }
            return false;
        }
    }
}
