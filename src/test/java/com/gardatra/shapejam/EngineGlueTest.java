/*
 * Robolectric tests for the glue between ShapeJam and the engine: ErrorHandling's crash reports,
 * Reachability's forwarding of connectivity changes, ShapeJam's encrypt and decrypt, the engine
 * thread, and the surface handshake. Engine.calls() records the callbacks the glue makes into the
 * engine. Engine.call runs a task on the same thread as runOnNativeThread and returns a future.
 * The surface part checks that surfaceCreated waits for the surfaceCreatedDone meant for the
 * current surface, whether that signal arrives after it starts waiting or before.
 */
package com.gardatra.shapejam;

import static com.gardatra.shapejam.TestSupport.idle;
import static com.gardatra.shapejam.TestSupport.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gardatra.engine.Engine;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EngineGlueTest {
    @Test
    public void crashReportIsWrittenAndThePreviousHandlerStillCalled() throws Exception {
        startGame();
        AtomicReference<Throwable> previous = new AtomicReference<Throwable>();
        // The handler is installed before ErrorHandling.init, which chains to it. Calling the new
        // default handler must therefore write a report and still pass the same throwable on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.set(e));
        ErrorHandling.init();
        Engine.tags.put("device", "robolectric");
        Engine.user.put("id", "u42");
        Throwable crash = new RuntimeException("outer", new IllegalStateException());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, previous.get());

        List<String> lines = Files.readAllLines(Engine.crashReport().toPath(), StandardCharsets.UTF_8);
        // Report layout: a 32-character first line, then type, message and "Type: message". Next
        // come tags and user_info, each a JSON line closed by "---", then "java_exception", the
        // exception chain as one JSON line, and a final "---".
        assertEquals(32, lines.get(0).length());
        assertEquals(List.of("RuntimeException", "outer", "RuntimeException: outer", "tags", "{\"device\":\"robolectric\"}",
                "---", "user_info", "{\"id\":\"u42\"}", "---", "java_exception"), lines.subList(1, 11));
        JSONArray chain = new JSONArray(lines.get(11));
        // The chain is ordered outermost first, so index 1 is the cause. A null message is written
        // as "(empty)", and module is the exception's package.
        JSONObject cause = chain.getJSONObject(1);
        assertEquals("RuntimeException outer", chain.getJSONObject(0).getString("type") + " " + chain.getJSONObject(0).getString("value"));
        assertEquals("IllegalStateException (empty) java.lang", cause.getString("type") + " " + cause.getString("value") + " " + cause.getString("module"));
        JSONArray frames = cause.getJSONObject("stacktrace").getJSONArray("frames");
        // Frames run in reverse of Java's stack order. The method that built the cause, this test,
        // comes last.
        JSONObject innermost = frames.getJSONObject(frames.length() - 1);
        assertEquals("crashReportIsWrittenAndThePreviousHandlerStillCalled", innermost.getString("function"));
        assertTrue(innermost.getBoolean("in_app"));
        assertEquals("---", lines.get(12));
    }

    @Test
    public void reachabilityIsForwardedOnlyWhileTheGameIsLoaded() {
        // setup() creates, starts and resumes the activity, which registers Reachability's
        // receiver. One connectivity broadcast then gives exactly one onChange.
        ActivityController<ShapeJam> controller = Robolectric.buildActivity(ShapeJam.class).setup();
        Context app = controller.get().getApplicationContext();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("[onChange[]]", Engine.calls().toString());
        assertTrue(Reachability.isCurrentlyReachable());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // No broadcast is sent after the network is cleared, so isCurrentlyReachable reads the
        // active network on each call.
        assertFalse(Reachability.isCurrentlyReachable());

        controller.pause().stop().destroy();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // After destroy the list still holds only the first onChange, so the receiver no longer
        // forwards.
        assertEquals("[onChange[]]", Engine.calls().toString());
    }

    @Test
    public void encryptAndDecryptRoundTrip() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] text = "{\"coins\":250}".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = ShapeJam.encrypt(text, key);
        // 13 bytes of text come out as 16 with this 16-byte key, and decrypting them restores the
        // original bytes.
        assertEquals(16, encrypted.length);
        assertNotEquals(new String(text, StandardCharsets.UTF_8), new String(encrypted, StandardCharsets.ISO_8859_1));
        assertArrayEquals(text, ShapeJam.decrypt(encrypted, key));
        startGame();
        assertFalse(AppConfig.isSimulator());
    }

    @Test
    public void engineThreadScheduleAndSurfaceHandshake() throws Exception {
        ShapeJam game = startGame();
        AtomicReference<Thread> ranOn = new AtomicReference<Thread>();
        // Calling schedule on the engine thread records scheduleCallback with the same value.
        game.runOnNativeThread(() -> {
            ranOn.set(Thread.currentThread());
            ShapeJam.schedule(7);
        });
        // The callable compares threads on the engine side, and get() blocks until it has run.
        assertTrue(Engine.call(() -> ranOn.get() == Thread.currentThread()).get());
        assertEquals("[scheduleCallback[7]]", Engine.calls().toString());

        // Once the frame is known, surfaceCreated waits for the engine's surfaceCreatedDone for
        // this surface, not for that of an earlier surface that nobody waited for.
        ShapeJam.surfaceCreatedDone();
        // A SurfaceView built on the game supplies a real holder to hand to surfaceCreated.
        SurfaceHolder holder = new SurfaceView(game).getHolder();
        Thread surface = new Thread(() -> game.surfaceCreated(holder));
        surface.start();
        // Polls for up to about ten seconds until surfaceCreated blocks. The stale signal sent
        // above must not release it.
        for (int tries = 0; surface.getState() != Thread.State.WAITING && tries < 5000; tries++) {
            Thread.sleep(2);
        }
        assertEquals(Thread.State.WAITING, surface.getState());
        // This second signal belongs to the current surface and lets the thread finish.
        ShapeJam.surfaceCreatedDone();
        surface.join(10000);
        assertFalse(surface.isAlive());

        // The engine may be done with the surface before surfaceCreated waits for it.
        SurfaceHolder handedOn = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getSurface")) {
                        Engine.call(() -> { ShapeJam.surfaceCreatedDone(); return null; }).get();
                    }
                    return method.invoke(holder, args);
                });
        surface = new Thread(() -> game.surfaceCreated(handedOn));
        surface.start();
        surface.join(10000);
        // The thread ending within the join timeout shows that surfaceCreated does not wait again
        // for a signal that has already come.
        assertFalse(surface.isAlive());
    }
}
