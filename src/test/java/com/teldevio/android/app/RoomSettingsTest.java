/*
 * Robolectric tests that start from login, open a controller's rooms and drive the schedule,
 * settings and holiday screens, the room order and the extensions list, then check the
 * controller's registers through register(id, name) or the screen text. The private helpers form a
 * path: openRooms logs in and opens the rooms page, openRoom taps a room's card, advancedSettings
 * opens the advanced rows of the settings tab, and row, clickRow and longClickRow act on that
 * settings list. Dialogs are found with dialogFragment, which polls the fragment tree until the
 * named dialog shows. tap and dragEvent build raw touch and drag events, and find walks the view
 * tree.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.teldevio.android.app.rooms.ParamListAdapter;
import com.teldevio.android.app.rooms.RoomDetailsActivity;
import com.teldevio.android.app.rooms.RoomScheduleFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import pl.esterownik.android.ecoal.R;
import standins.CloudServer;
import standins.ControllerServer;

/** The room's schedule and settings tabs, holiday mode, the room order and the extension modules, from the app's start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomSettingsTest extends AppTestBase {

    /**
     * Expected text of each unedited day in the tbl register of slot 100; the week strings below
     * join seven 24-character days, Monday first.
     */
    private static final String DAY = "555555AAAAAAAAAAAAAAAA55";

    /**
     * Tapping a day's bar opens the range dialog, whose change must show up in tbl; a long click
     * on the same bar then copies Monday to the ticked days.
     */
    @Test
    public void aDayOfTheRoomScheduleIsEditedAndCopiedToOtherDays() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        RoomDetailsActivity room = openRoom(controller, "Living room");
        tab(room, "Schedule").view.performClick();
        // tap computes its x from the bar's width, so the wait covers both the fragment's view
        // existing (day returns null before that) and a finished layout.
        AppHarness.waitUntil(() -> day(room, 0) != null && day(room, 0).getWidth() > 0);
        AppHarness.screenshot(room, "room-schedule");

        // Monday 15:00 is in the comfort run 06:00-22:00: high from 08:00 to 22:00
        tap(day(room, 0), 30.5f / 48);
        // The tap above lands at width × 30.5 / 48, e.g. x 305 on a bar 480 px wide.
        DialogFragment range = dialogFragment(room, "TimeRangeDialogFragment");
        Dialog dialog = range.getDialog();
        // The pickers open on the bounds of the tapped run, 6 and 22, before the start is moved to
        // 8.
        assertEquals(6, ((NumberPicker) dialog.findViewById(R.id.numberPicker1)).getValue());
        assertEquals(22, ((NumberPicker) dialog.findViewById(R.id.numberPicker2)).getValue());
        dialog.findViewById(R.id.btn_mode_3).performClick();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker1)).setValue(8);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String monday = "555555AAFFFFFFFFFFFFFF55";
        // Only Monday's string changes; the other six days must still equal DAY, and letter case
        // is ignored in the comparison.
        AppHarness.waitUntil(() -> (monday + DAY.repeat(6)).equalsIgnoreCase(controller.register(100, "tbl")));

        // Monday copied to Tuesday and Saturday
        day(room, 0).performLongClick();
        Dialog copy = dialogFragment(room, "CopyDayDialogFragment").getDialog();
        // Checkbox indices count from Monday as 0, so cb_day1 and cb_day5 tick Tuesday and
        // Saturday.
        copy.findViewById(R.id.cb_day1).performClick();
        copy.findViewById(R.id.cb_day5).performClick();
        ((AlertDialog) copy).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Monday's string sits at positions 0, 1 and 5 of the week, matching the two ticked days.
        String week = monday + monday + DAY + DAY + DAY + monday + DAY;
        AppHarness.waitUntil(() -> week.equalsIgnoreCase(controller.register(100, "tbl")));
    }

    /**
     * Each setting is changed through its dialog, and the test waits for the matching register of
     * slot 100 to take the new value before going on, so the dialogs are handled one at a time.
     */
    @Test
    public void roomSettingsRenameAndAssignZoneRelaysAndConnectionBoxInputs() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        RoomDetailsActivity room = openRoom(controller, "Living room");
        tab(room, "Settings").view.performClick();
        AppHarness.waitUntil(() -> row(room, "Name") != null);

        clickRow(room, "Name");
        // The rename dialog is a plain alert dialog, so it is read as the latest shown one rather
        // than through a fragment.
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(rename.getWindow().getDecorView(), EditText.class)).setText("Lounge");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> "Lounge".equals(controller.register(100, "name")));

        clickRow(room, "Advanced settings");
        AppHarness.waitUntil(() -> row(room, "Heating zone") != null);
        clickRow(room, "Heating zone");
        // The third zone item is toggled, after which the zone register must read "5".
        AlertDialog zones = (AlertDialog) dialogFragment(room, "MultiChoiceDialog").getDialog();
        shadowOf(zones).clickOnItem(2);
        zones.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> "5".equals(controller.register(100, "zone")));

        // relay 1 (the only module present) taken off the room
        AppHarness.waitUntil(() -> row(room, "Relays") != null);
        assertTrue(AppHarness.screenText(row(room, "Relays")).contains("Floor pump"));
        clickRow(room, "Relays");
        Dialog relays = dialogFragment(room, "RelayConfigDialog").getDialog();
        // Only relay 1's box is visible, and unticking it must make the relays register "0".
        assertEquals(View.GONE, relays.findViewById(R.id.cb_relay2).getVisibility());
        relays.findViewById(R.id.cb_relay1).performClick();
        ((AlertDialog) relays).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> "0".equals(controller.register(100, "relays")));

        // inputs 1 and 2 of the first box, plus input 3
        AppHarness.waitUntil(() -> row(room, "Connection box inputs") != null);
        clickRow(room, "Connection box inputs");
        Dialog boxes = dialogFragment(room, "ConnectionBoxDialog").getDialog();
        // The second box row is hidden; input 3 is pressed in the first row, and hb0 must then
        // read "7".
        assertEquals(View.GONE, boxes.findViewById(R.id.heatingbar2).getVisibility());
        boxes.findViewById(R.id.heatingbar1).findViewById(R.id.btn_heatingbar_in3).performClick();
        ((AlertDialog) boxes).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the save ends (hb1 follows hb0) before the test does
        AppHarness.waitUntil(() -> "7".equals(controller.register(100, "hb0")) && !anyDialogShowing(room));
    }

    /**
     * Unpairing the head through the long-click menu, pairing a new one through Add device, and
     * removing the room each end in registers of slot 21 or 100.
     */
    @Test
    public void aHeadIsUnpairedPairedAgainAndTheRoomRemoved() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        RoomDetailsActivity room = advancedSettings(controller, "Living room", "Thermostatic head");

        longClickRow(room, "Thermostatic head");
        // The first item of the long-click menu is chosen and its confirmation accepted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting also for no dialog of the room keeps the next steps from acting while a dialog
        // from the unpair is still showing.
        AppHarness.waitUntil(() -> "0".equals(controller.register(21, "s")) && !anyDialogShowing(room));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        AppHarness.waitUntil(() -> row(room, "Thermostatic head") == null);

        clickRow(room, "Add device");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Pairing gets 20 s, more than the default wait, and must end with the row back and no
        // dialog left.
        AppHarness.waitUntil(() -> row(room, "Thermostatic head") != null && !anyDialogShowing(room), 20000);
        assertEquals("1", controller.register(21, "s"));
        assertEquals("0", controller.register(21, "room_id"));

        clickRow(room, "Remove room");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(room::isFinishing);
        // Removing the room finishes the activity and must set slot 100's enable register to
        // "255".
        assertEquals("255", controller.register(100, "enable"));
    }

    /**
     * The query on slot 21 and boundDeviceReports = false together bring the pairing to the
     * waiting message, where it stays until cancelled.
     */
    @Test
    public void aPairingCancelledWhileTheBoundHeadHasNotReportedEnds() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        controller.query("rfunbonding.cgi?slotid=21", 0);
        controller.boundDeviceReports = false;
        RoomDetailsActivity room = advancedSettings(controller, "Living room", "Add device");
        clickRow(room, "Add device");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        AppHarness.waitUntil(() -> "The device has been paired. Waiting for its first data…".contentEquals(shadowOf(progress).getMessage()), 20000);
        // The progress dialog is closed only once the main looper has run the dismissal.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());

        // the head reports in later: the cancelled pairing reports nothing
        controller.setRegister(21, "s", "1");
        // A real sleep, not a clock advance, gives threads outside the main looper time to act on
        // the late report; idling then runs whatever they posted, and no success text may appear.
        Thread.sleep(3000);
        ShadowLooper.idleMainLooper();
        assertFalse(AppHarness.screenText(room).contains("The device has been added"));
    }

    /**
     * Bedroom's pairing must end in the error with no progress dialog left, and slot 21's room_id
     * must keep its value.
     */
    @Test
    public void pairingAHeadWithEverySlotTakenSaysThereIsNoFreeSlot() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        RoomDetailsActivity room = advancedSettings(controller, "Bedroom", "Add device");
        clickRow(room, "Add device");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The latest dialog may still be null at first, so it is checked before its message is
        // read.
        AppHarness.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "There is no free slot for a new device".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
        assertEquals("0", controller.register(21, "room_id"));
    }

    /**
     * Holiday mode is switched on while the device is offline, which must fail and leave the
     * switch off, then online, after which start, stop and temperature are set and read back from
     * registers of slot 0.
     */
    @Test
    public void holidayModeIsSwitchedOnWithItsDatesAndTemperature() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        DeviceActivity device = openRooms(controller, "Living room");
        shadowOf(device).clickMenuItem(R.id.action_holiday);
        Activity holiday = AppHarness.follow(device);
        // The screen first reads "Off" followed by a line break.
        AppHarness.waitUntil(() -> AppHarness.screenText(holiday).contains("Off\n"));

        // switched on while the hub is offline: the error is shown and the switch shows the device's state again
        CloudServer.Device cloudDevice = AppHarness.cloud().device(MyApp.deviceApi.getDeviceId());
        // The cloud's record of the app's current device is marked offline.
        cloudDevice.online = false;
        holiday.findViewById(R.id.btn_holiday_onoff).performClick();
        // The wait allows up to 30 s and ends as soon as any fragment is added; the MessageDialog
        // is then looked up by name.
        AppHarness.waitUntil(() -> !((FragmentActivity) holiday).getSupportFragmentManager().getFragments().isEmpty(), 30000);
        Dialog error = dialogFragment(holiday, "MessageDialog").getDialog();
        assertTrue(AppHarness.screenText(error.getWindow().getDecorView()).contains("The device is not connected."));
        assertFalse(((ToggleButton) holiday.findViewById(R.id.btn_holiday_onoff)).isChecked());
        // The failed switch must leave holiday_en at "0" on the controller.
        assertEquals("0", controller.register(0, "holiday_en"));
        ((AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        cloudDevice.online = true;

        holiday.findViewById(R.id.btn_holiday_onoff).performClick();
        // The start button is used only once it is enabled and holiday_en reads "1".
        AppHarness.waitUntil(() -> "1".equals(controller.register(0, "holiday_en")) && holiday.findViewById(R.id.btn_holiday_start).isEnabled());
        pickDate(holiday, R.id.btn_holiday_start, 2027, Calendar.JANUARY, 2, 8);
        // Compared in minutes: epoch(2027, JANUARY, 2, 8) gives the seconds at 08:00:00 in the
        // default time zone, and dividing both sides by 60 ignores any seconds in the register.
        AppHarness.waitUntil(() -> minute(controller.register(0, "holiday_start")) == epoch(2027, Calendar.JANUARY, 2, 8) / 60);
        pickDate(holiday, R.id.btn_holiday_stop, 2027, Calendar.JANUARY, 9, 18);
        AppHarness.waitUntil(() -> minute(controller.register(0, "holiday_stop")) == epoch(2027, Calendar.JANUARY, 9, 18) / 60);

        holiday.findViewById(R.id.btn_holiday_temp).performClick();
        Dialog temp = dialogFragment(holiday, "NumberInputDialog").getDialog();
        // One press of plus is expected to turn the shown value into 12.5.
        temp.findViewById(R.id.btn_ValueFloatPlus).performClick();
        ((AlertDialog) temp).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> "12.5".equals(controller.register(0, "holiday_temp")));
        // The screen must show the stop time as yyyy-MM-dd HH:mm, next to the temperature.
        AppHarness.waitUntil(() -> AppHarness.screenText(holiday).contains("2027-01-09 18:00\n12.5 °C\n"));
    }

    /**
     * The rooms are reordered by a drag. A save while offline must fail and keep both the screen
     * and the registers, and a save online must finish the screen and write the new order.
     */
    @Test
    public void roomsAreReorderedByDraggingAndSavedInOneBatch() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        // With slot 101's enable set to "2", the order screen lists two rooms.
        controller.setRegister(101, "enable", "2");
        DeviceActivity device = openRooms(controller, "Living room");
        shadowOf(device).clickMenuItem(R.id.action_home_room_order);
        Activity sort = AppHarness.follow(device);
        ListView rows = sort.findViewById(R.id.ll_room_list);
        AppHarness.waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("Living room\nBedroom\n", AppHarness.screenText(rows));

        // Bedroom's grip dragged onto Living room
        View grip = rows.getChildAt(1).findViewById(R.id.txt_Room_Image);
        // A down event on the grip comes before the drag events.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0);
        grip.dispatchTouchEvent(down);
        // The grip's tag travels as the drag's local state in both the start and the drop.
        rows.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, 0, 0, grip.getTag()));
        View living = rows.getChildAt(0);
        // The drop lands on the centre of the first row, at top + height / 2.
        rows.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, living.getWidth() / 2f, living.getTop() + living.getHeight() / 2f, grip.getTag()));
        AppHarness.waitUntil(() -> AppHarness.screenText(rows).equals("Bedroom\nLiving room\n"));

        // saved while the hub is offline: the error is shown and the screen stays
        CloudServer.Device cloudDevice = AppHarness.cloud().device(MyApp.deviceApi.getDeviceId());
        cloudDevice.online = false;
        shadowOf(sort).clickMenuItem(R.id.action_save);
        // the app tries a device that is not connected three times, 5 s apart
        AppHarness.waitUntil(() -> !((FragmentActivity) sort).getSupportFragmentManager().getFragments().isEmpty(), 30000);
        Dialog error = dialogFragment(sort, "MessageDialog").getDialog();
        assertTrue(AppHarness.screenText(error.getWindow().getDecorView()).contains("Błąd: "));
        assertFalse(sort.isFinishing());
        // The failed save must leave slot 101's enable at "2".
        assertEquals("2", controller.register(101, "enable"));

        cloudDevice.online = true;
        shadowOf(sort).clickMenuItem(R.id.action_save);
        AppHarness.waitUntil(sort::isFinishing);
        // After the online save the two slots' enable values must change to "0" and "1".
        assertEquals("0", controller.register(101, "enable"));
        assertEquals("1", controller.register(100, "enable"));
    }

    /**
     * The extensions page lists the enabled modules; changing their type registers afterwards
     * changes how they are described.
     */
    @Test
    public void extensionsListTheEnabledRelayModulesAndConnectionBoxes() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        Activity list = AppHarness.loggedInList(AppHarness.newOwner(controller).email, "secret");
        DeviceActivity device = AppHarness.openDevice(list, "Boiler room");
        ((NavigationView) device.findViewById(R.id.navigation)).getMenu().performIdentifierAction(1, 0);
        AppHarness.waitUntil(() -> device.findViewById(R.id.lv_extensions) != null && ((ListView) device.findViewById(R.id.lv_extensions)).getChildCount() == 2);
        ListView modules = device.findViewById(R.id.lv_extensions);
        String screen = AppHarness.screenText(modules);
        // The assertion message is the screen text, so a failure shows what was listed.
        assertTrue(screen, screen.startsWith("Relay - Floor pump\nRelay: On\nConnection box - Ground floor\n"));

        // modules of a type whose registers this configuration lacks (outs, 4d_en) are described as they are
        controller.setRegister(71, "t", "HB1");
        controller.setRegister(80, "t", "HB3");
        // The clock is moved 5 s before the list is polled for the changed descriptions.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        AppHarness.waitUntil(() -> AppHarness.screenText(modules).contains("4D: "));
        assertTrue(AppHarness.screenText(modules), AppHarness.screenText(modules).contains("Relay: OFF\nConnection box"));
    }

    /**
     * Logs a new owner of the controller in, opens the device "Boiler room" and its navigation
     * item 7, then waits until the room's name stands on its own line.
     */
    private static DeviceActivity openRooms(ControllerServer controller, String name) throws Exception {
        Activity list = AppHarness.loggedInList(AppHarness.newOwner(controller).email, "secret");
        DeviceActivity device = AppHarness.openDevice(list, "Boiler room");
        ((NavigationView) device.findViewById(R.id.navigation)).getMenu().performIdentifierAction(7, 0);
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains(name + "\n"));
        return device;
    }

    /** Opens the room's settings tab and its advanced settings, and waits for the row {@code shown}. */
    private static RoomDetailsActivity advancedSettings(ControllerServer controller, String name, String shown) throws Exception {
        RoomDetailsActivity room = openRoom(controller, name);
        tab(room, "Settings").view.performClick();
        // The advanced row is waited for because the tab's list fills later.
        AppHarness.waitUntil(() -> row(room, "Advanced settings") != null);
        clickRow(room, "Advanced settings");
        AppHarness.waitUntil(() -> row(room, shown) != null);
        return room;
    }

    /**
     * Only cards already attached to the RecyclerView are searched, so a room whose card is not
     * among them ends in the AssertionError.
     */
    private static RoomDetailsActivity openRoom(ControllerServer controller, String name) throws Exception {
        DeviceActivity device = openRooms(controller, name);
        RecyclerView cards = device.findViewById(R.id.rv_RoomList);
        for (int i = 0; i < cards.getChildCount(); i++)
            if (AppHarness.screenText(cards.getChildAt(i)).contains(name + "\n") && tapCard(cards.getChildAt(i)))
                return (RoomDetailsActivity) AppHarness.follow(device);
        throw new AssertionError("no room " + name);
    }

    /** Taps the card's click area (the view that carries the card's position). */
    private static boolean tapCard(View view) {
        // A view counts as the click area when its tag is an Integer and it has a click listener;
        // the search is depth-first and stops at the first click that reports it was handled.
        if (view.getTag() instanceof Integer && view.hasOnClickListeners())
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tapCard(((ViewGroup) view).getChildAt(i)))
                    return true;
        return false;
    }

    private static TabLayout.Tab tab(Activity activity, String text) {
        // Only a shown TabLayout is found; when there is none, or no tab's text matches, the
        // lookup fails with an AssertionError.
        TabLayout tabs = find(activity.getWindow().getDecorView(), TabLayout.class);
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++)
            if (text.contentEquals(tabs.getTabAt(i).getText()))
                return tabs.getTabAt(i);
        throw new AssertionError("no tab " + text);
    }

    /** The schedule tab's bar of the day (0 Monday). */
    private static View day(RoomDetailsActivity room, int day) {
        // Returns null until the schedule fragment has a view, which is why callers wait on it.
        for (Fragment f : room.getSupportFragmentManager().getFragments())
            if (f instanceof RoomScheduleFragment && f.getView() != null)
                return ((ViewGroup) f.getView().findViewById(R.id.ll_schedule_days)).getChildAt(day).findViewById(R.id.dv_schedule_day);
        return null;
    }

    /** A finger down and up on the view at the fraction of its width. */
    private static void tap(View view, float fraction) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() * fraction;
        // Down and up share one event time, t + 50, and the same x, so the view sees a tap, not a
        // drag; each event is recycled after dispatch.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t + 50, action, x, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Opens the date-time dialog of the button and picks the day and the hour. */
    private static void pickDate(Activity activity, int button, int year, int month, int day, int hour) throws Exception {
        // The minute is set to 0 so the chosen time matches epoch(year, month, day, hour).
        activity.findViewById(button).performClick();
        Dialog dialog = dialogFragment(activity, "DateTimeDialog").getDialog();
        ((DatePicker) dialog.findViewById(R.id.ddt_calendar)).updateDate(year, month, day);
        ((TimePicker) dialog.findViewById(R.id.ddt_timepicker)).setHour(hour);
        ((TimePicker) dialog.findViewById(R.id.ddt_timepicker)).setMinute(0);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static long epoch(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes all fields first, so the result has 0 seconds and milliseconds in the
        // default zone; month is 0-based, as Calendar.JANUARY is 0.
        c.clear();
        c.set(year, month, day, hour, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** The minute (unix time / 60) of a unix time register. */
    private static long minute(String unixTime) {
        // A missing or empty register gives -1, which never equals a minute in 2027, so the waits
        // keep polling.
        return unixTime == null || unixTime.isEmpty() ? -1 : Long.parseLong(unixTime) / 60;
    }

    /** The showing dialog fragment of that class, in the activity or any of its fragments. */
    private static DialogFragment dialogFragment(Activity activity, String simpleName) throws Exception {
        // A one-slot array lets the polling lambda hand back what it found, since the locals it
        // captures must be effectively final.
        DialogFragment[] found = new DialogFragment[1];
        // Polls until the dialog is found, has been created and is showing.
        AppHarness.waitUntil(() -> (found[0] = search(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), simpleName)) != null
                && found[0].getDialog() != null && found[0].getDialog().isShowing());
        return found[0];
    }

    private static DialogFragment search(List<Fragment> fragments, String simpleName) {
        for (Fragment f : fragments) {
            // Matching is by simple class name and only among added fragments; each fragment's
            // children are searched depth-first right after it.
            if (f instanceof DialogFragment && f.getClass().getSimpleName().equals(simpleName) && f.isAdded())
                return (DialogFragment) f;
            // Children are looked up only on added fragments, as getChildFragmentManager throws
            // for a fragment that is not attached.
            DialogFragment inner = f.isAdded() ? search(f.getChildFragmentManager().getFragments(), simpleName) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    /** Whether a dialog of the activity is showing. */
    private static boolean anyDialogShowing(Activity activity) {
        // Only dialogs owned by this activity count, so dialogs left from earlier screens are
        // ignored.
        return ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.getOwnerActivity() == activity);
    }

    /** The row of the settings list whose title is {@code title}, scrolled into sight, or null. */
    private static View row(Activity activity, String title) {
        ListView list = activity.findViewById(R.id.ll_room_config_rf_list);
        // Items are read from the adapter, so rows off screen are found too.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (title.equals(((ParamListAdapter.ParamItem) list.getAdapter().getItem(i)).title)) {
                // An item off screen is selected to scroll it into view, and the looper is idled
                // so the list lays out its children before one is read.
                if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
                    list.setSelection(i);
                    ShadowLooper.idleMainLooper();
                }
                // Children are indexed from the first visible position, e.g. item 12 with 9 first
                // visible is child 3.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        return null;
    }

    private static void clickRow(Activity activity, String title) {
        // The row must exist, with the list as its parent; callers wait for it first.
        View row = row(activity, title);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick runs the list's item click listener as a real tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static void longClickRow(Activity activity, String title) {
        View row = row(activity, title);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // The long click listener is called directly with the row's position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
    }

    /** A drag event of the platform, carrying the dragged row's item. */
    private static DragEvent dragEvent(int action, float x, float y, Object localState) throws Exception {
        // Uses the first declared obtain with eight or more parameters and fills them by type;
        // parameters of other types, such as clip data, stay null.
        for (Method m : DragEvent.class.getDeclaredMethods()) {
            if (!m.getName().equals("obtain") || m.getParameterCount() < 8)
                continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean first = true;
            int floats = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == int.class) {
                    // The first int parameter is the action; later ints are 0.
                    args[i] = first ? action : 0;
                    first = false;
                } else if (types[i] == float.class) {
                    // The first float is x, the second y, and any later one 0.
                    args[i] = floats == 0 ? x : floats == 1 ? y : 0f;
                    floats++;
                } else if (types[i] == boolean.class) {
                    args[i] = false;
                } else if (types[i] == Object.class) {
                    // Every Object parameter receives the local state.
                    args[i] = localState;
                }
            }
            // setAccessible allows an obtain that is not public to be called.
            m.setAccessible(true);
            return (DragEvent) m.invoke(null, args);
        }
        // Reached when no overload qualifies.
        throw new AssertionError("no DragEvent.obtain");
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first: the first shown view of the type wins, the root before its children.
        if (type.isInstance(root) && root.isShown())
            return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
