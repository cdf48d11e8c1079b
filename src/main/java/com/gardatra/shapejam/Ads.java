/*
 * Routes ad calls from the rest of the app to the PlayHaven and Chartboost SDKs, keeping the
 * Activity given to onCreate in a static field that every other method uses. onCreate must run
 * before any other call, because the session, cache and show methods dereference that field and
 * post their work to its UI thread. onDestroy clears the field. Only one PlayHaven placement is
 * held at a time: cachePlayHavenAd preloads it, showPlayHavenAd opens it full screen, and its
 * listener drops it when loading fails or the ad is dismissed. The Chartboost lifecycle methods
 * forward to the shared Chartboost instance.
 */
package com.gardatra.shapejam;

import android.app.Activity;
import android.os.Bundle;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDefaultDelegate;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;

public class Ads {
    private static Activity activity;

	/**
	 * Configures both SDKs; a PlayHavenException is rethrown unchecked, so a failed configure
	 * propagates out of this call.
	 */
	public static void onCreate(Activity activity) {
        Ads.activity = activity;

        try {
		    PlayHaven.configure(activity, PLAYHAVEN_APP_ID, PLAYHAVEN_SECRET);
        } catch(PlayHavenException e) {
            throw new RuntimeException(e);
        }

        Chartboost cb = Chartboost.sharedChartboost();
        cb.onCreate(activity, CHARTBOOST_APP_ID, CHARTBOOST_SIGNATURE, new ChartboostDefaultDelegate() {
            // Declines interstitials during the first app session.
            @Override public boolean shouldRequestInterstitialsInFirstSession() { return false; }
        });

        // Tell Chartboost to use our Activity instance when displaying views.
        cb.setImpressionsUseActivities(true);
	}

	public static void onStart(Activity a) {
        Chartboost.sharedChartboost().onStart(a);
	}

	public static void onStop(Activity a) {
        Chartboost.sharedChartboost().onStop(a);
	}

	public static void onDestroy(Activity a) {
        Chartboost.sharedChartboost().onDestroy(a);
        // The reference is dropped only after Chartboost has been told, so the destroyed Activity
        // is not kept by this class.
        activity = null;
	}

	/* PlayHaven functions */

    private static Placement p;

	public static void startPlayHavenSession() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                OpenRequest open = new OpenRequest();
                open.send(activity);
            }
        });
	}

    /**
     * Each call replaces the held placement with a new one for the given name. The listener resets
     * it to null on failure or dismissal, so showPlayHavenAd then skips it.
     */
    public static void cachePlayHavenAd(final String placement) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                p = new Placement(placement);
                p.setListener(new PlacementListener() {
                    @Override public void contentLoaded(Placement placement) { }
                    @Override public void contentFailed(Placement placement, PlayHavenException exception) {
                        p = null;
                    }
                    @Override public void contentDismissed(Placement placement, PlayHavenView.DismissType dismissType, Bundle closeData) {
                        p = null;
                    }
                });
            	p.preload(activity);
            }
        });
    }

    /**
     * Opens the most recently cached placement full screen, and does nothing if none is held or
     * the listener has cleared it.
     */
    public static void showPlayHavenAd(String show) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(p != null) {
                    activity.startActivity(FullScreen.createIntent(activity, p));
                }
            }
        });
    }

    /* Chartboost functions */

	public static void startChartboostSession() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Chartboost.sharedChartboost().startSession();
            }
        });
	}

    public static void cacheChartboostAd(final String ad) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Chartboost.sharedChartboost().cacheInterstitial(ad);
            }
        });
    }

	public static void showChartboostAd(final String ad) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                System.out.println("SHOWING CHARTBOOST AD");
                Chartboost.sharedChartboost().showInterstitial(ad);
            }
        });
	}

	/**
	 * Passes the back press to Chartboost and returns its result, so the caller can tell whether
	 * an ad handled it.
	 */
	public static boolean onBackPressed() {
		return Chartboost.sharedChartboost().onBackPressed();
	}

    /**
     * Credentials passed to PlayHaven.configure and Chartboost onCreate in onCreate.
     */
    private static final String PLAYHAVEN_APP_ID = "YOUR_PLAYHAVEN_APP_ID";
    private static final String PLAYHAVEN_SECRET = "YOUR_PLAYHAVEN_SECRET";

    private static final String CHARTBOOST_APP_ID = "YOUR_CHARTBOOST_APP_ID";
    private static final String CHARTBOOST_SIGNATURE = "YOUR_CHARTBOOST_SIGNATURE";
}
