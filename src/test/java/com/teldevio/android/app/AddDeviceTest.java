/*
 * Robolectric tests of adding a controller to an account: finding it in the local network,
 * scanning a pairing code, typing its numbers, and setting up its Wi-Fi through the hub's access
 * point. A test gets the ControllerServer from AppHarness, opens "Add device" from a logged-in
 * device list, fills the form by one of these routes and usually pairs. It then checks the device
 * list and the CloudServer record. The helpers act out what happens outside the app: a scanned
 * code goes straight to the scanner's handleBarcode, a back camera is registered with Robolectric,
 * and joining the hub sets the Wi-Fi info and announces a network to every registered callback.
 * Failure tests check that the screen stays open and returns no key.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import pl.esterownik.android.ecoal.R;
import standins.CloudServer;
import standins.ControllerServer;

public class AddDeviceTest extends AppTestBase {

    /** Logs a new account in and opens "Add device" from the device list's menu. */
    private static Activity[] listAndAddScreen() throws Exception {
        return listAndAddScreen(AppHarness.newAccount());
    }

    /**
     * Returns the list and the add screen in that order; tests that later check the cloud record
     * pass their own account.
     */
    private static Activity[] listAndAddScreen(CloudServer.Account account) throws Exception {
        Activity list = AppHarness.loggedInList(account.email, "secret");
        // Waits until the list shows "Boiler room" before using the menu, so the list has finished
        // loading.
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Boiler room"));
        shadowOf(list).clickMenuItem(R.id.action_add_new_device);
        return new Activity[]{list, AppHarness.follow(list)};
    }

    private static String field(Activity add, int id) {
        // Spaces are removed so comparisons ignore any grouping the field adds.
        return ((EditText) add.findViewById(id)).getText().toString().replace(" ", "");
    }

    /** Names the device, taps "Pair device" and confirms. */
    private static void pair(Activity add, String name) {
        ((EditText) add.findViewById(R.id.et_device_name)).setText(name);
        add.findViewById(R.id.btn_pair_device).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the confirmation runs before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Pairs the device as {@code name}, returns to the list and waits until the list shows it. */
    private static void pairAndList(Activity add, Activity list, String name) throws Exception {
        pair(add, name);
        AppHarness.waitUntil(add::isFinishing);
        AppHarness.returnResult(add, list);
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains(name));
    }

    private static void scan(Activity scanner, String link) {
        Barcode code = new Barcode();
        code.rawValue = link;
        // Calls the private handleBarcode by reflection, so no camera frame or detector is
        // involved; the parameter type must be given as Barcode for the method lookup.
        ReflectionHelpers.callInstanceMethod(scanner, "handleBarcode", ReflectionHelpers.ClassParameter.from(Barcode.class, code));
    }

    private static Activity scanner(Activity add) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers one back-facing camera at index 0 with Robolectric before the scanner opens.
        ShadowCamera.addCameraInfo(0, back);
        add.findViewById(R.id.btn_scan_qr_code).performClick();
        return AppHarness.follow(add);
    }

    /** The phone joins the hub's access point, as the system does when the user allows it. */
    private static void joinHub() {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo hubInfo = ShadowWifiInfo.newInstance();
        // The reported connection info carries the hub's SSID.
        shadowOf(hubInfo).setSSID("###_NOEL_###");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(hubInfo);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network hub = ShadowNetwork.newInstance(77);
        // Walks a copy of the list, so a callback that unregisters itself during onAvailable
        // doesn't change the list being iterated.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
            callback.onAvailable(hub);
    }

    /** Opens the Wi-Fi setup, connects to the hub and waits for the networks it sees. */
    private static Activity wifiSetupWithNetworks(Activity add) throws Exception {
        add.findViewById(R.id.btn_setup_wifi).performClick();
        Activity setup = AppHarness.follow(add);
        setup.findViewById(R.id.btn_wifi_connect).performClick();
        joinHub();
        RadioGroup networks = setup.findViewById(R.id.rg_wifi);
        // Two radio buttons mark that the networks from the hub have been shown.
        AppHarness.waitUntil(() -> networks.getChildCount() == 2);
        return setup;
    }

    /** Picks the first network the hub sees, types its password and taps "Save the network". */
    private static void applyNetwork(Activity setup, String password) {
        ((RadioButton) ((RadioGroup) setup.findViewById(R.id.rg_wifi)).getChildAt(0)).setChecked(true);
        ((EditText) setup.findViewById(R.id.et_wifi_passwd)).setText(password);
        setup.findViewById(R.id.btn_wifi_setup).performClick();
    }

    private static String wifiLog(Activity setup) {
        return ((TextView) setup.findViewById(R.id.txt_wifi_log)).getText().toString();
    }

    @Test
    public void aControllerFoundInTheLocalNetworkIsPairedWithItsKeyAsAHubAfterTheScreenTurnsAndListed() throws Exception {
        ControllerServer controller = AppHarness.controller();
        CloudServer.Account account = AppHarness.newAccount();
        Activity[] screens = listAndAddScreen(account);
        Activity list = screens[0], add = screens[1];

        // The local search must find exactly one controller; picking it fills the serial number
        // and its randomHash as the key.
        add.findViewById(R.id.btn_search_local_devices).performClick();
        Activity search = AppHarness.follow(add);
        ListView found = search.findViewById(R.id.bero_list);
        AppHarness.waitUntil(() -> found.getAdapter().getCount() == 1);
        assertTrue(AppHarness.screenText(search).contains(controller.name));
        shadowOf(found).performItemClick(0);
        AppHarness.waitUntil(search::isFinishing);
        AppHarness.returnResult(search, add);
        assertEquals(controller.serialNumber, field(add, R.id.et_device_serial_number));
        assertEquals(controller.randomHash, field(add, R.id.et_device_key));

        // the screen turns before pairing; the controller (hardware 4.0) still pairs as a Wi-Fi hub
        Activity turned = ReflectionHelpers.<ActivityController<?>>getField(shadowOf(add), "controller").recreate().get();
        // The key filled before recreation must still be there afterwards.
        assertEquals(controller.randomHash, field(turned, R.id.et_device_key));
        pairAndList(turned, list, "Attic");
        // The cloud record for "Attic" must be flagged as a hub.
        assertTrue(AppHarness.cloud().device(account.email, "Attic").iotHub);
    }

    @Test
    public void aScannedPairingCodeFillsTheFormAndPairsByUtid() throws Exception {
        ControllerServer controller = AppHarness.controller();
        Activity[] screens = listAndAddScreen();
        Activity list = screens[0], add = screens[1];
        Activity scanner = scanner(add);

        String pairLink = "https://" + scanner.getString(R.string.server_pair_host) + scanner.getString(R.string.server_pair_path);
        // A link on another host is ignored even with both parameters, and a pairing-host link
        // without uid is ignored too; only the full link finishes the scanner.
        scan(scanner, "https://elsewhere.example" + scanner.getString(R.string.server_pair_path) + "?sn=" + controller.serialNumber + "&uid=" + controller.uid);
        scan(scanner, pairLink + "?sn=" + controller.serialNumber);
        assertFalse(scanner.isFinishing());
        scan(scanner, pairLink + "?sn=" + controller.serialNumber + "&uid=" + controller.uid);
        assertTrue(scanner.isFinishing());
        AppHarness.returnResult(scanner, add);
        assertEquals(controller.serialNumber, field(add, R.id.et_device_serial_number));
        assertEquals(controller.uid, field(add, R.id.et_device_key));
        // A key that comes from a scanned code is locked against editing.
        assertFalse(add.findViewById(R.id.et_device_key).isEnabled());

        pairAndList(add, list, "Cellar");
    }

    @Test
    public void aTypedSerialNumberAndUtidPairByUtidAndAKeyOfAnotherLengthIsRefused() throws Exception {
        ControllerServer controller = AppHarness.controller();
        Activity[] screens = listAndAddScreen();
        Activity list = screens[0], add = screens[1];
        EditText key = add.findViewById(R.id.et_device_key);
        ((EditText) add.findViewById(R.id.et_device_serial_number)).setText(controller.serialNumber);
        // The randomHash is refused as a key here, with the invalid-key error on the key field;
        // the uid then pairs.
        key.setText(controller.randomHash);
        ((EditText) add.findViewById(R.id.et_device_name)).setText("Garage");
        add.findViewById(R.id.btn_pair_device).performClick();
        assertEquals(add.getString(R.string.invalid_key_number), String.valueOf(key.getError()));

        key.setText(controller.uid);
        pairAndList(add, list, "Garage");
    }

    @Test
    public void theWifiSetupJoinsTheHubSavesTheChosenNetworkAndReturnsTheKey() throws Exception {
        ControllerServer controller = AppHarness.controller();
        Activity add = listAndAddScreen()[1];
        Activity setup = wifiSetupWithNetworks(add);
        applyNetwork(setup, "my secret");
        AppHarness.waitUntil(setup::isFinishing);

        // The hub received the first listed network's name and the typed password, and its clock
        // was set within 60 seconds of the phone's time.
        assertEquals("Home network", controller.ssid);
        assertEquals("my secret", controller.psk);
        assertTrue(Math.abs(controller.unixTime() - System.currentTimeMillis() / 1000) < 60);
        AppHarness.returnResult(setup, add);
        // The result fills the serial number and the randomHash key.
        assertEquals(controller.serialNumber, field(add, R.id.et_device_serial_number));
        assertEquals(controller.randomHash, field(add, R.id.et_device_key));
    }

    @Test
    public void networkSettingsTheHubRefusesReturnNoKey() throws Exception {
        Activity setup = wifiSetupWithNetworks(listAndAddScreen()[1]);
        applyNetwork(setup, "short");
        // Waits until the hub's refusal is written to the setup log.
        AppHarness.waitUntil(() -> wifiLog(setup).contains("Sukces: false"));
        // the screen leaves the hub's network; a result would follow at once
        ConnectivityManager cm = (ConnectivityManager) setup.getSystemService(Context.CONNECTIVITY_SERVICE);
        AppHarness.waitUntil(() -> cm.getBoundNetworkForProcess() == null);
        // The sleep and looper idle give a delayed result time to arrive; the screen must still be
        // open and carry RESULT_CANCELED.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(setup.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
    }

    @Test
    public void aHubThatDoesNotAnswerIsReportedAndCanBeJoinedAgain() throws Exception {
        Activity add = listAndAddScreen()[1];
        add.findViewById(R.id.btn_setup_wifi).performClick();
        Activity setup = AppHarness.follow(add);
        View connect = setup.findViewById(R.id.btn_wifi_connect);
        // The saved host lets each finally block restore the property whatever the outcome.
        String hub = System.getProperty("wifi.setup.host");
        try {
            // Points the setup at a local address where the hub does not answer.
            System.setProperty("wifi.setup.host", "127.0.0.1:9");
            connect.performClick();
            joinHub();
            // The error must be logged and the connect button enabled again before the retry.
            AppHarness.waitUntil(() -> wifiLog(setup).contains("Błąd") && connect.isEnabled());
        } finally {
            System.setProperty("wifi.setup.host", hub);
        }
        connect.performClick();
        joinHub();
        RadioGroup networks = setup.findViewById(R.id.rg_wifi);
        AppHarness.waitUntil(() -> networks.getChildCount() == 2);

        // the hub stops answering before the settings are saved
        try {
            System.setProperty("wifi.setup.host", "127.0.0.1:9");
            // Only an error written after this length counts: with 120 characters logged, an
            // earlier error at index 40 is ignored and one at 130 ends the wait.
            int before = wifiLog(setup).length();
            applyNetwork(setup, "my secret");
            AppHarness.waitUntil(() -> wifiLog(setup).indexOf("Błąd", before) > 0);
        } finally {
            System.setProperty("wifi.setup.host", hub);
        }
        // The failed save leaves the setup screen open.
        assertFalse(setup.isFinishing());
    }

    @Test
    public void aWrongUtidIsRefusedAndAChangedDevicePasswordDeniesTheKey() throws Exception {
        ControllerServer controller = AppHarness.controller();
        Activity add = listAndAddScreen()[1];
        Activity scanner = scanner(add);
        scan(scanner, "https://" + scanner.getString(R.string.server_pair_host) + scanner.getString(R.string.server_pair_path)
                + "?sn=" + controller.serialNumber + "&uid=0000000000000000");
        AppHarness.returnResult(scanner, add);
        pair(add, "Wrong");
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is enabled once pairing has finished, and the dialog text then
        // carries the refusal.
        AppHarness.waitUntil(() -> wait.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        String shown = AppHarness.screenText(wait.getWindow().getDecorView());
        assertTrue(shown, shown.contains(add.getString(R.string.pair_device_error, "Refused")));
        assertFalse(add.isFinishing());

        // Dismisses the error before trying the local search.
        wait.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // With the controller password changed, picking the found controller shows the
        // access-denied text in the dialog tagged ERROR, and the search stays open.
        controller.password = "changed";
        try {
            add.findViewById(R.id.btn_search_local_devices).performClick();
            FragmentActivity search = (FragmentActivity) AppHarness.follow(add);
            ListView found = search.findViewById(R.id.bero_list);
            AppHarness.waitUntil(() -> found.getAdapter().getCount() == 1);
            shadowOf(found).performItemClick(0);
            assertTrue(AppHarness.screenText(AppHarness.dialog(search, "ERROR").getWindow().getDecorView()).contains(search.getString(R.string.access_denied_to_local_device)));
            assertFalse(search.isFinishing());
        } finally {
            // Restores the controller password whatever the outcome.
            controller.password = "root";
        }
    }
}
