/*
 * Checks three ways of starting the app: the demo login, which needs no server, offline mode, and
 * logging out. Each test drives the screens through AppHarness and reads back what the list screen
 * shows or opens next.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.esterownik.android.ecoal.R;

public class StartModesTest extends AppTestBase {

    @Test
    public void demoLogsInWithoutTheServerAndListsTheDemoDevice() throws Exception {
        Activity list = AppHarness.loggedInList("demo", "demo");

        assertTrue(MyApp.getApiClient().isDemo());
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Demo"));
    }

    @Test
    public void offlineModeShowsLocalModeAndRefusesToAddADevice() throws Exception {
        Activity list = AppHarness.launch();
        Activity login = AppHarness.follow(list);
        login.findViewById(R.id.btn_offline_mode).performClick();
        // Choosing offline mode closes the login screen, whose result returnResult then hands to
        // the list screen.
        assertTrue(login.isFinishing());
        AppHarness.returnResult(login, list);

        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains(list.getString(R.string.offline_mode)));
        shadowOf(list).clickMenuItem(R.id.action_add_new_device);
        // In offline mode, adding a device is refused with a toast rather than opening a screen.
        assertEquals(list.getString(R.string.api_ERROR_NOT_AVAILABLE_IN_OFFLINE_MODE), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutDropsTheSessionAndShowsTheLoginScreen() throws Exception {
        Activity list = AppHarness.loggedInList(AppHarness.newAccount().email, "secret");
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Boiler room"));

        shadowOf(list).clickMenuItem(R.id.action_logout);
        assertEquals(LoginActivity.class, AppHarness.follow(list).getClass());

        // After a restart the app opens the login screen again, so the logout was not undone by a
        // kept session.
        AppHarness.restart();
        assertEquals(LoginActivity.class, AppHarness.follow(AppHarness.launch()).getClass());
    }
}
