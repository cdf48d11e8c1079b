/*
 * On resume, checks whether Google Play services can be used on the device of ShapeJam.instance. A
 * problem the user can fix shows Google's resolution dialog, while any other problem is only
 * logged and push messages stay off.
 */
package com.gardatra.shapejam;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Push messages need Google Play services; on resume the user is offered to get it when it is
 * missing.
 */
public class CloudMessaging {
    public static void onResume() {
        ShapeJam activity = ShapeJam.instance;
        // ShapeJam.instance is both the context for the check and the dialog's owner, so the
        // resolution result comes back to that activity under PLAY_SERVICES_RESOLUTION_REQUEST.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        ShapeJam.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("ShapeJam", "Google Play services is not supported: this device gets no push messages.");
            }
        }
    }
}
