/*
 * Drives the device screen through its ways of connecting, end to end: each test prepares a
 * controller and/or cloud account, logs into the device list, taps a row by name, then polls what
 * the screen shows. Results arrive after the triggering call, so checks repeat screen-text matches
 * through waitUntil rather than asserting at once. The two private helpers do the shared steps of
 * tapping a row and reaching a controller's own login dialog. The tests cover a device reached
 * over the cloud, a controller found only by the phone's search, one with no controller behind it,
 * and the hub update banner.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import pl.esterownik.android.ecoal.R;
import standins.ControllerServer;

/**
 * Views are drawn by the native renderer, which the screenshot taken in the first test relies on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectTest extends AppTestBase {

    @Test
    public void aDeviceOnTheCloudOpensItsHomeScreen() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        Activity list = AppHarness.loggedInList(AppHarness.newOwner(controller).email, "secret");
        DeviceActivity device = tapDevice(list, "Boiler room");
        // Checked right after the tap and before any wait, while the connection is still under
        // way.
        assertEquals(View.VISIBLE, device.findViewById(R.id.ll_connecting).getVisibility());
        // A row's label and its state are separate lines in the screen text, hence the newline
        // between them.
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Fan\nOn"), 30000);
        // Once data is shown, the connecting panel must be gone.
        assertEquals(View.GONE, device.findViewById(R.id.ll_connecting).getVisibility());
        AppHarness.screenshot(device, "device-cloud");

        // Setting the controller's register to 0 should turn the fan row to Off on the open
        // screen.
        controller.setRegister(0, "out_dm", "0");
        // Advancing the emulated clock five seconds lets time-driven work run without real
        // waiting; only after that is the new state expected.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Fan\nOff"));
    }

    @Test
    public void aControllerOutsideTheAccountOpensWithItsOwnLogin() throws Exception {
        DeviceActivity device = loginDialogOfAControllerOutsideTheAccount();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.et_login)).setText("root");
        ((EditText) login.findViewById(R.id.et_password)).setText("root");
        // Confirming the dialog with the controller's own credentials should connect without any
        // cloud account holding it.
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Fan\nOn"), 30000);
        assertEquals(View.GONE, device.findViewById(R.id.ll_connecting).getVisibility());
    }

    @Test
    public void cancellingTheControllersLoginClosesTheDeviceScreen() throws Exception {
        DeviceActivity device = loginDialogOfAControllerOutsideTheAccount();
        // Declining the dialog must close the device screen rather than leave it waiting.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.waitUntil(device::isFinishing);
    }

    @Test
    public void aDeviceWhoseControllerIsOfflineClosesWithAnError() throws Exception {
        // the account's device has no controller behind it: the cloud answers "not connected"
        FragmentActivity list = (FragmentActivity) AppHarness.loggedInList(AppHarness.newAccount().email, "secret");
        DeviceActivity device = tapDevice(list, "Boiler room");
        // The screen gives up and finishes on its own when the cloud reports the device
        // unreachable.
        AppHarness.waitUntil(device::isFinishing, 30000);
        // The closed screen's result is passed back to the list by hand, and the list then raises
        // its error dialog tagged ERROR.
        AppHarness.returnResult(device, list);
        DialogFragment error = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("ERROR");
        String text = AppHarness.screenText(error.getDialog().getWindow().getDecorView());
        assertTrue(text, text.contains("Connection failed") && text.contains("Unable to connect to Boiler room."));
    }

    @Test
    public void aNewerHubVersionOnTheCloudOffersTheUpdate() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        // System.nanoTime makes the address unique, so this account does not clash with ones made
        // by other tests against the same cloud.
        String email = "conn" + System.nanoTime() + "@example.com";
        AppHarness.cloud().addAccount(email, "secret", "Update");
        AppHarness.cloud().addDevice("Boiler room", email, controller.tid()).softwareVersion = "1.1.0.0";
        Activity list = AppHarness.loggedInList(email, "secret");
        DeviceActivity device = AppHarness.openDevice(list, "Boiler room");
        View banner = device.findViewById(R.id.ll_update_box);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("A new hub version is available: 1.1.0.0", ((TextView) device.findViewById(R.id.txt_update_info)).getText().toString());

        // Dismissing the banner hides it only on this open screen.
        device.findViewById(R.id.btn_cancel_udpate).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        device.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(device); // as the system does with a closed screen

        // The update is then accepted on a fresh visit to the same device; it finishes the screen
        // and must reach the controller exactly once.
        DeviceActivity again = AppHarness.openDevice(AppHarness.launch(), "Boiler room");
        again.findViewById(R.id.btn_update_firmware).performClick();
        AppHarness.waitUntil(again::isFinishing);
        assertEquals(1, controller.updateRequests);
    }

    /** Opens, from a new account, the controller that only the phone's search finds, and waits for its login dialog. */
    private DeviceActivity loginDialogOfAControllerOutsideTheAccount() throws Exception {
        // The account created below holds no devices, so the controller can only come from the
        // phone's search.
        ControllerServer controller = AppHarness.newController(true);
        Activity list = AppHarness.loggedInList(AppHarness.newAccount().email, "secret");
        try {
            // A short bound, since the refresh below is the fallback when the row is missing.
            AppHarness.waitUntil(() -> AppHarness.screenText(list).contains(controller.name + "\n"), 4000);
        } catch (AssertionError missing) {
            // a search started while the first one still runs is skipped and misses it: the user pulls the list to refresh
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            // The layout's listener field is private, so it is read by reflection and called
            // directly, running the same refresh a pull gesture would.
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.swiperefresh))).onRefresh();
        }
        DeviceActivity device = tapDevice(list, controller.name);
        // The dialog must be showing, not merely created, before its text is read.
        AppHarness.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30000);
        String text = AppHarness.screenText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(text, text.contains("Enter the login and password"));
        return device;
    }

    /** Taps the list's row of the device named {@code name} and returns the device screen as it starts. */
    private static DeviceActivity tapDevice(Activity list, String name) throws Exception {
        // Matching the name followed by a newline requires the whole name to end a line, not just
        // appear inside longer text.
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains(name + "\n"));
        RecyclerView rows = list.findViewById(R.id.my_recycler_view);
        // Only rows currently attached as children are searched, so a row scrolled out of view is
        // not found.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = rows.getChildAt(i).findViewById(R.id.device_list_row_Name);
            // contentEquals compares the row's CharSequence text exactly; rows without a name view
            // are skipped.
            if (row != null && name.contentEquals(row.getText())) {
                rows.getChildAt(i).performClick();
                return (DeviceActivity) AppHarness.follow(list);
            }
        }
        // Reached when the text matched but no attached row carried exactly this name.
        throw new AssertionError("no device " + name + " in the list");
    }
}
