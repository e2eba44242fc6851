package com.mivorio.dev459376.app648814;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the layout through the setContentView() hook, puts the
 * layout's toolbar in as action bar when isToolbarEnabled(), with an Up arrow when
 * isParentReachable(), and reports the toolbar colour once through onToolbarSwatchReady (-1: none,
 * there is no palette source).
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /**
     * Label of the screen type; nothing reads it here.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours the window itself; the screens keep the theme's colours.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the top-level screens; NavigationHelper reads it.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once from onCreate with the toolbar colour and its text colour, -1 for none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (isParentReachable()) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        onToolbarSwatchReady(-1, -1);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
        toolbar.setTitle(resId);
    }

    /**
     * Adds nothing; returns show, which tells whether the menu is to be displayed.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return show;
    }

    /**
     * Up (android.R.id.home) closes the screen, back to the one that opened it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Tells whether a screen sits below one of the top-level screens.
     */
    public static class NavigationHelper {
        public NavigationHelper() {
        }

        /**
         * True when the activity's class is not one of its getParentClassNamesArray() entries.
         * styleKey is not used.
         */
        public boolean isReachable(Activity activity, String styleKey) {
            String className = activity.getClass().getName();
            for (String parent : ((MivorioActivity) activity).getParentClassNamesArray()) {
                if (className.equals(parent)) {
                    return false;
                }
            }
            return true;
        }
    }
}
