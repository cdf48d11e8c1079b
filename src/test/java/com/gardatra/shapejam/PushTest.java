/*
 * Drives push messages end to end under Robolectric. push broadcasts a GCM receive intent, checks
 * that it was handed on to GcmIntentService under a held wake lock, then runs that service and
 * checks the lock was released. The tests read what the service posted from the shadow
 * NotificationManager, and what it sent the engine from Engine.calls(), which starts empty in each
 * test. They then follow a notification's tap back into ShapeJam. A last test covers the dialog
 * shown when the Play services package is absent.
 */
package com.gardatra.shapejam;

import static com.gardatra.shapejam.TestSupport.idle;
import static com.gardatra.shapejam.TestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.PowerManager;

import com.gardatra.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** Broadcasts a GCM message and runs the service that the receiver hands it to. */
    private static Application push(Intent message) {
        // push reads ShapeJam.instance, so each test creates a ShapeJam before its first push.
        Application app = (Application) ShapeJam.instance.getApplicationContext();
        // The RECEIVE action and the app's package as category route the broadcast to the app's
        // receiver. setAction and addCategory change the caller's Intent and return it, so its
        // extras travel along.
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("com.gardatra.shapejam"));
        idle();
        // Robolectric queues started services and this takes the oldest off the queue. Each push
        // therefore checks the one start that its own broadcast caused.
        Intent handedOn = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), handedOn.getComponent().getClassName());
        // The wake lock must be held while the service is pending, and released once the service
        // has handled the intent.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // handleIntent runs the service's work on the test thread, so whatever it posts or records
        // is in place when this returns.
        Robolectric.buildIntentService(GcmIntentService.class, handedOn).create().handleIntent();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        return app;
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageIsNotifiedAndTheTapReachesTheGame() {
        ActivityController<ShapeJam> controller = Robolectric.buildActivity(ShapeJam.class).setup();
        Application app = push(new Intent().putExtra("alert", "Ann played her turn"));

        // The service posts under the fixed NOTIFICATION_ID, so this reads the one notification
        // that the latest push left.
        Notification notification = shadowOf(notifications(app)).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Shape Jam", shadowOf(notification).getContentTitle());
        assertEquals("Ann played her turn", shadowOf(notification).getContentText());
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        // While the activity still runs, the service also asks the engine for a background fetch.
        // The second test shows there is none once the game is gone.
        assertEquals("[performBackgroundFetch[]]", Engine.calls().toString());

        // The content PendingIntent's saved Intent is what a tap would send, and it must open
        // ShapeJam.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ShapeJam.class.getName(), tap.getComponent().getClassName());
        // The tap goes in through onNewIntent and also becomes the activity's current intent
        // before the startup check runs. idle then runs whatever those steps posted.
        controller.newIntent(tap);
        controller.get().setIntent(tap);
        ShapeJam.checkForStartupNotifications();
        idle();
        // Each onNotification passes a state, 0 and then 1, and the extras flattened to key,
        // value.
        assertEquals("[performBackgroundFetch[], onNotification[0, [alert, Ann played her turn]], "
                + "onNotification[1, [alert, Ann played her turn]]]", Engine.calls().toString());

        // A second push while the first is still showing: its tap carries the second push.
        push(new Intent().putExtra("alert", "Bo played"));
        // The ID is the same, so the second notification replaces the first, and its tap carries
        // the newer bundle under NOTIFICATION_KEY.
        notification = shadowOf(notifications(app)).getNotification(GcmIntentService.NOTIFICATION_ID);
        tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Bo played", tap.getBundleExtra(GcmIntentService.NOTIFICATION_KEY).getString("alert"));
    }

    @Test
    public void otherMessagesPostNothing() {
        ActivityController<ShapeJam> controller = Robolectric.buildActivity(ShapeJam.class).setup();
        // The activity is destroyed first, so the game is not loaded when these messages arrive.
        controller.pause().stop().destroy();
        Application app = push(new Intent().putExtra("message_type", "deleted_messages"));
        // The service is also run directly with an empty extras bundle, which must post nothing
        // either.
        Robolectric.buildIntentService(GcmIntentService.class, new Intent().putExtras(new Bundle())).create().handleIntent();
        assertEquals(0, shadowOf(notifications(app)).size());

        // A message while the game is not loaded is notified, without a fetch.
        push(new Intent().putExtra("alert", "Your turn"));
        assertEquals(1, shadowOf(notifications(app)).size());
        // No call reaches the engine: neither a fetch nor an onNotification.
        assertEquals("[]", Engine.calls().toString());
    }

    @Test
    public void resumeWithoutPlayServicesOffersToGetIt() {
        // A fresh Robolectric package manager lacks com.google.android.gms, so starting the game
        // shows the dialog.
        ShapeJam game = startGame();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button must open the store page for the package, as a request for a result
        // under PLAY_SERVICES_RESOLUTION_REQUEST.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(ShapeJam.PLAY_SERVICES_RESOLUTION_REQUEST, request.requestCode);
        assertEquals("market://details?id=com.google.android.gms", request.intent.getDataString());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(game.getPackageManager()).installPackage(playServices);
        // reset forgets the earlier dialog, so the null check sees only what the second start
        // shows.
        ShadowAlertDialog.reset();
        startGame();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
