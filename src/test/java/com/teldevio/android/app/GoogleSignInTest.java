/*
 * Drives the login screen's Google button to the sign-in screen, answers the Play services request
 * that screen starts with RESULT_CANCELED, and passes the finished sign-in screen's result back to
 * login. The test expects the failure to surface as a toast starting with "Code: " while the login
 * screen stays open.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.esterownik.android.ecoal.R;

public class GoogleSignInTest extends AppTestBase {

    @Test
    public void googleSignInEndsAsAFailedSignInWhenGoogleIsAbsent() throws Exception {
        Activity login = AppHarness.follow(AppHarness.launch());
        login.findViewById(R.id.btn_login_with_google).performClick();
        Activity google = AppHarness.follow(login);
        // the sign-in screen asks Google's service, which is absent here: it answers "cancelled"
        Intent service = shadowOf(google).getNextStartedActivity();
        // Only a request aimed at the Play services package passes this check, so the cancellation
        // below answers the intended call and not some other started screen.
        assertEquals("com.google.android.gms", service.getPackage());
        shadowOf(google).receiveResult(service, Activity.RESULT_CANCELED, null);
        AppHarness.waitUntil(google::isFinishing);
        AppHarness.returnResult(google, login);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Code: "));
        assertFalse(login.isFinishing());
    }
}
