package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.esterownik.android.ecoal.R;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void standins() throws Exception {
        AppHarness.startStandins();
    }

    @Test
    public void firstStartShowsTheLoginScreen() throws Exception {
        Activity list = AppHarness.launch();
        assertEquals(DeviceListActivity.class, list.getClass());

        Activity login = AppHarness.follow(list);
        assertNotNull("the device list opened no other screen", login);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_email).getVisibility());
    }
}
