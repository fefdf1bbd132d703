/*
 * Checks that the launcher intent opens SplashActivity and that, on a first run, the next activity
 * the splash screen starts is GuideActivity.
 */
package com.jalvetor.mymap;

import static org.junit.Assert.assertEquals;

import com.jalvetor.mymap.ui.activity.GuideActivity;
import com.jalvetor.mymap.ui.activity.SplashActivity;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launcherReachesGuideOnFirstRun() throws Exception {
        assertEquals(SplashActivity.class.getName(), launcherIntent().getComponent().getClassName());
        launch(launcherIntent());
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
