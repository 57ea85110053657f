package com.teldevio.android.app;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests that run the app: the stand-ins are up before MyApp starts, and each test starts as a new process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void standins() throws Exception {
        AppHarness.startStandins();
    }

    @Before
    public void newProcess() {
        AppHarness.clearCookies();
        AppHarness.resetNetwork();
    }

    @After
    public void processEnds() {
        AppHarness.stopServices();
    }
}
