package com.teldevio.android.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import standins.ControllerServer;

public class ConnectTest extends AppTestBase {

    @Test
    public void aDeviceOnTheCloudOpensItsHomeScreen() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        Activity list = AppHarness.loggedInList(AppHarness.newOwner(controller).email, "secret");
        DeviceActivity device = AppHarness.openDevice(list, "Boiler room");
        String screen = AppHarness.screenText(device);
        AppHarness.screenshot(device, "device-cloud");
        System.out.println(screen);
        assertTrue(screen, screen.contains("Fan\nOn"));
    }
}
