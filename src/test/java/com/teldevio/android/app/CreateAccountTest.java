/*
 * Covers account sign-up from the login screen: each test reaches the sign-up form through the
 * launch and login screens, submits it with fill, and checks the outcome both in the cloud's
 * account record and outbox and in the field errors or dialogs shown. The confirmation tests take
 * the code the cloud stored for the address, open it as a view link aimed at the account-creation
 * screen through openLink, and follow the screens it starts.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pl.esterownik.android.ecoal.R;
import standins.CloudServer;

public class CreateAccountTest extends AppTestBase {

    /**
     * Follows the launch screen to login, taps sign up, and returns the form screen that tap
     * started.
     */
    private static Activity signUpForm() throws Exception {
        Activity login = AppHarness.follow(AppHarness.launch());
        login.findViewById(R.id.btn_signup).performClick();
        return AppHarness.follow(login);
    }

    /**
     * Sets every field including the terms box before pressing create, so each call is a full
     * submission that overwrites earlier values.
     */
    private static void fill(Activity form, String email, String password, String confirm, String name, boolean terms) {
        ((EditText) form.findViewById(R.id.et_user_login)).setText(email);
        ((EditText) form.findViewById(R.id.et_user_password)).setText(password);
        ((EditText) form.findViewById(R.id.et_user_password_confirm)).setText(confirm);
        ((EditText) form.findViewById(R.id.et_user_name)).setText(name);
        ((CheckBox) form.findViewById(R.id.cb_accept_regulations)).setChecked(terms);
        form.findViewById(R.id.btn_create_account).performClick();
    }

    /**
     * Builds a confirmation link from the path, the URI-encoded email and the code as parameter c,
     * and starts the account-creation screen with it directly; the explicit class name makes the
     * intent resolve only to that screen.
     */
    static Activity openLink(String path, String email, String code) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.vendor.example" + path
                + "?email=" + Uri.encode(email) + "&c=" + code));
        link.setClassName("pl.esterownik.android.ecoal", "com.teldevio.android.app.activities.CreateAccountActivity");
        return Robolectric.buildActivity(com.teldevio.android.app.activities.CreateAccountActivity.class, link).setup().get();
    }

    @Test
    public void signUpCreatesAnUnconfirmedAccountAndTellsAboutTheLink() throws Exception {
        Activity form = signUpForm();
        // the passwords are typed shown, in text fields
        form.findViewById(R.id.btn_password_switch).performClick();
        for (int field : new int[]{R.id.et_user_password, R.id.et_user_password_confirm})
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ((EditText) form.findViewById(field)).getInputType());
        fill(form, "new1@example.com", "pass1", "pass1", "Nina", true);

        // An outbox entry for the address shows the cloud accepted the request; the dialog telling
        // about the link is then awaited.
        AppHarness.waitUntil(() -> AppHarness.cloud().outbox("new1@example.com") != null);
        AppHarness.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        CloudServer.Account account = AppHarness.cloud().account("new1@example.com");
        assertEquals("Nina", account.name);
        // The new account starts unconfirmed until its link is opened.
        assertFalse(account.confirmed);
    }

    @Test
    public void anAddressThatHasAnAccountIsRefusedWithAMessage() throws Exception {
        FragmentActivity form = (FragmentActivity) signUpForm();
        // The test relies on this address already having an account in the cloud.
        fill(form, "anna@example.com", "pass1", "pass1", "Anna", true);

        // The refusal appears in the dialog tagged ERROR, holding both the app's error text and
        // the cloud's answer.
        String shown = AppHarness.screenText(AppHarness.dialog(form, "ERROR").getWindow().getDecorView());
        assertTrue(shown, shown.contains(form.getString(R.string.txt_create_account_error)) && shown.contains("Refused"));
        // The form stays open so the user can correct the address.
        assertFalse(form.isFinishing());
    }

    @Test
    public void theFormIsCheckedBeforeAnythingIsSent() throws Exception {
        Activity form = signUpForm();
        EditText login = form.findViewById(R.id.et_user_login);
        EditText confirm = form.findViewById(R.id.et_user_password_confirm);

        // An empty email is caught on the field itself.
        fill(form, "", "pass1", "pass1", "Nina", true);
        assertEquals(form.getString(R.string.this_field_can_not_be_empty), String.valueOf(login.getError()));

        // Mismatched passwords mark the confirmation field.
        fill(form, "new2@example.com", "pass1", "pass2", "Nina", true);
        assertEquals(form.getString(R.string.password_does_not_match), String.valueOf(confirm.getError()));

        // With the terms unchecked, a warning dialog is shown instead of a field error.
        fill(form, "new2@example.com", "pass1", "pass1", "Nina", false);
        assertTrue(AppHarness.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(form.getString(R.string.accept_terms_warring)));
        // None of these submissions reached the cloud, so no account exists for the address.
        assertEquals(null, AppHarness.cloud().account("new2@example.com"));
    }

    @Test
    public void theConfirmationLinkConfirmsTheAccountAndOpensTheList() throws Exception {
        Activity form = signUpForm();
        fill(form, "new3@example.com", "pass3", "pass3", "Olga", true);
        AppHarness.waitUntil(() -> AppHarness.cloud().outbox("new3@example.com") != null);

        // The code stored in the outbox is what a real link would carry.
        Activity confirm = openLink("/confirm", "new3@example.com", AppHarness.cloud().outbox("new3@example.com"));
        Activity list = AppHarness.follow(confirm);
        assertEquals(DeviceListActivity.class, list.getClass());
        assertTrue(AppHarness.cloud().account("new3@example.com").confirmed);
        // the list asks for the password of the confirmed account
        Activity login = AppHarness.follow(list);
        assertEquals("new3@example.com", ((EditText) login.findViewById(R.id.et_email)).getText().toString());
    }

    @Test
    public void aWrongConfirmationCodeIsRefused() throws Exception {
        Activity form = signUpForm();
        fill(form, "new4@example.com", "pass4", "pass4", "Piotr", true);
        AppHarness.waitUntil(() -> AppHarness.cloud().outbox("new4@example.com") != null);

        // A code the cloud never issued for this address.
        Activity confirm = openLink("/confirm", "new4@example.com", "000000x");
        AppHarness.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(AppHarness.cloud().account("new4@example.com").confirmed);
        // No further screen is started from the confirmation screen after the refusal.
        assertEquals(null, AppHarness.follow(confirm, 0));
    }
}
