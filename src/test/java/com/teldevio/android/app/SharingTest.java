package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.esterownik.android.ecoal.R;
import standins.CloudServer;
import standins.ControllerServer;

/**
 * Robolectric's native graphics mode draws the views for real, which the screenshots of the
 * sharing and notification lists rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingTest extends AppTestBase {

    @Test
    public void theOwnerSharesTheDeviceChangesThePrivilegeAndStopsSharing() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        String friend = AppHarness.cloud().addAccount("friend.of." + owner.email, "secret", "Friend").email;
        CloudServer.Device shared = AppHarness.cloud().device(owner.email, "Boiler room");
        DeviceActivity device = open(owner.email, 3, "The list is empty.");

        device.findViewById(R.id.btn_share_device).performClick();
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.et_share_device_login)).setText(friend);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A row lists the address, then its privilege line, so this matches only the friend's row
        // showing User.
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains(friend + "\nPrivileges: User\n"));

        row(device).performClick();
        AlertDialog edit = dialog();
        ((RadioButton) edit.findViewById(R.id.rb_Priv2)).setChecked(true);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains(friend + "\nPrivileges: Administrator\n"));
        // The boxed Integer keeps assertEquals on its Object overload; a bare 2 against an Integer
        // would be ambiguous between the long and Object versions.
        assertEquals(Integer.valueOf(2), shared.shares.get(friend));
        AppHarness.screenshot(device, "sharing");

        row(device).performLongClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("The list is empty."));
        assertTrue(shared.shares.isEmpty());
    }

    @Test
    public void theListLoadsAgainWhenTheScreenTurnsWhileItLoads() throws Exception {
        CloudServer.Account owner = AppHarness.newOwner(AppHarness.newController(false));
        String friend = AppHarness.cloud().addAccount("friend.of." + owner.email, "secret", "Friend").email;
        // The share is stored directly with privilege 1, so the list must show the friend as User
        // once it loads.
        AppHarness.cloud().device(owner.email, "Boiler room").shares.put(friend, 1);
        DeviceActivity device = AppHarness.openDevice(AppHarness.loggedInList(owner.email, "secret"), "Boiler room");
        try (java.net.Socket held = AppHarness.holdCloud()) {
            ((NavigationView) device.findViewById(R.id.navigation)).getMenu().performIdentifierAction(3, 0);
            // Running the pending transaction now makes ZoneFragment exist and start loading
            // before its waiting thread is looked for.
            device.getSupportFragmentManager().executePendingTransactions();
            // Waiting for ZoneFragment's thread makes the recreate below happen while the list is
            // still loading.
            AppHarness.waitingThread(com.teldevio.android.app.share.ZoneFragment.class);
            device.recreate();
            // Idling the main looper runs the lifecycle messages that recreate() queued, so the
            // new screen exists before the socket is released.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        // the recreated screen, which Robolectric's controller of the device screen now holds
        java.lang.reflect.Field controller = org.robolectric.shadows.ShadowActivity.class.getDeclaredField("controller");
        controller.setAccessible(true);
        DeviceActivity turned = (DeviceActivity) ((org.robolectric.android.controller.ActivityController<?>) controller.get(org.robolectric.Shadows.shadowOf(device))).get();
        // The old `device` instance is destroyed, so only the recreated one can show the list
        // loaded after the cloud is released.
        AppHarness.waitUntil(() -> AppHarness.screenText(turned).contains(friend + "\nPrivileges: User\n"));
    }

    @Test
    public void anAccountTheDeviceIsSharedWithIsToldOnlyTheOwnerHasAccess() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        String friend = AppHarness.cloud().addAccount("friend.of." + owner.email, "secret", "Friend").email;
        AppHarness.cloud().device(owner.email, "Boiler room").shares.put(friend, 3);
        DeviceActivity device = open(friend, 3, "Only the owner of the device has access here.");
        assertEquals(View.GONE, device.findViewById(R.id.btn_share_device).getVisibility());
    }

    @Test
    public void theOwnerAddsEditsAndRemovesANotificationRecipient() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        CloudServer.Device boiler = AppHarness.cloud().device(owner.email, "Boiler room");
        // Drawer item 4 starts empty because a new device has no recipients.
        DeviceActivity device = open(owner.email, 4, "The list is empty.");

        device.findViewById(R.id.btn_share_device).performClick();
        AlertDialog add = dialog();
        // The OK button starts disabled, so clicking before the dialog enables it would do
        // nothing.
        AppHarness.waitUntil(() -> add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the defaults adds a recipient at the owner's address, shown as type, language
        // and time zone.
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains(owner.email + "\nmail / en / Europe/Warsaw\n"));

        row(device).performClick();
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.et_notification_address)).setText("boiler+alarms@example.com");
        ((Spinner) edit.findViewById(R.id.sp_notification_tz)).setSelection(4);
        // Changing the address and zone may disable OK until the dialog checks them, so the test
        // waits before clicking.
        AppHarness.waitUntil(() -> edit.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("boiler+alarms@example.com\nmail / en / UTC\n"));
        assertEquals("[[mail, boiler+alarms@example.com, en, UTC]]", boiler.recipients.toString());
        AppHarness.screenshot(device, "notifications");

        row(device).performLongClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("The list is empty."));
        assertTrue(boiler.recipients.isEmpty());
    }

    @Test
    public void leavingTheRecipientsBeforeTheRemovalIsAnswered() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        CloudServer.Device boiler = AppHarness.cloud().device(owner.email, "Boiler room");
        // Stored directly so the screen has exactly one row to long-press.
        boiler.recipients.add(java.util.Arrays.asList("mail", "boiler@example.com", "en", "UTC"));
        DeviceActivity device = open(owner.email, 4, "boiler@example.com\n");

        // The handler runs on the removal thread while this thread reads the list, hence a
        // concurrent list.
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread removal;
        try (java.net.Socket held = AppHarness.holdCloud()) {
            row(device).performLongClick();
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            removal = AppHarness.waitingThread(com.teldevio.android.app.share.NotificationShareFragment.class);
            // The handler is installed while the thread still waits, so anything it throws after
            // the cloud is released is caught.
            removal.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            ((NavigationView) device.findViewById(R.id.navigation)).getMenu().performIdentifierAction(3, 0);
            // Executing the transaction here replaces the recipients screen before the removal is
            // answered.
            device.getSupportFragmentManager().executePendingTransactions();
        }
        // Closing the held socket lets the removal finish; the join waits up to ten seconds for
        // it.
        removal.join(10000);
        assertTrue(boiler.recipients.isEmpty());
        // An empty list means the removal thread threw nothing uncaught after its screen was gone.
        assertEquals("[]", crashes.toString());
    }

    /** Logs in, opens the device and the drawer item {@code item}, and waits for {@code text} on it. */
    private static DeviceActivity open(String email, int item, String text) throws Exception {
        DeviceActivity device = AppHarness.openDevice(AppHarness.loggedInList(email, "secret"), "Boiler room");
        ((NavigationView) device.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains(text));
        return device;
    }

    /** The dialog with an OK button that the screen shows (not its "please wait" dialog). */
    private static AlertDialog dialog() throws Exception {
        AppHarness.waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View row(DeviceActivity device) {
        // The first laid-out row; each test keeps a single entry, and this is null while the list
        // shows no rows.
        return ((RecyclerView) device.findViewById(R.id.rv_location_list)).getChildAt(0);
    }
}
