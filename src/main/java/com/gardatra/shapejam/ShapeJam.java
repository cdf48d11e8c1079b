/*
 * Hosts the native game engine in a NativeActivity and gives native code static entry points to
 * Android services, while the native methods carry events and results back to the engine. The most
 * recently created activity is kept in the static instance field, and nearly every static helper
 * dereferences it, so those helpers may only run after onCreate. Work that touches views is posted
 * to the UI thread, and composeEmail blocks its caller until that posted work reports back. The
 * window frame found in onGlobalLayout reaches getFrame callers through wait/notifyAll, and a
 * semaphore makes surfaceCreated wait for the native side's surfaceCreatedDone.
 */
package com.gardatra.shapejam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.sbstrm.appirater.Appirater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ShapeJam extends NativeActivity {

    public native void runOnNativeThread(Runnable r);
    static native void alertCallback(int callback, int button, String text);
    static native void nativeForwardTouch(CCTouch touch);
    private static native void scheduleCallback(int ptr);
    static native void layoutChanged(int x, int y);
    static native void onNotification(int state, String notification[]);
    static native void performBackgroundFetch();

    static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Starts with no permits. surfaceCreatedDone adds one and surfaceCreated takes one, so the UI
     * thread waits until the native side has handled the new surface.
     */
    private static final Semaphore semaphore = new Semaphore(0);
    /**
     * Static, so it outlives each activity; it is only logged and cleared in onCreate.
     */
    private static boolean firstTime = true;

    public static ShapeJam instance = null;
    /**
     * Null until the first global layout, then {x, y, width, height} in window coordinates;
     * guarded by this activity's monitor.
     */
    private int[] frame = null;

    /**
     * created and destroyed together drive isLoaded, and destroyed also stops surfaceCreated from
     * waiting.
     */
    private boolean created = false;
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ShapeJam", "onCreate(): " + firstTime + " state: " + savedInstanceState + " Thread=" + Thread.currentThread());

        firstTime = false;

        // Set before super.onCreate, so static helpers reached while the base class starts up
        // already find this activity.
        instance = this;

        super.onCreate(savedInstanceState);

        ErrorHandling.init();

        Ads.onCreate(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        created = true;
    }

    @Override
    protected void onStart() {
        Log.d("ShapeJam", "onStart");
        super.onStart();
        Ads.onStart(this);
        FlurryAgent.setVersionName(AppConfig.getAppVersion() + " (" + AppConfig.getAppBuild() + ")");
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    @Override
    protected void onResume() {
        Log.d("ShapeJam", "onResume");
        super.onResume();
        CloudMessaging.onResume();
    }
    @Override
    protected void onStop() {
        Log.d("ShapeJam", "onStop");
        super.onStop();
        Ads.onStop(this);
        FlurryAgent.onEndSession(this);
        Log.d("ShapeJam", "onStop FINISHED");
    }
    @Override
    protected void onDestroy() {
        Log.d("ShapeJam", "onDestroy");
        destroyed = true;
        super.onDestroy();
        Mixpanel.flush();
        Billing.onDestroy(this);
        MenuList.onDestroy();
        Ads.onDestroy(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d("ShapeJam", "onNewIntent");
        super.onNewIntent(intent);
        // State 0 marks a notification that arrives while the app runs;
        // checkForStartupNotifications passes 1 for the intent that launched it.
        checkForNotification(0, intent);
    }

    public static void checkForStartupNotifications() {
        final ShapeJam instance = ShapeJam.instance;
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.checkForNotification(1, instance.getIntent());
            }
        });
    }

    public boolean isLoaded() {
        // True only from the end of onCreate until onDestroy begins.
        return created && !destroyed;
    }

    public static int[] getFrame() throws InterruptedException {
        return instance.getFrameImpl();
    }
    /**
     * Blocks the caller until onGlobalLayout has stored a frame; after that it returns at once.
     * The caller gets the same array that was stored, not a new one.
     */
    private int[] getFrameImpl() throws InterruptedException {
        synchronized (this) {
            while (frame == null) {
                wait();
            }
            return frame;
        }
    }
    private void setFrameImpl(int[] frame) {
        synchronized (this) {
            this.frame = frame;
            // notifyAll wakes every thread waiting in getFrameImpl, not only one.
            notifyAll();
        }
    }
    
    @Override
    public void onBackPressed() {
        if (!Ads.onBackPressed()) {
            super.onBackPressed();
        }
    }
    public static void back(){
        instance.finish();
    }

    @Override
    public void onGlobalLayout() {
        super.onGlobalLayout();
        View contentView = findViewById(android.R.id.content);
        // Starts as {0, 0, width, height}; getLocationInWindow overwrites the first two slots with
        // the view's position, so a 1080x1920 view placed 72 pixels down yields {0, 72, 1080,
        // 1920}.
        int frame[] = { 0, 0, contentView.getWidth(), contentView.getHeight() };
        // Find the offset of this view in the parent window
        contentView.getLocationInWindow(frame);
        setFrameImpl(frame);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the active Facebook session if there is one, and then to Billing,
        // whatever the request code.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
        Billing.onActivityResult(this, requestCode, resultCode, data);
    }

    public void forwardMotionEvent(CCTouch touch) {
        nativeForwardTouch(touch);
    }

    /**
     * ptr is passed on unchanged; its meaning is known only to the native side.
     */
    public static void schedule(int ptr) {
        scheduleCallback(ptr);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // Drops the permit of an earlier surface that nobody waited for
        semaphore.drainPermits();
        super.surfaceCreated(holder);
        // After onDestroy has begun, the new surface is never waited on.
        if (!destroyed) {
            // Once the frame is known, block until the native side calls surfaceCreatedDone(),
            // which may come before this point
            if (frame != null) {
                semaphore.acquireUninterruptibly();
            }
        }
    }
    /**
     * Called from the native side. Each call adds one permit, and surfaceCreated drains any
     * leftover permits before it waits.
     */
    public static void surfaceCreatedDone() {
        semaphore.release();
    }

    public static boolean isTablet() {
        return instance.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * The Facebook flag is read on the calling thread; the UI thread then starts StartGameActivity
     * with the delegate address and that flag as extras.
     */
    public static void showStartGameMenu(final long delegateAddress) {
        final boolean hasFacebook = StartGameDelegate.hasFacebook(delegateAddress);

        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putLong("delegate", delegateAddress);
                bundle.putBoolean("hasFacebook", hasFacebook);
                Activity context = ShapeJam.instance;
                Intent intent = new Intent(context, StartGameActivity.class);
                intent.putExtras(bundle);
                // Request code 0; the result comes back through onActivityResult in this class.
                context.startActivityForResult(intent, 0);
            }
        });
    }

    public static void openURL(final String url) {
        instance.runOnUiThread(new Runnable() {
            public void run() {
                // The URL is parsed and opened on the UI thread, so this method returns before the
                // browser starts.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ShapeJam.instance.startActivity(browserIntent);
            }
        });
    }
    
    /**
     * Blocks the calling thread until the UI thread has tried to start a send intent, and returns
     * whether that worked. It returns false when no app handles the intent or the wait is
     * interrupted. It must not be called on the UI thread, where the Runnable would run at once
     * and the later wait would never be notified.
     */
    public static boolean composeEmail(final String[] to, final String subject, final String body) {
        // A one-element array lets the Runnable write a result that the waiting thread can read.
        final boolean[] success = new boolean[] { false };

        final Runnable composeEmail = new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, to);
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, body);
                    intent.setType("text/plain");
                    instance.startActivity(intent);
                    result = true;
                }
                catch (ActivityNotFoundException ex) {
                }
                // this is the Runnable itself, the same object the caller locks and waits on.
                synchronized (this) {
                    success[0] = result;
                    this.notify();
                }
            }
        };

        // The monitor is held before posting, so run cannot reach notify until wait has released
        // it, and the notification is never lost.
        synchronized(composeEmail) {
            instance.runOnUiThread(composeEmail);

            try {
                composeEmail.wait();

                // Result has now been set
                return success[0];
            }
            catch (InterruptedException ex) {
            }
        }
        return false;
    }

    /**
     * Maps dialog button constants to indices into b, and alertCallback reports the index with cb
     * and, for prompts, the edited text. One title gives a positive button; two give negative then
     * positive; three or more give positive, neutral and negative, and any others are ignored. A
     * null or empty b becomes a single OK.
     */
    public static void showDialog(final String title, final String message, String [] b, final boolean prompt, final int cb) {
        if (b == null || b.length == 0) {
            b = new String [] { "OK" };
        }

        final SparseIntArray buttons = new SparseIntArray();
        final String buttonTitles[] = b;

        if (b.length == 1) {
            buttons.put(AlertDialog.BUTTON_POSITIVE, 0);
        }
        else if (b.length == 2) {
            buttons.put(AlertDialog.BUTTON_NEGATIVE, 0);
            buttons.put(AlertDialog.BUTTON_POSITIVE, 1);
        }
        else {
            buttons.put(AlertDialog.BUTTON_POSITIVE, 0);
            buttons.put(AlertDialog.BUTTON_NEUTRAL, 1);
            buttons.put(AlertDialog.BUTTON_NEGATIVE, 2);
        }

        // Uses the start-game screen while it is open, and otherwise the main activity.
        final Activity activity = StartGameActivity.active != null ? StartGameActivity.active : instance;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(title);
                final EditText text;
                if (prompt) {
                    text = new EditText(activity);
                    text.setText(message);
                    // Selects the whole message so that typing replaces it.
                    text.setSelection(0, message.length());
                    builder.setView(text);
                }
                else {
                    text = null;
                    builder.setMessage(message);
                }

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String result = text != null ? text.getText().toString() : null;
                        // which is a button constant; buttons turns it back into the index into b,
                        // e.g. with two titles the positive button reports 1.
                        alertCallback(cb, buttons.get(which), result);
                    }
                };

                // The default of -1 tells an unused button apart from one mapped to index 0.
                if (buttons.get(AlertDialog.BUTTON_POSITIVE, -1) >= 0) {
                    builder.setPositiveButton(buttonTitles[buttons.get(AlertDialog.BUTTON_POSITIVE)], listener);
                }
                if (buttons.get(AlertDialog.BUTTON_NEGATIVE, -1) >= 0) {
                    builder.setNegativeButton(buttonTitles[buttons.get(AlertDialog.BUTTON_NEGATIVE)], listener);
                }
                if (buttons.get(AlertDialog.BUTTON_NEUTRAL, -1) >= 0) {
                    builder.setNeutralButton(buttonTitles[buttons.get(AlertDialog.BUTTON_NEUTRAL)], listener);
                }

                builder.show();
            }
        });
    }

    /**
     * AES in CBC mode with PKCS7 padding and a fixed IV of sixteen zero bytes, matching decrypt,
     * so output only round-trips under the same key. The output is padded to whole 16-byte blocks:
     * 20 input bytes become 32. A key of the wrong length makes init throw.
     */
    public static byte[] encrypt(byte[] text, byte[] key)
            throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        return cipher.doFinal(text);
    }

    /**
     * Throws when text is not a whole number of 16-byte blocks or when the padding is invalid
     * after decryption.
     */
    public static byte[] decrypt(byte[] text, byte[] key)
            throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        return cipher.doFinal(text);
    }

    /**
     * Does nothing before any activity exists; the rating library is always called on the UI
     * thread.
     */
    public static void showRatingPrompt() {
        final ShapeJam context = instance;
        if (context != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Appirater.appLaunched(context);
                }
            });
        }
    }

    /**
     * Flattens the notification bundle into alternating key and value strings and skips non-string
     * values, so {title: "Hi", count: 3} becomes ["title", "Hi"]. An intent without extras or
     * without that bundle produces no call.
     */
    private void checkForNotification(int state, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Bundle alert = extras.getBundle(GcmIntentService.NOTIFICATION_KEY);
            if (alert != null) {
                List<String> notification = new ArrayList<String>();
                for (String key : alert.keySet()) {
                    Object value = alert.get(key);
                    if (value instanceof String) {
                        notification.add(key);
                        notification.add((String) value);
                    }
                }
                String values[] = notification.toArray(new String[notification.size()]);
                onNotification(state, values);
            }
        }
    }
}
