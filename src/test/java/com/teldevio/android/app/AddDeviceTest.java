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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import pl.esterownik.android.ecoal.R;
import standins.ControllerServer;

public class AddDeviceTest extends AppTestBase {

    /** Logs a new account in and opens "Add device" from the device list's menu. */
    private static Activity[] listAndAddScreen() throws Exception {
        Activity list = AppHarness.loggedInList(AppHarness.newAccount().email, "secret");
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Boiler room"));
        shadowOf(list).clickMenuItem(R.id.action_add_new_device);
        return new Activity[]{list, AppHarness.follow(list)};
    }

    private static String field(Activity add, int id) {
        return ((EditText) add.findViewById(id)).getText().toString().replace(" ", "");
    }

    /** Names the device, taps "Pair device" and confirms. */
    private static void pair(Activity add, String name) {
        ((EditText) add.findViewById(R.id.et_device_name)).setText(name);
        add.findViewById(R.id.btn_pair_device).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void scan(Activity scanner, String link) {
        Barcode code = new Barcode();
        code.rawValue = link;
        ReflectionHelpers.callInstanceMethod(scanner, "handleBarcode", ReflectionHelpers.ClassParameter.from(Barcode.class, code));
    }

    private static Activity scanner(Activity add) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        add.findViewById(R.id.btn_scan_qr_code).performClick();
        return AppHarness.follow(add);
    }

    @Test
    public void aControllerFoundInTheLocalNetworkIsPairedWithItsKeyAndListed() throws Exception {
        ControllerServer controller = AppHarness.controller();
        Activity[] screens = listAndAddScreen();
        Activity list = screens[0], add = screens[1];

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

        pair(add, "Attic");
        AppHarness.waitUntil(add::isFinishing);
        AppHarness.returnResult(add, list);
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Attic"));
    }

    @Test
    public void aScannedPairingCodeFillsTheFormAndPairsByUtid() throws Exception {
        ControllerServer controller = AppHarness.controller();
        Activity[] screens = listAndAddScreen();
        Activity list = screens[0], add = screens[1];
        Activity scanner = scanner(add);

        String pairLink = "https://" + scanner.getString(R.string.server_pair_host) + scanner.getString(R.string.server_pair_path);
        scan(scanner, "https://elsewhere.example" + scanner.getString(R.string.server_pair_path) + "?sn=" + controller.serialNumber + "&uid=" + controller.uid);
        scan(scanner, pairLink + "?sn=" + controller.serialNumber);
        assertFalse(scanner.isFinishing());
        scan(scanner, pairLink + "?sn=" + controller.serialNumber + "&uid=" + controller.uid);
        assertTrue(scanner.isFinishing());
        AppHarness.returnResult(scanner, add);
        assertEquals(controller.serialNumber, field(add, R.id.et_device_serial_number));
        assertEquals(controller.uid, field(add, R.id.et_device_key));
        assertFalse(add.findViewById(R.id.et_device_key).isEnabled());

        pair(add, "Cellar");
        AppHarness.waitUntil(add::isFinishing);
        AppHarness.returnResult(add, list);
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Cellar"));
    }

    @Test
    public void aTypedSerialNumberAndUtidPairByUtidAndAKeyOfAnotherLengthIsRefused() throws Exception {
        ControllerServer controller = AppHarness.controller();
        Activity[] screens = listAndAddScreen();
        Activity list = screens[0], add = screens[1];
        EditText key = add.findViewById(R.id.et_device_key);
        ((EditText) add.findViewById(R.id.et_device_serial_number)).setText(controller.serialNumber);
        key.setText(controller.randomHash);
        ((EditText) add.findViewById(R.id.et_device_name)).setText("Garage");
        add.findViewById(R.id.btn_pair_device).performClick();
        assertEquals(add.getString(R.string.invalid_key_number), String.valueOf(key.getError()));

        key.setText(controller.uid);
        pair(add, "Garage");
        AppHarness.waitUntil(add::isFinishing);
        AppHarness.returnResult(add, list);
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Garage"));
    }

    @Test
    public void theWifiSetupJoinsTheHubSavesTheChosenNetworkAndReturnsTheKey() throws Exception {
        ControllerServer controller = AppHarness.controller();
        Activity add = listAndAddScreen()[1];
        add.findViewById(R.id.btn_setup_wifi).performClick();
        Activity setup = AppHarness.follow(add);
        setup.findViewById(R.id.btn_wifi_connect).performClick();

        // the phone joins the hub's access point, as the system does when the user allows it
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo hubInfo = ShadowWifiInfo.newInstance();
        shadowOf(hubInfo).setSSID("###_NOEL_###");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(hubInfo);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network hub = ShadowNetwork.newInstance(77);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
            callback.onAvailable(hub);

        RadioGroup networks = setup.findViewById(R.id.rg_wifi);
        AppHarness.waitUntil(() -> networks.getChildCount() == 2);
        ((RadioButton) networks.getChildAt(0)).setChecked(true);
        ((EditText) setup.findViewById(R.id.et_wifi_passwd)).setText("my secret");
        setup.findViewById(R.id.btn_wifi_setup).performClick();
        AppHarness.waitUntil(setup::isFinishing);

        assertEquals("Home network", controller.ssid);
        assertEquals("my secret", controller.psk);
        assertTrue(Math.abs(controller.unixTime() - System.currentTimeMillis() / 1000) < 60);
        AppHarness.returnResult(setup, add);
        assertEquals(controller.serialNumber, field(add, R.id.et_device_serial_number));
        assertEquals(controller.randomHash, field(add, R.id.et_device_key));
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
        AppHarness.waitUntil(() -> wait.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        String shown = AppHarness.screenText(wait.getWindow().getDecorView());
        assertTrue(shown, shown.contains(add.getString(R.string.pair_device_error, "Refused")));
        assertFalse(add.isFinishing());

        wait.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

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
            controller.password = "root";
        }
    }
}
