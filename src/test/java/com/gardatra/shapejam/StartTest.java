package com.gardatra.shapejam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startReportsFrameVersionAndPhone() throws Exception {
        ActivityController<ShapeJam> controller = Robolectric.buildActivity(ShapeJam.class).setup();
        assertArrayEquals(new int[] { 0, 0, 320, 470 }, ShapeJam.getFrame());
        assertFalse(ShapeJam.isTablet());
        assertEquals("1.0", AppConfig.getAppVersion());
        assertEquals("1", AppConfig.getAppBuild());
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletConfiguration() {
        Robolectric.buildActivity(ShapeJam.class).setup();
        assertTrue(ShapeJam.isTablet());
    }
}
