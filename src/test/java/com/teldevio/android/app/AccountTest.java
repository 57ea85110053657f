/*
 * Robolectric tests of the account flows, run end to end against CloudServer accounts that
 * AppHarness creates. Each test drives real screens by clicking views and menu items.
 * AppHarness.follow moves to the screen a step opens, and AppHarness.returnResult hands a finished
 * screen's result back to the screen that started it. The tests then check both the UI and the
 * server-side account, waiting through AppHarness.waitUntil for steps that finish later.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.teldevio.android.app.dialogs.PasswordRecoveryDialog;

import pl.esterownik.android.ecoal.R;
import standins.CloudServer;

public class AccountTest extends AppTestBase {

    /** The account screen, reached as DeviceListActivity's menu code reaches it. */
    private static Activity accountScreen(Activity list) throws Exception {
        shadowOf(list).clickMenuItem(R.id.action_account_edit);
        return AppHarness.follow(list);
    }

    @Test
    public void passwordRecoverySendsACodeAndTheLinkSetsTheNewPassword() throws Exception {
        CloudServer.Account account = AppHarness.newAccount();
        FragmentActivity login = (FragmentActivity) AppHarness.follow(AppHarness.launch());
        ((EditText) login.findViewById(R.id.et_email)).setText(account.email);
        login.findViewById(R.id.btn_recovery_password).performClick();
        // The dialog is fetched by tag only after the wait has shown that a PasswordRecoveryDialog
        // is attached under it.
        AppHarness.waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("") instanceof PasswordRecoveryDialog);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The message must reach the account's outbox, and the sent notice must appear, before the
        // link in that message is opened.
        AppHarness.waitUntil(() -> AppHarness.cloud().outbox(account.email) != null);
        AppHarness.waitUntil(() -> AppHarness.screenText(login).contains(login.getString(R.string.message_sent)));

        // Opens the /reset link carried by the outbox message; the new password is then typed
        // identically in both fields.
        Activity reset = CreateAccountTest.openLink("/reset", account.email, AppHarness.cloud().outbox(account.email));
        ((EditText) reset.findViewById(R.id.et_user_password)).setText("newpass");
        ((EditText) reset.findViewById(R.id.et_user_password_confirm)).setText("newpass");
        reset.findViewById(R.id.btn_change_password).performClick();
        // A successful reset leads to the device list, and the server-side account holds the new
        // password.
        assertEquals(DeviceListActivity.class, AppHarness.follow(reset).getClass());
        assertEquals("newpass", account.password);
    }

    @Test
    public void editingTheAccountChangesNameAndPassword() throws Exception {
        CloudServer.Account account = AppHarness.newAccount();
        Activity list = AppHarness.loggedInList(account.email, "secret");
        Activity edit = accountScreen(list);
        // the passwords are typed shown, in text fields
        edit.findViewById(R.id.btn_password_switch).performClick();
        // All three password fields must switch, not only one.
        for (int field : new int[]{R.id.et_user_old_password, R.id.et_user_password, R.id.et_user_password_confirm})
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ((EditText) edit.findViewById(field)).getInputType());
        ((EditText) edit.findViewById(R.id.et_user_name)).setText("Renamed");
        ((EditText) edit.findViewById(R.id.et_user_old_password)).setText("secret");
        ((EditText) edit.findViewById(R.id.et_user_password)).setText("other");
        ((EditText) edit.findViewById(R.id.et_user_password_confirm)).setText("other");
        edit.findViewById(R.id.btn_submit).performClick();

        // The edit screen must finish before its result is handed to the list, which shows the
        // success toast checked last.
        AppHarness.waitUntil(edit::isFinishing);
        AppHarness.returnResult(edit, list);
        assertEquals("Renamed", account.name);
        assertEquals("other", account.password);
        assertEquals(list.getString(R.string.txt_account_successfully_edited), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingTheAccountAsksTheOldPasswordAndShowsTheLoginScreen() throws Exception {
        CloudServer.Account account = AppHarness.newAccount();
        Activity list = AppHarness.loggedInList(account.email, "secret");
        Activity edit = accountScreen(list);
        // A first tap with an empty old password only sets a field error and removes nothing.
        edit.findViewById(R.id.btn_remove_account).performClick();
        assertEquals(edit.getString(R.string.this_field_can_not_be_empty),
                String.valueOf(((EditText) edit.findViewById(R.id.et_user_old_password)).getError()));

        ((EditText) edit.findViewById(R.id.et_user_old_password)).setText("secret");
        edit.findViewById(R.id.btn_remove_account).performClick();
        // Removal goes through a confirmation dialog, and the account is gone on the server once
        // the screen finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(edit::isFinishing);
        assertNull(AppHarness.cloud().account(account.email));

        AppHarness.returnResult(edit, list);
        // Handing the removal result to the list makes it open the login screen.
        assertEquals(LoginActivity.class, AppHarness.follow(list).getClass());
    }
}
