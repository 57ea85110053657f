package com.teldevio.android.app;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stand-ins and the app from its manifest, follows the
 * activities it opens, prints the texts on the screen that shows last and draws it to
 * target/screens/start.png. Not a test: surefire runs it only when asked with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void standins() throws Exception {
        AppHarness.startStandins();
    }

    @Test
    public void start() throws Exception {
        Activity screen = AppHarness.launch();
        for (Activity next = AppHarness.follow(screen, 3000); next != null; next = AppHarness.follow(screen, 3000))
            screen = next;
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        System.out.print(AppHarness.screenText(screen));
        System.out.println("=== screenshot: " + AppHarness.screenshot(screen, "start").getAbsolutePath());
    }
}
