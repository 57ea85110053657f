/*
 * Robolectric tests of logging in to the cloud account: a good login opens the device list, a kept
 * session lists devices after a restart without logging in again, a wrong password keeps the login
 * screen with its error, and the password toggle keeps a text input type.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Test;
import pl.esterownik.android.ecoal.R;
import standins.CloudServer;


public class LoginTest extends AppTestBase {

    @Test
    public void logInOpensTheDeviceList() throws Exception {
        String email = AppHarness.newAccount().email;
        Activity list = AppHarness.loggedInList(email, "secret");
        assertEquals(email, MyApp.getApiClient().getClientLogin());
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Boiler room"));
        assertFalse(list.isFinishing());
    }

    @Test
    public void theSessionSurvivesARestart() throws Exception {
        CloudServer.Account account = AppHarness.newAccount();
        AppHarness.loggedInList(account.email, "secret");
        // only the session can list the new device now: a new login would fail
        account.password = "changed";
        AppHarness.cloud().addDevice("Garage", account.email, "00000000000000000000000000000abc");

        AppHarness.restart();
        Activity again = AppHarness.launch();
        AppHarness.waitUntil(() -> AppHarness.screenText(again).contains("Garage"));
        // No next screen follows the relaunched list, so the app did not send the user back to the
        // login screen.
        assertEquals(null, AppHarness.follow(again, 0));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        Activity list = AppHarness.launch();
        Activity login = AppHarness.follow(list);
        AppHarness.submitLogin(login, AppHarness.newAccount().email, "wrong");
        AppHarness.waitUntil(() -> AppHarness.screenText(login).contains("Login failed"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void theShownPasswordStaysATextField() throws Exception {
        Activity login = AppHarness.follow(AppHarness.launch());
        login.findViewById(R.id.btn_password_switch).performClick();
        // The shown password is expected as plain text with the visible-password variation, so it
        // becomes readable while the field stays a text field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) login.findViewById(R.id.et_password)).getInputType());
    }
}
