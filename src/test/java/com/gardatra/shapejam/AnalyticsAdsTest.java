/*
 * Robolectric tests that the analytics, ad and rating glue passes calls through to the wrapper
 * classes. Each test starts the game with TestSupport.startGame and invokes the static entry
 * points through fromEngine. It then checks what the wrappers wrote to TestSupport.logs, or which
 * activity or dialog the shadowed game opened. Log assertions look only at a slice of a log,
 * either the newest entries or a fixed range, so entries written earlier in the run do not affect
 * them.
 */
package com.gardatra.shapejam;

import static com.gardatra.shapejam.TestSupport.fromEngine;
import static com.gardatra.shapejam.TestSupport.idle;
import static com.gardatra.shapejam.TestSupport.logs;
import static com.gardatra.shapejam.TestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.playhaven.android.view.FullScreen;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAdsTest {
    @Test
    public void flurryGetsEventsUserAndKnownGenders() throws Exception {
        startGame();
        fromEngine(() -> Flurry.logEvent("game_won", Collections.singletonMap("mode", "practice")));
        fromEngine(() -> Flurry.setUserId("u42"));
        fromEngine(() -> Flurry.setGender("M"));
        fromEngine(() -> Flurry.setGender("f"));
        // Only M and F map to a gender, in any letter case: "M" logs 1 and "f" logs 0. "unknown"
        // logs nothing, which is why five calls leave four expected entries.
        fromEngine(() -> Flurry.setGender("unknown"));
        assertEquals(Arrays.asList("logEvent game_won {mode=practice}", "setUserId u42", "setGender 1", "setGender 0"),
                logs("Flurry").subList(logs("Flurry").size() - 4, logs("Flurry").size()));
    }

    @Test
    public void mixpanelGetsTraitsAsStrings() throws Exception {
        startGame();
        // LinkedHashMap keeps insertion order, so the JSON in the expected lines lists level,
        // ratio and name in that order.
        Map<String, Object> traits = new LinkedHashMap<String, Object>();
        traits.put("level", 3.0);
        traits.put("ratio", 2.5);
        traits.put("name", "Ann");
        Mixpanel.initialize("token");
        Mixpanel.identify("u42");
        Mixpanel.setTraits(traits);
        Mixpanel.track("game_won", Collections.singletonMap("score", 12));
        Mixpanel.increment(Collections.<String, Number>singletonMap("games", 1));
        Mixpanel.flush();
        // The whole Mixpanel log is compared, each entry prefixed by the token. Trait and event
        // values become strings, and a whole double loses its fraction: 3.0 becomes "3" while 2.5
        // stays "2.5" and 12 becomes "12". identify reaches both the event and the people side.
        // Traits go to both super properties and people.set. The increment map is logged in
        // Map.toString form rather than as JSON.
        assertEquals(Arrays.asList("token identify u42", "token people.identify u42",
                "token registerSuperProperties {\"level\":\"3\",\"ratio\":\"2.5\",\"name\":\"Ann\"}",
                "token people.set {\"level\":\"3\",\"ratio\":\"2.5\",\"name\":\"Ann\"}",
                "token track game_won {\"score\":\"12\"}", "token people.increment {games=1}", "token flush"), logs("Mixpanel"));
    }

    @Test
    public void adsAreCachedAndShown() throws Exception {
        ShapeJam game = startGame();
        fromEngine(Ads::startPlayHavenSession);
        fromEngine(() -> Ads.cachePlayHavenAd("main_menu"));
        fromEngine(() -> Ads.showPlayHavenAd("main_menu"));
        // Showing a PlayHaven placement starts the FullScreen activity and passes the placement
        // name as the PLACEMENT_TAG extra.
        Intent shown = shadowOf(game).getNextStartedActivity();
        assertEquals(FullScreen.class.getName(), shown.getComponent().getClassName());
        assertEquals("main_menu", shown.getStringExtra(FullScreen.PLACEMENT_TAG));

        fromEngine(Ads::startChartboostSession);
        fromEngine(() -> Ads.cacheChartboostAd("Level Complete"));
        fromEngine(() -> Ads.showChartboostAd("Level Complete"));
        // A Chartboost interstitial appears as a dialog instead of a new activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("startSession", "cacheInterstitial Level Complete", "showInterstitial Level Complete"),
                logs("Chartboost").subList(logs("Chartboost").size() - 3, logs("Chartboost").size()));
        // The PlayHaven log is read at positions 1 and 2, skipping its first entry.
        assertEquals(Arrays.asList("open", "preload main_menu"), logs("PlayHaven").subList(1, 3));
    }

    @Test
    public void ratingPromptOpensTheStorePage() throws Exception {
        ShapeJam game = startGame();
        // Resetting the shadow first means a dialog left over from startGame cannot pass the null
        // check below.
        ShadowAlertDialog.reset();
        fromEngine(ShapeJam::showRatingPrompt);
        fromEngine(ShapeJam::showRatingPrompt);
        // The first two calls show no prompt, and only the third opens one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        fromEngine(ShapeJam::showRatingPrompt);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() runs any work the click queued before the started intent is read.
        idle();
        assertEquals("market://details?id=com.gardatra.shapejam", shadowOf(game).getNextStartedActivity().getDataString());
    }
}
