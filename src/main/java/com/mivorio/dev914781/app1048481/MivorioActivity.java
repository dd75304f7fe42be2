package com.mivorio.dev914781.app1048481;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: lays out the screen through its setContentView() hook, sets up the
 * toolbar (the support action bar) from R.attr.toolbar_theme, leads Up to the reachable parent
 * among getParentClassNamesArray(), and makes the AdManager lifecycle calls.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static boolean adsInitialized;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Sets the screen's layout; called by onCreate, so subclasses find their views after super.onCreate. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the activities Up may lead to, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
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

        if (!adsInitialized) {
            adsInitialized = true;
            AdManager.initializeAds(getApplicationContext());
        }

        AdManager.onActivityCreated(this);
    }

    /**
     * The subclass's onCreate has built its views by now, so the toolbar colours are reported here:
     * the theme's colorPrimary and the primary text colour of its toolbar theme (-1 when none).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            int textColor = theme != 0 ? ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme)) : -1;
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), textColor);
        }
    }

    /** The toolbar's background and text colours; -1 means no value. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** The screens' own menu is inflated by then; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent up = ActivityHelper.getParentIntent(this);

            if (up != null) {
                startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /** Called when ads may load after a delay: banners are then loaded at once. */
    public void onDelayedAdLoad() {
        AdManager.setDelayedAdLoading(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdManager.onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.onActivityResumed(this);

        if (AdManager.isDelayedAdLoadingEnabled()) {
            onDelayedAdLoad();
        }
    }

    @Override
    protected void onPause() {
        AdManager.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        AdManager.onActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AdManager.onActivityDestroyed(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        AdManager.onActivityBackPressed(this);
        super.onBackPressed();
    }

    /** Finds the parent activity that Up leads to. */
    public static class ActivityHelper {
        /** True when one of the activity's parent classes is an activity of this app; the flavour is not used. */
        public boolean isReachable(Activity activity, String flavour) {
            return getParentIntent(activity) != null;
        }

        static Intent getParentIntent(Activity activity) {
            if (!(activity instanceof MivorioActivity)) {
                return null;
            }

            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();

            for (int i = 0; parents != null && i < parents.length; i++) {
                Intent intent = new Intent().setClassName(activity, parents[i]);

                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return intent;
                }
            }

            return null;
        }
    }
}
