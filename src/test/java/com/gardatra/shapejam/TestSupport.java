/*
 * Helpers shared by the tests: starting ShapeJam, running the main looper, running code on the
 * engine's single thread, waiting for recorded engine calls, and reading Robolectric's captured
 * log. The engine helpers keep running the main looper while they wait, so engine-thread code that
 * posts to the UI thread is served instead of left queued.
 */
package com.gardatra.shapejam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardatra.engine.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

final class TestSupport {
    static ShapeJam startGame() {
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(ShapeJam.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the call on the engine's thread, as the engine calls into Java, while the UI thread runs. */
    static <T> T fromEngine(Callable<T> call) throws Exception {
        Future<T> result = Engine.call(call);
        // The UI thread is run between polls, so a task that waits on it can still finish.
        while (!result.isDone()) {
            idle();
            Thread.sleep(1);
        }
        return result.get();
    }

    /** As above, for a call that returns nothing; the UI thread then runs what it posted. */
    static void fromEngine(Runnable call) throws Exception {
        fromEngine(() -> {
            call.run();
            return null;
        });
        idle();
    }

    /** Runs the UI thread until the engine has had count calls of that name (ten seconds at most). */
    static List<Engine.Call> until(String name, int count) throws InterruptedException {
        List<Engine.Call> found = new ArrayList<Engine.Call>();
        // Robolectric's clock stands still in instrumented code, so the wait is counted in tries.
        for (int tries = 0; found.size() < count && tries < 5000; tries++) {
            idle();
            Thread.sleep(2);
            // found is rebuilt from a fresh copy on each try, so it counts all matching calls so
            // far. After 5000 tries of at least 2 ms each, the helper returns even if fewer than
            // count were found.
            found.clear();
            for (Engine.Call call : Engine.calls()) {
                if (call.name.equals(name)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
