package com.mivorio.dev710560.app882923;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen under the home screen: sets the screen's layout and toolbar, offers Up to
 * the home screen when the screen is listed there, and hands the toolbar's colours and the
 * delayed ad load to the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Time after onCreate at which onDelayedAdLoad is called. */
    private static final long AD_LOAD_DELAY_MS = 2000;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /** Decides whether a screen's parent, the home screen, can be reached with Up. */
    public static class ParentChecker {
        /**
         * True when the activity is listed among its parent's screens and asks for the
         * "material" navigation style, the toolbar's Up arrow.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            if (!"material".equals(style)) {
                return false;
            }
            String name = activity.getClass().getName();
            for (String entry : activity.getParentClassNamesArray()) {
                if (name.equals(activity.getPackageName() + "." + entry)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names, relative to the package, of the screens under this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colours: its background, and the text colour of the toolbar theme.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        int foregroundColor = themeId == 0 ? -1 : ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), foregroundColor);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called after onCreate with the toolbar's colours; -1 in either value means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Called once, a little after the screen is created, to (re)load its ad. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
        setTitle(resId);
    }

    /** The screens' options menu, once inflated; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                Intent home = new Intent(this, MainActivity.class);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(home);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
