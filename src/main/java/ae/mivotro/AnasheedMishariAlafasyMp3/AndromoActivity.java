/*
 * Subclasses supply the layout, the toolbar switch, the reachability flag and the parent names,
 * and the shared base wires them into the AppCompat action bar. The order in onCreate matters: the
 * layout must exist before the toolbar is looked up, and the toolbar must be installed before
 * getSupportActionBar is read. Up navigation and ParentChecker both resolve parents through
 * findParentClass, so the Up button and the reachability answer rest on the same list of class
 * names.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the list and episode screens. onCreate lets the screen set its layout through
 * setContentView(), installs the layout's Toolbar as the action bar when isToolbarEnabled(), and
 * shows the Up button when isParentReachable(). Up leads to the first class of
 * getParentClassNamesArray() that exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate before anything is looked up. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the Up parents, first existing one wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so that the AppCompat delegate exists before the layout is set
        // and the action bar is queried.
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar gives null here, and the screen then keeps whatever
            // action bar its theme supplies, which may be none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // This is read after setSupportActionBar, so it returns the toolbar when one was
        // installed. It is null when the theme has no action bar and no toolbar was set, and then
        // Up is not shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Reports the toolbar colours once the screen is built: no swatch is taken, so both are -1. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    /** Toolbar background and title colours; -1 stands for no colour. */
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
    }

    /** Called when the ad network is ready to fill the screen's ad layouts again. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** The screens inflate their own items first; the menu is shown when displayMenu is set. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean displayMenu) {
        // The result is false whenever displayMenu is false, whatever the superclass answers. The
        // inflater is not used here.
        return super.onCreateOptionsMenu(menu) && displayMenu;
    }

    /** Up goes to the first parent class that exists, clearing the screens above it. */
    @Override
    public boolean onSupportNavigateUp() {
        Intent upIntent = getSupportParentActivityIntent();
        // None of the parent names resolved, so returning false reports Up as not handled.
        if (upIntent == null) {
            return false;
        }
        // CLEAR_TOP brings forward an instance of the parent already in the task and removes the
        // screens above it, instead of stacking a new copy.
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(upIntent);
        // finish() also closes this screen in the case where the parent was not on the back stack
        // and was started fresh.
        finish();
        return true;
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // This override replaces the support library's manifest-based lookup, so the parent comes
        // only from getParentClassNamesArray().
        Class<?> parentClass = findParentClass(getParentClassNamesArray());
        return parentClass != null ? new Intent(this, parentClass) : null;
    }

    /**
     * Names are tried in array order and the first that Class.forName can load wins. A null or
     * empty array, or one where no name loads, gives null. For example, {"a.Missing", "a.Home"}
     * gives a.Home when only that class exists.
     */
    static Class<?> findParentClass(String[] classNames) {
        if (classNames != null) {
            for (String className : classNames) {
                try {
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
        }
        return null;
    }

    /**
     * Tells whether a screen's Up button leads anywhere: one of its parent classes exists. The
     * style names the navigation look and does not change the answer.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String style) {
            // A screen that is not an AndromoActivity never counts as reachable, because it offers
            // no parent names.
            return activity instanceof AndromoActivity
                    && findParentClass(((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }
    }
}
