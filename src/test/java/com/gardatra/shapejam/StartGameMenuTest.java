/*
 * Tests the start-game menu that ShapeJam opens for delegate address 42. open starts the game,
 * asks for the menu, and builds StartGameActivity from the intent that this started. rows turns
 * each list row into text, and pick clicks a row by position. The friends part is answered by the
 * Engine shadows from users, hasFacebook and isLoaded, which a test sets before or while the menu
 * is open. The Engine shadows record each choice and each release against address 42, and the
 * tests check those records.
 */
package com.gardatra.shapejam;

import static com.gardatra.shapejam.TestSupport.idle;
import static com.gardatra.shapejam.TestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatra.engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartGameMenuTest {
    @Before
    public void freshProcess() {
        // Robolectric renames an instrumented class's static initializer to __staticInitializer__.
        // Rerunning it resets StartGameActivity's static fields, so nothing one test left there
        // reaches the next.
        ReflectionHelpers.callStaticMethod(StartGameActivity.class, "__staticInitializer__");
    }

    /**
     * playsToledo is a string: "true" shows as PLAY and "false" as INVITE.
     */
    private static Map<String, String> friend(String name, String id, String playsToledo) {
        Map<String, String> user = new HashMap<String, String>();
        user.put("name", name);
        user.put("facebookId", id);
        user.put("playsToledo", playsToledo);
        return user;
    }

    private static ActivityController<StartGameActivity> open() {
        ShapeJam game = startGame();
        // 42 is the address that every recorded delegate call carries, as in play[42, 0].
        ShapeJam.showStartGameMenu(42);
        return Robolectric.buildActivity(StartGameActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    /** The rows as the list shows them, once the engine has answered. */
    private static List<String> rows(StartGameActivity menu, boolean waitForEngine) throws Exception {
        // The engine has a single thread. Waiting for an empty task means every task queued before
        // it has run, and idle then runs what those tasks posted to the UI.
        if (waitForEngine) {
            Engine.call(() -> null).get();
            idle();
        }
        ListView list = menu.findViewById(R.id.friends_list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row rather than reuse one.
            View row = adapter.getView(i, null, list);
            TextView title = row.findViewById(R.id.title);
            TextView name = row.findViewById(R.id.friend_name);
            TextView action = row.findViewById(R.id.friend_action);
            // Section rows have a title and friend rows have a name and an action. A row with
            // neither is counted as the loading placeholder.
            rows.add(title != null ? title.getText().toString()
                    : name != null ? name.getText() + " " + action.getText() : "loading");
        }
        return rows;
    }

    private static void pick(StartGameActivity menu, int position) {
        ListView list = menu.findViewById(R.id.friends_list);
        list.performItemClick(null, position, position);
    }

    @Test
    public void withoutFacebookFindFriendsConnects() throws Exception {
        StartGameActivity menu = open().get();
        assertEquals(Arrays.asList("Practice Mode", "Random Opponent", "Find Friends"), rows(menu, true));
        // Find Friends asks to connect but leaves the menu open, while Practice Mode finishes it.
        pick(menu, 2);
        assertFalse(menu.isFinishing());
        pick(menu, 0);
        assertTrue(menu.isFinishing());
        assertEquals("[connectToFacebook[42], playPracticeMode[42]]", Engine.calls().toString());
    }

    @Test
    public void friendsLoadingThenUpdatedCanBeInvitedOrPlayed() throws Exception {
        Engine.hasFacebook = true;
        StartGameActivity menu = open().get();
        // Facebook is connected but nothing is loaded yet, so the friends part shows one loading
        // row.
        assertEquals(Arrays.asList("Practice Mode", "Random Opponent", "loading"), rows(menu, true));

        Engine.isLoaded = true;
        Engine.users = Arrays.asList(friend("Ann", "1", "true"), friend("Bob", "2", "false"));
        // The engine is not waited on below, because updateFriendsList and idle have already run.
        StartGameActivity.updateFriendsList();
        idle();
        assertEquals(Arrays.asList("Practice Mode", "Random Opponent", "Ann PLAY", "Bob INVITE"), rows(menu, false));
        pick(menu, 3);
        assertFalse(menu.isFinishing());
        pick(menu, 2);
        assertTrue(menu.isFinishing());
        // Friend indexes start after the two fixed rows: position 3 gives invite[42, 1] for Bob
        // and position 2 gives play[42, 0] for Ann. Only play finishes the menu.
        assertEquals("[invite[42, 1], play[42, 0]]", Engine.calls().toString());
    }

    @Test
    public void loadedFriendsAreCachedForTheNextOpening() throws Exception {
        Engine.hasFacebook = true;
        Engine.isLoaded = true;
        Engine.users = Arrays.asList(friend("Ann", "1", "true"));
        ActivityController<StartGameActivity> first = open();
        assertEquals(Arrays.asList("Practice Mode", "Random Opponent", "Ann PLAY"), rows(first.get(), true));
        pick(first.get(), 1);
        assertTrue(first.get().isFinishing());
        first.destroy();
        // The engine thread is drained before reading, because release[42] appears only after
        // that.
        Engine.call(() -> null).get();
        assertEquals("[playRandomOpponent[42], release[42]]", Engine.calls().toString());

        // While the engine is busy, the cached friends are shown.
        CountDownLatch busy = new CountDownLatch(1);
        // This task blocks the only engine thread until the latch is counted down, so the second
        // menu's load cannot run.
        Engine.call(() -> { busy.await(); return null; });
        ActivityController<StartGameActivity> second = open();
        // The engine is blocked, so these rows come from the friends cached by the first opening.
        assertEquals(Arrays.asList("Practice Mode", "Random Opponent", "Ann PLAY"), rows(second.get(), false));
        assertTrue(second.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(second.get().isFinishing());
        // Left before its load has run: the delegate is released only after that load.
        second.destroy();
        // Destroying the menu while its load is still queued records no release yet.
        assertEquals("[playRandomOpponent[42], release[42]]", Engine.calls().toString());
        busy.countDown();
        Engine.call(() -> null).get();
        // Once the load has run there is a second release[42], one for each opening.
        assertEquals("[playRandomOpponent[42], release[42], release[42]]", Engine.calls().toString());
    }
}
