// Stand-in for the Flurry analytics SDK: every call is written to the log under the tag "Flurry".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "Flurry";

    public static void setVersionName(String versionName) {
        Log.i(TAG, "setVersionName " + versionName);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + context.getClass().getSimpleName() + " " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession " + context.getClass().getSimpleName());
    }

    /**
     * Only logs; the Flurry SDK records the event in its session and uploads it later.
     */
    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + parameters);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public static void setGender(byte gender) {
        Log.i(TAG, "setGender " + gender);
    }
}
