// Stand-in for the Facebook SDK's Session: sign-in is a service that is not rebuilt here, so nobody
// is ever signed in.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Session {
    public static Session getActiveSession() {
        Log.d("Facebook", "getActiveSession: nobody is signed in");
        return null;
    }

    /**
     * Always returns false and finishes no sign-in, unlike the Facebook SDK, which completes a
     * pending login here.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d("Facebook", "onActivityResult " + requestCode + " " + resultCode + " " + data);
        return false;
    }
}
