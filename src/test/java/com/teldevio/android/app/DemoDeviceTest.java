/*
 * Logs in with the demo credentials, opens the second row of the device list and follows the
 * activity it starts, which must be a DeviceActivity. Once its connecting panel is no longer
 * visible, the screen text must show automatic mode and the fan both on.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import pl.esterownik.android.ecoal.R;

public class DemoDeviceTest extends AppTestBase {

    @Test
    public void theDemoDeviceOpensWithoutTheNetwork() throws Exception {
        Activity list = AppHarness.loggedInList("demo", "demo");
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Demo"));
        RecyclerView rows = list.findViewById(R.id.my_recycler_view);
        rows.getChildAt(1).performClick();
        Activity device = AppHarness.follow(list);
        assertEquals(DeviceActivity.class, device.getClass());
        // Any state other than VISIBLE ends the wait, so the texts below are read only after the
        // connecting panel has been taken down.
        AppHarness.waitUntil(() -> device.findViewById(R.id.ll_connecting).getVisibility() != View.VISIBLE);
        String screen = AppHarness.screenText(device);
        assertTrue(screen, screen.contains("Automatic mode\nOn"));
        assertTrue(screen, screen.contains("Fan\nOn"));
    }
}
