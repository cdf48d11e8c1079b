// Stand-in for the PlayHaven ad SDK's session request.
package com.playhaven.android.req;

import android.content.Context;
import android.util.Log;

import com.playhaven.android.PlayHaven;

public class OpenRequest {
    /**
     * Only logs; no request reaches the PlayHaven service.
     */
    public void send(Context context) {
        Log.i(PlayHaven.TAG, "open");
    }
}
