// Stand-in for the Chartboost ad SDK: no ad service is reached. Every call is written to the log
// under the tag "Chartboost", and an interstitial is a plain dialog naming its location.
package com.chartboost.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class Chartboost {
    private static final String TAG = "Chartboost";
    private static final Chartboost shared = new Chartboost();

    private Activity activity;
    private AlertDialog interstitial;

    public static Chartboost sharedChartboost() {
        return shared;
    }

    public void onCreate(Activity activity, String appId, String appSignature, ChartboostDefaultDelegate delegate) {
        Log.i(TAG, "onCreate " + appId + " " + appSignature + " firstSession="
                + delegate.shouldRequestInterstitialsInFirstSession());
        this.activity = activity;
    }

    public void onStart(Activity activity) {
        Log.i(TAG, "onStart");
        this.activity = activity;
    }

    public void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    public void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
        interstitial = null;
        this.activity = null;
    }

    public void setImpressionsUseActivities(boolean useActivities) {
        // This stub only logs the setting, so an interstitial is always a dialog. In the
        // Chartboost SDK, true makes impressions show in their own activity.
        Log.i(TAG, "setImpressionsUseActivities " + useActivities);
    }

    public void startSession() {
        Log.i(TAG, "startSession");
    }

    public void cacheInterstitial(String location) {
        Log.i(TAG, "cacheInterstitial " + location);
    }

    public void showInterstitial(String location) {
        Log.i(TAG, "showInterstitial " + location);
        interstitial = new AlertDialog.Builder(activity).setMessage("Ad: " + location).show();
    }

    /** True, and the interstitial is closed, while one that this showed is open. */
    public boolean onBackPressed() {
        if (interstitial == null || !interstitial.isShowing()) {
            return false;
        }
        Log.i(TAG, "onBackPressed closes the interstitial");
        interstitial.dismiss();
        interstitial = null;
        return true;
    }
}
