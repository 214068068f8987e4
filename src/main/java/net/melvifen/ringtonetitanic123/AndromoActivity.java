package net.melvifen.ringtonetitanic123;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, sets up the
 * layout's Toolbar as the action bar, and offers Up navigation to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** @return the class names of the parent screens; the first one is the Up target. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar's colours are known.
     *
     * @param color the toolbar's background colour, or -1 if none
     * @param textColor the colour for the controls, or -1 to take the toolbar theme's
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Completes the options menu; the base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent can be reached. */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /**
         * @param activity the screen
         * @param styleName the navigation style
         * @return true when the screen names a parent that this app holds
         */
        boolean isReachable(Activity activity, String styleName) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents.length > 0 && new Intent().setClassName(activity, parents[0])
                    .resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
