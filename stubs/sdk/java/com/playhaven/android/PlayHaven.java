// Stand-in for the PlayHaven ad SDK: no ad service is reached; every call is written to the log
// under the tag "PlayHaven".
package com.playhaven.android;

import android.content.Context;
import android.util.Log;

public class PlayHaven {
    public static final String TAG = "PlayHaven";

    public static void configure(Context context, String token, String secret) throws PlayHavenException {
        Log.i(TAG, "configure " + token + " " + secret);
    }
}
