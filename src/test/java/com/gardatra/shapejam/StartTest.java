package com.gardatra.shapejam;

import static com.gardatra.shapejam.TestSupport.logs;
import static com.gardatra.shapejam.TestSupport.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startSetsUpTheGameAndStopTidiesUp() throws Exception {
        ActivityController<ShapeJam> controller = Robolectric.buildActivity(ShapeJam.class).setup();
        ShapeJam game = controller.get();
        assertSame(game, ShapeJam.instance);
        assertTrue(game.isLoaded());
        // Robolectric's default display is 320 by 470 dp at mdpi, which gives this frame in
        // pixels.
        assertArrayEquals(new int[] { 0, 0, 320, 470 }, ShapeJam.getFrame());
        assertFalse(ShapeJam.isTablet());
        assertEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());
        assertEquals("ShapeJamExceptionHandler", Thread.getDefaultUncaughtExceptionHandler().getClass().getSimpleName());
        assertTrue(logs("Chartboost").contains("setImpressionsUseActivities true"));
        assertTrue(logs("Flurry").contains("setVersionName 1.0 (1)"));

        controller.pause().stop().destroy();
        assertFalse(game.isLoaded());
        assertTrue(logs("Flurry").contains("onEndSession ShapeJam"));
        assertTrue(logs("Chartboost").contains("onDestroy"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletConfiguration() {
        startGame();
        assertTrue(ShapeJam.isTablet());
    }

    @Test
    public void backClosesAnOpenInterstitialBeforeTheGame() {
        ShapeJam game = startGame();
        Ads.showChartboostAd("Level Complete");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The first back press reaches Chartboost.onBackPressed, which closes the dialog and
        // consumes the press. The second one finishes the game.
        game.onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(game.isFinishing());
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void backFromTheEngineClosesTheGame() {
        ShapeJam game = startGame();
        // A back request coming from the engine finishes the activity directly.
        ShapeJam.back();
        assertTrue(game.isFinishing());
    }
}
