// The start: runs the game's Java layer on the stand-in device (Robolectric) and the engine
// stand-in. Run it with: mvn -B test -Dtest=StartShapeJam
package com.gardatra.engine;

import com.gardatra.shapejam.AppConfig;
import com.gardatra.shapejam.ShapeJam;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartShapeJam {
    @Test
    public void start() throws InterruptedException {
        ActivityController<ShapeJam> game = Robolectric.buildActivity(ShapeJam.class)
                .create().start().resume().visible();
        System.out.println("Shape Jam started: frame " + Arrays.toString(ShapeJam.getFrame())
                + ", tablet " + ShapeJam.isTablet()
                + ", version " + AppConfig.getAppVersion() + " (" + AppConfig.getAppBuild() + ")");
        game.pause().stop().destroy();
        System.out.println("Shape Jam paused, stopped and destroyed.");
    }
}
