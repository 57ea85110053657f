package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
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
}
