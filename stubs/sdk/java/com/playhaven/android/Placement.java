// Stand-in for the PlayHaven ad SDK's placement: preloading reports the content loaded at once.
package com.playhaven.android;

import android.content.Context;
import android.util.Log;

public class Placement {
    private final String placementTag;
    private PlacementListener listener;

    public Placement(String placementTag) {
        this.placementTag = placementTag;
    }

    public String getPlacementTag() {
        return placementTag;
    }

    public void setListener(PlacementListener listener) {
        this.listener = listener;
    }

    /**
     * Reports success synchronously and never calls contentFailed, whereas the PlayHaven SDK loads
     * content over the network and reports later.
     */
    public void preload(Context context) {
        Log.i(PlayHaven.TAG, "preload " + placementTag);
        if (listener != null) {
            listener.contentLoaded(this);
        }
    }
}
