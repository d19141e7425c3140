package com.oblario.motuo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content view through the no-arg setContentView()
 * hook, the action bar shows the title given to setToolbarTitle, Up leads to the first reachable
 * parent screen, and the screen gets the toolbar colours through onToolbarSwatchReady once its own
 * onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    // Ads are loaded a moment after the screen is created, so they don't delay its first frame.
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen named by class name is one this app can open.
     */
    public static class ParentReachabilityChecker {
        public ParentReachabilityChecker() {
        }

        /**
         * A full class name, or one relative to the package (".Name" or "Name"), is reachable when
         * the app declares an activity of that name.
         */
        public boolean isReachable(Context context, String className) {
            if (context == null || className == null || className.length() == 0) {
                return false;
            }
            try {
                context.getPackageManager().getActivityInfo(
                        new ComponentName(context.getPackageName(), fullName(context, className)), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        static String fullName(Context context, String className) {
            String packageName = context.getPackageName();
            return className.startsWith(".") ? packageName + className
                    : className.indexOf('.') < 0 ? packageName + "." + className : className;
        }
    }

    private final ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(getReachableParentClassName() != null);
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screen's onCreate has inflated its views by now, so it can colour them.
        int swatchColor = -1;
        int titleColor = -1;
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            swatchColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme == 0) {
                toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.actionBarTheme);
            }
            if (toolbarTheme != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        onToolbarSwatchReady(swatchColor, titleColor);

        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Sets the screen's layout; called by onCreate.
     */
    protected abstract void setContentView();

    /**
     * The title shown in the action bar.
     */
    public void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /**
     * Called once the toolbar colours are known; -1 means a colour is unknown.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    /**
     * Called a moment after the screen was created, to load its ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu that the screen has inflated.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = getReachableParentClassName();
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class of getParentClassNamesArray() that can be opened, or null when Up is off.
     */
    private String getReachableParentClassName() {
        if (isParentReachable()) {
            String[] names = getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    if (parentChecker.isReachable(this, name)) {
                        return ParentReachabilityChecker.fullName(this, name);
                    }
                }
            }
        }
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
