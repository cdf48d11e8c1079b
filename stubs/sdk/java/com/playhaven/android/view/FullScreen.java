// Stand-in for the PlayHaven ad SDK's full-screen ad: a screen that names its placement.
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.playhaven.android.Placement;
import com.playhaven.android.PlayHaven;

public class FullScreen extends Activity {
    public static final String PLACEMENT_TAG = "placementTag";

    public static Intent createIntent(Context context, Placement placement) {
        return new Intent(context, FullScreen.class).putExtra(PLACEMENT_TAG, placement.getPlacementTag());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tag = getIntent().getStringExtra(PLACEMENT_TAG);
        Log.i(PlayHaven.TAG, "show " + tag);
        // Shows only a text naming the placement tag, where PlayHaven's full-screen activity
        // displays the placement's ad content.
        TextView text = new TextView(this);
        text.setText("Ad: " + tag);
        setContentView(text);
    }
}
