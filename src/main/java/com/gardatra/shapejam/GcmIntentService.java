package com.gardatra.shapejam;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Runs on a worker thread for intents passed on by GcmBroadcastReceiver. Every path must reach
 * completeWakefulIntent, or the wake lock is never released.
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    public static final String NOTIFICATION_KEY = "com.gardatra.shapejam.notification";
    public static final String TAG = "ShapeJam";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An empty bundle skips the notification, but the wake lock is still released below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Only regular GCM messages are handled; all other message types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Post a notification with the pushed alert and refresh the game's data if it is running.
    private void sendNotification(Bundle extras) {
        NotificationManager notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, ShapeJam.class);
        // The whole GCM bundle is handed to ShapeJam under NOTIFICATION_KEY.
        intent.putExtra(NOTIFICATION_KEY, extras);
        // A running ShapeJam is brought to the front and gets this intent, instead of a second
        // instance being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String message = extras.getString("alert");

        Notification n = new Notification.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("Shape Jam")
                .setContentText(message)
                .setAutoCancel(true)  // removed from the status bar when clicked
                .setContentIntent(contentIntent)
                .setVibrate(new long[] { 0, 400 })
                .getNotification();

        // A fixed id means each new push replaces the previous notification rather than adding
        // another.
        notificationManager.notify(NOTIFICATION_ID, n);

        // Data is only refreshed when the activity exists and has loaded; otherwise just the
        // notification is shown.
        if (ShapeJam.instance != null && ShapeJam.instance.isLoaded()) {
            Log.d(TAG, "Performing background fetch");
            ShapeJam.performBackgroundFetch();
        }
        else {
            Log.d(TAG, "Instance is not active");
        }
    }
}
