/*
 * Robolectric tests for ShapeJam's dialog, URL and e-mail helpers. show has ShapeJam.showDialog
 * open a dialog through fromEngine and picks it up as the latest AlertDialog. press clicks a
 * button and idles so the answer reaches the engine, whose alertCallback entries are read from
 * Engine.calls(). Each callback carries the id given to show, the pressed button's index in the
 * buttons array, and the prompt's text or null.
 */
package com.gardatra.shapejam;

import static com.gardatra.shapejam.TestSupport.fromEngine;
import static com.gardatra.shapejam.TestSupport.idle;
import static com.gardatra.shapejam.TestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.gardatra.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private static AlertDialog show(String message, String[] buttons, boolean prompt, int cb) throws Exception {
        fromEngine(() -> ShapeJam.showDialog("Title", message, buttons, prompt, cb));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void eachButtonReportsItsIndex() throws Exception {
        startGame();
        // With null buttons the dialog has a single "OK" on the positive slot, reported as index
        // 0.
        AlertDialog one = show("Saved", null, false, 1);
        assertEquals("OK", one.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(one, AlertDialog.BUTTON_POSITIVE);

        // With two buttons the first goes on the negative slot and the second on the positive one.
        // Pressing positive therefore reports index 1.
        AlertDialog two = show("Quit?", new String[] { "No", "Yes" }, false, 2);
        assertEquals("No", two.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(two, AlertDialog.BUTTON_POSITIVE);

        // With three buttons the slots are positive for index 0, neutral for 1 and negative for 2.
        // Neutral reports 1 and negative reports 2, "Never".
        AlertDialog three = show("Rematch?", new String[] { "Yes", "Later", "Never" }, false, 3);
        assertEquals("Later", three.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        press(three, AlertDialog.BUTTON_NEUTRAL);
        press(show("Rematch?", new String[] { "Yes", "Later", "Never" }, false, 4), AlertDialog.BUTTON_NEGATIVE);

        assertEquals("[alertCallback[1, 0, null], alertCallback[2, 1, null], alertCallback[3, 1, null], alertCallback[4, 2, null]]",
                Engine.calls().toString());
    }

    @Test
    public void promptReportsTheTypedText() throws Exception {
        startGame();
        AlertDialog dialog = show("Player", new String[] { "Cancel", "Save" }, true, 9);
        // A prompt puts an EditText in the dialog as its view, prefilled with the message, here
        // "Player".
        EditText text = (EditText) shadowOf(dialog).getView();
        assertEquals("Player", text.getText().toString());
        text.setText("Ann");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The prompt's current text, "Ann", becomes the callback's third argument.
        assertEquals("[alertCallback[9, 1, Ann]]", Engine.calls().toString());
    }

    @Test
    public void openURLShowsThePage() {
        ShapeJam game = startGame();
        // Called directly rather than through fromEngine. idle() then runs any work queued on the
        // main looper before the started intent is read.
        ShapeJam.openURL("http://example.com/help");
        idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/help", intent.getDataString());
    }

    @Test
    public void composeEmailIsTrueOnlyWhenAnAppTakesIt() throws Exception {
        ShapeJam game = startGame();
        // With activity checking on, starting an intent that nothing resolves fails. With no mail
        // app registered, composeEmail therefore returns false.
        shadowOf(game.getApplication()).checkActivities(true);
        String[] to = { "help@example.com" };
        assertFalse(fromEngine(() -> ShapeJam.composeEmail(to, "Hi", "Body")));

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo mail = new ResolveInfo();
        mail.isDefault = true;
        // Registering a default handler for text/plain ACTION_SEND makes the e-mail intent
        // resolvable. composeEmail then returns true and puts the subject and recipients in as
        // extras.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(send, mail);
        assertTrue(fromEngine(() -> ShapeJam.composeEmail(to, "Hi", "Body")));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(to[0], intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
