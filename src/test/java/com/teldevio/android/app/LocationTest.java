/*
 * Robolectric tests of the device's Location screen: setting the hub's position, registering this
 * phone for presence, and reporting a geofence entry to the hub, with a retry by alarm when the
 * hub is offline. openLocation grants the location permissions, logs in a new owner and opens
 * drawer item 5; it also stores the owner's email in the owner field, which deviceId reads, so it
 * must run first. The tests play the system's part themselves: they hand the phone's position to
 * the fragment, build the geofence intent, and start the services the app asked for.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.Geofence;
import com.google.android.material.navigation.NavigationView;
import com.teldevio.android.app.location.GeofenceTransitionsIntentService;
import com.teldevio.android.app.location.LocationDatabase;
import com.teldevio.android.app.location.LocationFragment;
import com.teldevio.android.app.location.ReportLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import pl.esterownik.android.ecoal.R;
import standins.CloudServer;
import standins.ControllerServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest extends AppTestBase {
    /**
     * Set by openLocation and read by deviceId; null until openLocation has run.
     */
    private String owner;

    @Test
    public void theHubsLocationAndThePhonesRegisteredForPresence() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        DeviceActivity device = openLocation(controller);
        assertTrue(AppHarness.screenText(device).contains("The position of the hub has not been set."));

        setHubLocation(device);
        // The picker's latitude and longitude reach the controller as one register with the two
        // numbers joined by a comma.
        assertEquals("52.2297,21.0122", controller.register(0, "device_location"));
        assertTrue(AppHarness.screenText(device).contains("Waiting for the GPS signal"));
        // the fused location provider hands the phone's position to the screen
        Location phone = new Location("fused");
        phone.setLatitude(52.4064);
        phone.setLongitude(16.9252);
        location(device).onLocationChanged(phone);
        showing(device, "Distance from the hub: 279.349 km");

        registerThisPhone(device, controller);
        ControllerServer.Phone registered = controller.phones.get(phoneUid());
        // The phone is stored under the id phoneUid builds; checking only the first room gives
        // rooms 1, and the untouched radius gives 2000 m.
        assertEquals("My phone", registered.name);
        assertEquals(1, registered.rooms);
        assertEquals(2000, registered.dist);
        AppHarness.screenshot(device, "location");

        shadowOf(device).clickMenuItem(R.id.action_show_on_map);
        // The map menu item starts a view intent whose geo URI carries the hub's saved coordinates
        // as its query.
        Intent map = shadowOf(device).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=52.2297,21.0122(Lokalizacja)", map.getDataString());

        ((RecyclerView) device.findViewById(R.id.rv_location_list)).getChildAt(0).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the removal deletes the registration on the controller and brings the
        // register button back on screen.
        AppHarness.waitUntil(() -> controller.phones.isEmpty() && AppHarness.screenText(device).contains("Register this phone"));

        shadowOf(device).clickMenuItem(R.id.action_remove_location);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("The position of the hub has not been set."));
        // Removing the hub's position leaves device_location holding "0".
        assertEquals("0", controller.register(0, "device_location"));
    }

    @Test
    public void enteringTheAreaIsReportedToTheHub() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        DeviceActivity device = openLocation(controller);
        setHubLocation(device);
        registerThisPhone(device, controller);
        // The cloud's device id serves both as the geofence request id in enter and as the
        // notification id checked below.
        int id = deviceId();

        startReportService(enter(id));
        NotificationManager notifications = (NotificationManager) device.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification tagged "location" with the device id is the sign that the report has
        // finished.
        AppHarness.waitUntil(() -> shadowOf(notifications).getNotification("location", id) != null);
        assertEquals(1, controller.phones.get(phoneUid()).presence);
        assertFalse(LocationDatabase.hasUnsavedLocations(device));
        assertEquals("You entered the area of eCoal controller (2000 m).",
                shadowOf(notifications).getNotification("location", id).extras.getCharSequence("android.text").toString());
    }

    @Test
    public void aReportTheHubCannotTakeIsRetriedByTheAlarm() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        DeviceActivity device = openLocation(controller);
        setHubLocation(device);
        registerThisPhone(device, controller);
        CloudServer.Device cloudDevice = AppHarness.cloud().device(deviceId());
        // With the device marked offline in the cloud, the report cannot reach the hub.
        cloudDevice.online = false;

        startReportService(enter(cloudDevice.id));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) device.getSystemService(Context.ALARM_SERVICE));
        // The failed report is expected to schedule an alarm for a retry; up to 30 s are allowed
        // for it.
        AppHarness.waitUntil(() -> alarms.peekNextScheduledAlarm() != null, 30000);
        assertTrue(LocationDatabase.hasUnsavedLocations(device));
        assertEquals(0, controller.phones.get(phoneUid()).presence);

        // the hub is back when the alarm goes off
        cloudDevice.online = true;
        // Firing the alarm only delivers its intent; startReportService(null) below then starts
        // the report service the alarm's handling asked for, without a new geofence transition.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        startReportService(null);
        // Once the hub is online the saved report goes through, which empties the local database
        // and sets presence to 1.
        AppHarness.waitUntil(() -> !LocationDatabase.hasUnsavedLocations(device), 30000);
        assertEquals(1, controller.phones.get(phoneUid()).presence);
    }

    /** From the app's start: logs in, opens the device and its drawer item Location. */
    private DeviceActivity openLocation(ControllerServer controller) throws Exception {
        // Both location permissions are granted up front, so the screen and the report service run
        // with location access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        owner = AppHarness.newOwner(controller).email;
        Activity list = AppHarness.loggedInList(owner, "secret");
        DeviceActivity device = AppHarness.openDevice(list, "Boiler room");
        ((NavigationView) device.findViewById(R.id.navigation)).getMenu().performIdentifierAction(5, 0);
        // Waits for the fragment in the container as well as its title, since the helpers below
        // call into the fragment.
        AppHarness.waitUntil(() -> location(device) != null && AppHarness.screenText(device).contains("Location"));
        return device;
    }

    private static LocationFragment location(DeviceActivity device) {
        // Returns null while the container holds some other fragment, which lets the wait in
        // openLocation poll without a cast failing.
        return device.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LocationFragment
                ? (LocationFragment) device.getSupportFragmentManager().findFragmentById(R.id.container) : null;
    }

    /** Menu "Set the device location": types the position on the picker and confirms it. */
    private static void setHubLocation(DeviceActivity device) throws Exception {
        shadowOf(device).clickMenuItem(R.id.action_set_current_location_as_device_location);
        Activity picker = AppHarness.follow(device);
        ((EditText) picker.findViewById(R.id.et_place_latitude)).setText("52.2297");
        ((EditText) picker.findViewById(R.id.et_place_longitude)).setText("21.0122");
        picker.findViewById(R.id.btn_place_ok).performClick();
        // Pressing OK with both coordinates filled must finish the picker at once.
        assertTrue(picker.isFinishing());
        // returnResult hands the picker's result to the device activity, whose screen then drops
        // the "not set" message.
        AppHarness.returnResult(picker, device);
        AppHarness.waitUntil(() -> !AppHarness.screenText(device).contains("The position of the hub has not been set."));
    }

    /** "Register this phone": names it, picks the first room, keeps the 2 km radius. */
    private static void registerThisPhone(DeviceActivity device, ControllerServer controller) throws Exception {
        // The button is waited on until enabled, since clicking a disabled button would do
        // nothing.
        AppHarness.waitUntil(() -> device.findViewById(R.id.btn_registerphone).isEnabled());
        device.findViewById(R.id.btn_registerphone).performClick();
        AlertDialog dialog = (AlertDialog) AppHarness.dialog(device, "tag");
        ((EditText) dialog.findViewById(R.id.location_item_name)).setText("My phone");
        dialog.findViewById(R.id.cb_room0).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        showing(device, "My phone");
        // By the time the name is on screen the controller must already hold the phone under
        // phoneUid.
        assertTrue(controller.phones.containsKey(phoneUid()));
    }

    /** Waits until the screen shows the text; otherwise fails with what it shows. */
    private static void showing(Activity activity, String text) throws Exception {
        try {
            AppHarness.waitUntil(() -> AppHarness.screenText(activity).contains(text));
        } catch (AssertionError e) {
            // Replaces the wait's own error with one that prints the expected text and the whole
            // screen.
            throw new AssertionError("no \"" + text + "\" on the screen:\n" + AppHarness.screenText(activity));
        }
    }

    private static String phoneUid() {
        // Sixteen zeros followed by the ANDROID_ID, the key under which the controller is expected
        // to store this phone.
        return "0000000000000000" + Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The cloud's id of the device that the test's account owns. */
    private int deviceId() {
        // Reads the owner field, so it works only after openLocation.
        return AppHarness.cloud().device(owner, "Boiler room").id;
    }

    /** The intent Google's geofencing sends when the phone enters the hub's area. */
    private static Intent enter(int id) {
        // The geofence is parcelled and marshalled to bytes, the form in which the geofence list
        // travels in the intent's extras.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId(String.valueOf(id)).setCircularRegion(52.2297, 21.0122, 2000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        // marshall has already copied the bytes into the array, so the parcel can go back to the
        // pool.
        parcel.recycle();
        // The transition type and the marshalled list go under the extras that Play services uses
        // for a geofencing event, addressed straight to the app's transition service.
        return new Intent(RuntimeEnvironment.getApplication(), GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    /**
     * Plays the system's part: hands a geofence transition (if any) to its service, then starts the
     * report service with the intent the app asked the system to start.
     */
    private static void startReportService(Intent transition) {
        // Null skips the geofence step, for a start caused by something else, such as the alarm.
        if (transition != null)
            Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, transition).create().handleIntent();
        // Idling lets the transition service's queued work run before the started services are
        // read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent started;
        // Drains the queue of started services, dropping each one that is not the report service;
        // the first report intent is run with start id 1.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(ReportLocationService.class.getName())) {
                Robolectric.buildService(ReportLocationService.class, started).create().startCommand(0, 1);
                return;
            }
        }
        // Reached when the queue empties without a report service.
        throw new AssertionError("the report service was not started");
    }
}
