// Stand-in for the game's native engine, which is not part of this project and is not rebuilt. Its
// shadows take the place of the app's native methods: every call that the Java layer makes into
// the engine is recorded, in order, with its arguments; the engine's thread runs what is handed to
// it; and the friends, tags and user that its queries answer from are set by a run or a test.
package com.gardatra.engine;

import com.gardatra.shapejam.CCTouch;
import com.gardatra.shapejam.ErrorHandling;
import com.gardatra.shapejam.MenuList;
import com.gardatra.shapejam.Networking;
import com.gardatra.shapejam.Reachability;
import com.gardatra.shapejam.ShapeJam;
import com.gardatra.shapejam.StartGameDelegate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

public class Engine {

    /** A call into the engine: its name and arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<Call>();
    private static ExecutorService thread = Executors.newSingleThreadExecutor();
    private static File folder;

    /** The friends that StartGameDelegate's queries answer from: maps with name, facebookId and playsToledo. */
    public static volatile List<Map<String, String>> users = new ArrayList<Map<String, String>>();
    public static volatile boolean hasFacebook;
    public static volatile boolean isLoaded;
    public static final Map<String, String> tags = new HashMap<String, String>();
    public static final Map<String, String> user = new HashMap<String, String>();

    static void record(String name, Object... args) {
        synchronized (calls) {
            calls.add(new Call(name, args));
        }
    }

    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<Call>(calls);
        }
    }

    /** Runs the task on the engine's own thread, as the engine calls into Java. */
    public static <T> Future<T> call(Callable<T> task) {
        return thread.submit(task);
    }

    /** The file that a crash report is written to, in a temporary folder of the engine's. */
    public static synchronized File crashReport() throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("shapejam-engine").toFile();
        }
        return new File(folder, "crash_report.txt");
    }

    /** Robolectric calls this between tests, through EngineReset. */
    static void reset() {
        synchronized (calls) {
            calls.clear();
        }
        thread.shutdownNow();
        thread = Executors.newSingleThreadExecutor();
        users = new ArrayList<Map<String, String>>();
        hasFacebook = false;
        isLoaded = false;
        tags.clear();
        user.clear();
    }

    @Implements(ShapeJam.class)
    public static class ShadowShapeJam extends ShadowNativeActivity {
        @Implementation
        public void runOnNativeThread(Runnable r) {
            thread.execute(r);
        }

        @Implementation
        protected static void alertCallback(int callback, int button, String text) {
            record("alertCallback", callback, button, text);
        }

        @Implementation
        protected static void nativeForwardTouch(CCTouch touch) {
            record("nativeForwardTouch", touch.action, touch.ids, touch.xs, touch.ys);
        }

        @Implementation
        protected static void scheduleCallback(int ptr) {
            record("scheduleCallback", ptr);
        }

        @Implementation
        protected static void layoutChanged(int x, int y) {
            record("layoutChanged", x, y);
        }

        @Implementation
        protected static void onNotification(int state, String[] notification) {
            record("onNotification", state, notification);
        }

        @Implementation
        protected static void performBackgroundFetch() {
            record("performBackgroundFetch");
        }
    }

    @Implements(StartGameDelegate.class)
    public static class ShadowStartGameDelegate {
        @Implementation protected static void release(long address) { record("release", address); }
        @Implementation protected static int getNumberOfSections(long address) { return 1; }
        @Implementation protected static int getNumberOfRows(long address, int section) { return users.size(); }
        @Implementation protected static Map<String, String> getUser(long address, int section, int index) { return users.get(index); }
        @Implementation protected static List<Map<String, String>> getAllUsers(long address) { return users; }

        @Implementation
        protected static List<Map<String, String>> getFilteredUsers(long address, String name) {
            List<Map<String, String>> found = new ArrayList<Map<String, String>>();
            for (Map<String, String> u : users) {
                if (u.get("name").toLowerCase().contains(name.toLowerCase())) {
                    found.add(u);
                }
            }
            return found;
        }

        @Implementation protected static void playPracticeMode(long address) { record("playPracticeMode", address); }
        @Implementation protected static void playRandomOpponent(long address) { record("playRandomOpponent", address); }
        @Implementation protected static void play(long address, int index) { record("play", address, index); }
        @Implementation protected static void invite(long address, int index) { record("invite", address, index); }
        @Implementation protected static boolean isLoaded(long address) { return isLoaded; }
        @Implementation public static boolean hasFacebook(long address) { return hasFacebook; }
        @Implementation protected static void connectToFacebook(long address) { record("connectToFacebook", address); }
    }

    @Implements(MenuList.class)
    public static class ShadowMenuList {
        @Implementation
        protected static void scrollViewDidScroll(int x, int y) {
            record("scrollViewDidScroll", x, y);
        }
    }

    @Implements(Networking.class)
    public static class ShadowNetworking {
        @Implementation
        protected static void onResult(long cb, String url, boolean success, int statusCode,
                                       byte[] response, String[] responseHeaders, String error) {
            String body = response == null ? null : new String(response, StandardCharsets.UTF_8);
            record("onResult", cb, url, success, statusCode, body, responseHeaders, error);
        }
    }

    @Implements(Reachability.class)
    public static class ShadowReachability extends ShadowBroadcastReceiver {
        @Implementation
        protected static void onChange() {
            record("onChange");
        }
    }

    @Implements(className = "com.gardatra.shapejam.BillingCallbacks")
    public static class ShadowBillingCallbacks {
        @Implementation protected static void onPrice(int cb, String price) { record("onPrice", cb, price); }
        @Implementation protected static void onPriceError(int cb, String errorMessage) { record("onPriceError", cb, errorMessage); }

        @Implementation
        protected static void onPurchase(int cb, String productId, String transactionId, int purchaseState, String signature) {
            record("onPurchase", cb, productId, transactionId, purchaseState, signature);
        }

        @Implementation
        protected static void onPurchaseError(int cb, boolean cancelled, String errorMessage) {
            record("onPurchaseError", cb, cancelled, errorMessage);
        }

        @Implementation protected static void onRestore(int cb) { record("onRestore", cb); }

        @Implementation
        protected static void onRestoreError(int cb, boolean cancelled, String errorMessage) {
            record("onRestoreError", cb, cancelled, errorMessage);
        }
    }

    @Implements(ErrorHandling.class)
    public static class ShadowErrorHandling {
        @Implementation protected static String getCrashReportPath() throws IOException { return crashReport().getPath(); }
        @Implementation protected static String getTagsJson() { return new JSONObject(tags).toString(); }
        @Implementation protected static String getUserJson() { return new JSONObject(user).toString(); }
        @Implementation protected static String getJavaScriptStack() { return ""; }
    }
}
