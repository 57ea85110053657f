/*
 * Launches the app as on its first start and checks that the launcher activity is the device list,
 * which at once opens the login screen showing its e-mail field and log-in button.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import pl.esterownik.android.ecoal.R;

public class AppStartTest extends AppTestBase {

    @Test
    public void firstStartShowsTheLoginScreen() throws Exception {
        Activity list = AppHarness.launch();
        assertEquals(DeviceListActivity.class, list.getClass());

        Activity login = AppHarness.follow(list);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_email).getVisibility());
    }
}
