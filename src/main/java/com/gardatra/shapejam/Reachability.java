/*
 * Passes network-change broadcasts to a native callback once the game instance exists and has
 * loaded, and answers reachability queries from that instance's active network.
 */
package com.gardatra.shapejam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Reachability extends BroadcastReceiver {

    private static native void onChange();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts arriving before loading finishes are dropped rather than queued.
        if( ( ShapeJam.instance != null ) && ( ShapeJam.instance.isLoaded() ) ) {
            onChange();
        }
    }

    public static boolean isCurrentlyReachable() {
        ConnectivityManager cm = ( ConnectivityManager )
                ShapeJam.instance.getSystemService( Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null network counts as unreachable; a network still connecting counts as reachable.
        return ( netInfo != null && netInfo.isConnectedOrConnecting() );
    }
}
