package com.mivorio.dev459376.app648814;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: there is none, so no ad ever shows. Banner containers stay empty
 * and hidden, and an action waiting for an interstitial runs at once, once.
 */
public final class AdHelper {
    /**
     * Set while an interstitial request is under way; onAdClosed clears it.
     */
    private static boolean adShowing;

    private AdHelper() {
    }

    /**
     * An interstitial that never has an ad, so InterstitialHelperBase.show runs the action at
     * once.
     */
    private static final class NoAdInterstitial extends InterstitialHelperBase {
        @Override
        protected int getState() {
            return AdState.AFTER_SHOW;
        }

        @Override
        protected boolean isAvailable() {
            return false;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            return false;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return false;
        }
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void loadBanner(Activity activity, LinearLayout container,
            AdConfig.Location location) {
        loadBanner(activity, container);
    }

    /**
     * Runs action after the interstitial, which never shows: at once.
     */
    public static void runAction(Activity activity, IntentAction action) {
        adShowing = true;
        new NoAdInterstitial().show(activity, action);
    }

    /**
     * Resets the ad pacing when a screen comes back; there is none to reset.
     */
    public static void onActivityRestart() {
    }

    public static void onAdClosed() {
        adShowing = false;
    }

    /**
     * Nothing is held for the activity.
     */
    public static void release(Activity activity) {
    }
}
