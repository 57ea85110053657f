package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import standins.CloudServer;

import pl.esterownik.android.ecoal.R;

public class LoginTest extends AppTestBase {

    static Activity logIn(Activity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void logInOpensTheDeviceList() throws Exception {
        String email = AppHarness.newAccount().email;
        Activity list = AppHarness.launch();
        Activity login = logIn(AppHarness.follow(list), email, "secret");
        AppHarness.waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(login).getResultCode());
        AppHarness.returnResult(login, list);
        assertEquals(email, MyApp.getApiClient().getClientLogin());
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Boiler room"));
        assertFalse(list.isFinishing());
    }

    @Test
    public void theSessionSurvivesARestart() throws Exception {
        CloudServer.Account account = AppHarness.newAccount();
        Activity list = AppHarness.launch();
        Activity login = logIn(AppHarness.follow(list), account.email, "secret");
        AppHarness.waitUntil(login::isFinishing);
        // only the session can list the new device now: a new login would fail
        account.password = "changed";
        AppHarness.cloud().addDevice("Garage", account.email, "00000000000000000000000000000abc");

        AppHarness.restart();
        Activity again = AppHarness.launch();
        AppHarness.waitUntil(() -> AppHarness.screenText(again).contains("Garage"));
        assertEquals(null, AppHarness.follow(again, 0));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        Activity list = AppHarness.launch();
        Activity login = logIn(AppHarness.follow(list), AppHarness.newAccount().email, "wrong");
        AppHarness.waitUntil(() -> AppHarness.screenText(login).contains("Login failed"));
        assertFalse(login.isFinishing());
    }
}
