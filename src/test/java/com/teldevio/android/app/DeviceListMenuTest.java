/*
 * Drives the device list's options menu and the update button. Help and what's new must each start
 * a VIEW intent whose data is the matching string resource, and about must open a dialog that
 * shows the version. A separate test waits for the list to load and then expects the update button
 * to be GONE.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pl.esterownik.android.ecoal.R;

public class DeviceListMenuTest extends AppTestBase {

    @Test
    public void helpAndWhatsNewOpenTheirLinksAndAboutShowsTheVersion() throws Exception {
        Activity list = AppHarness.loggedInList(AppHarness.newAccount().email, "secret");

        shadowOf(list).clickMenuItem(R.id.action_help);
        // getNextStartedActivity takes the next intent Robolectric recorded, so each menu item is
        // checked against the intent its own click started.
        Intent help = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(list.getString(R.string.help_url), help.getDataString());

        shadowOf(list).clickMenuItem(R.id.action_whatsnew);
        Intent whatsNew = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsNew.getAction());
        assertEquals(list.getString(R.string.whatsnew_link), whatsNew.getDataString());

        shadowOf(list).clickMenuItem(R.id.action_about);
        // The about box is a dialog rather than part of the activity, so its text is read from the
        // latest dialog's window decor view.
        String about = AppHarness.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(about, about.contains("Version: 1.1.0.10 (248)"));
    }

    @Test
    public void withoutTheStoreTheUpdateButtonStaysHidden() throws Exception {
        Activity list = AppHarness.loggedInList(AppHarness.newAccount().email, "secret");
        // The button is checked only after the device row is on screen, so a state set while the
        // list loads cannot pass the check early.
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Boiler room"));
        assertEquals(View.GONE, list.findViewById(R.id.btn_Update).getVisibility());
    }
}
