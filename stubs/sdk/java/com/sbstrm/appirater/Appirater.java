// Stand-in for the Appirater library: a small rating prompt. Launches are counted in
// SharedPreferences; from LAUNCHES_UNTIL_PROMPT on, a dialog offers to rate the app on its store
// page, to remind later (the count starts over) or never to ask again.
package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class Appirater {
    public static final int LAUNCHES_UNTIL_PROMPT = 3;
    private static final String PREFS = "appirater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DONT_SHOW = "dont_show_again";

    public static void appLaunched(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONT_SHOW, false)) {
            return;
        }
        int launches = prefs.getInt(LAUNCH_COUNT, 0) + 1;
        prefs.edit().putInt(LAUNCH_COUNT, launches).apply();
        // Counts launches only; the Appirater library also waits a set number of days after the
        // first launch before prompting.
        if (launches < LAUNCHES_UNTIL_PROMPT) {
            return;
        }

        CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    prefs.edit().putInt(LAUNCH_COUNT, 0).apply();
                    return;
                }
                prefs.edit().putBoolean(DONT_SHOW, true).apply();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                }
            }
        };
        new AlertDialog.Builder(context)
                .setTitle("Rate " + name)
                .setMessage("If you enjoy playing " + name + ", would you mind taking a moment to rate it?")
                .setPositiveButton("Rate " + name, listener)
                .setNeutralButton("Remind me later", listener)
                .setNegativeButton("No, thanks", listener)
                .show();
    }
}
