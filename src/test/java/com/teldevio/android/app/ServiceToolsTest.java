/*
 * Robolectric tests of the service tools a device screen offers to an account with service rights:
 * the radio device list with pairing, calibration and dates, radio firmware download and update,
 * controller commands whose answers show in a WebView, the diagnostic log switch, and the widget
 * dialog. Each device test goes through serviceScreen, which records the opened screen in opened
 * so that the @After method can pause it before the next test. One update server is shared by the
 * class, and its address reaches the app through the update.url system property before any test
 * runs.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.teldevio.android.app.widget.WidgetDialogActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import pl.esterownik.android.ecoal.R;
import standins.CloudServer;
import standins.ControllerServer;
import standins.UpdateServer;

public class ServiceToolsTest extends AppTestBase {
    /**
     * Static and created only while still null, so repeated class setups in the same JVM reuse one
     * server and its address.
     */
    private static UpdateServer updates;
    private DeviceActivity opened;

    @BeforeClass
    public static void updateServer() throws Exception {
        if (updates == null)
            updates = new UpdateServer(0);
        // Set again on every class setup, not only when the server is created.
        System.setProperty("update.url", updates.url());
    }

    /**
     * Leaves the device screen as the Home button would, so that its service stops syncing: a sync that runs
     * on in a later test would log in again with this test's account and replace that test's session.
     */
    @After
    public void leaveTheDevice() throws Exception {
        if (opened != null && !opened.isFinishing()) {
            // Pausing through the instrumentation runs the activity's onPause as leaving it would.
            // The wait then lets a second of real time pass before the next test starts.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(opened);
            long left = System.currentTimeMillis();
            AppHarness.waitUntil(() -> System.currentTimeMillis() - left > 1000);
        }
    }

    @Test
    public void radioDevicesAreListedPairedUnpairedCalibratedAndDated() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        controller.setRegister(21, "t", "TH2"); // a head type with a step count, which this configuration has not
        // the first device last reported an hour and a half ago
        controller.setRegister(1, "update", Long.toString(controller.unixTime() - 5400));
        DeviceActivity device = serviceScreen(controller, 6, R.id.ll_rfdeviceslist);
        ListView slots = device.findViewById(R.id.ll_rfdeviceslist);
        // waitTicking advances the phone clock while waiting, so the service's timed refresh can
        // report idle and fill the list past two rows.
        waitTicking(() -> AppHarness.screenText(device).contains("Status: idle") && slots.getCount() > 2);
        // The first slot reported 5400 seconds ago, an hour and a half, and its row shows "1 h",
        // so the age is shown in whole hours rounded down.
        assertTrue(row(slots, 0).startsWith("1:BT1\n") && row(slots, 0).contains("\n1 h\n") && row(slots, 0).contains("Version: 1.2.3, Battery: 90%\n"));
        // Row index 2 is slot 3, since rows start at slot 1; its row holds only the slot and type
        // line.
        assertEquals("3:BT1\n", row(slots, 2));
        assertTrue(row(slots, 3), row(slots, 3).contains("T: 21.0, Range: 0-50/20, Steps: 0, F: \n"));

        // The listener is called directly with position and id 2 and no row view, which opens that
        // slot's action list.
        slots.getOnItemLongClickListener().onItemLongClick(slots, null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Bound
        // The wait also needs the latest dialog closed, so the next long press starts from a
        // settled screen.
        AppHarness.waitUntil(() -> "1".equals(controller.register(3, "s")) && !ShadowDialog.getLatestDialog().isShowing());

        // The unbind waits until the bound slot reports battery 100% on a later refresh.
        waitTicking(() -> row(slots, 2).contains("Battery: 100%"));
        slots.getOnItemLongClickListener().onItemLongClick(slots, null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Unbound
        assertEquals("Unbind the device in slot 3?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> "0".equals(controller.register(3, "s")));

        // The recalibration goes out as one radio command covering slots 21 to 70.
        shadowOf(device).clickMenuItem(R.id.action_recalibrate_all);
        AppHarness.waitUntil(() -> controller.radioCommands.contains("slot_begin=21&slot_end=70&cmd=4&data_0=1&data_1=0&time=300"));

        // A plain click on row 0 opens slot 1's action list, whose first item sets its date.
        slots.getOnItemClickListener().onItemClick(slots, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Set date
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2027, Calendar.MARCH, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar nextDay = Calendar.getInstance();
        // clear() zeroes every field, so after set the calendar holds local midnight of the day
        // after the picked one.
        nextDay.clear();
        nextDay.set(2027, Calendar.MARCH, 16);
        // The command carries that midnight in unix seconds shifted right by 16. The list shows
        // the value shifted back, which is those seconds rounded down to a multiple of 65536.
        long day = nextDay.getTimeInMillis() / 1000 >> 16;
        AppHarness.waitUntil(() -> controller.radioCommands.contains("time=1200&slotid=1&cmd=1&data_0=" + day));
        waitTicking(() -> row(slots, 0).contains("Cal Date " + (day << 16)));
    }

    @Test
    public void aRadioFirmwareIsDownloadedToTheHubAndUpdated() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        // Points the test controller at the shared update server, so a download fetches the
        // firmware from it.
        controller.updateServer = updates.url();
        DeviceActivity device = serviceScreen(controller, 6, R.id.ll_rfdeviceslist);
        shadowOf(device).clickMenuItem(R.id.action_BT1_menu);
        AlertDialog dialog = (AlertDialog) AppHarness.dialog(device, "TAG");
        // The dialog fills its version lines after opening, so the test waits for one line before
        // checking the other.
        AppHarness.waitUntil(() -> AppHarness.screenText(dialog.getWindow().getDecorView()).contains("N/A / 1.2.10\n"));
        assertTrue(AppHarness.screenText(dialog.getWindow().getDecorView()).contains("N/A / 1.0.1\n"));

        dialog.findViewById(R.id.btn_download_firmware).performClick();
        // The download has reached the hub once the controller stores firmware.xml under BT1/1.2
        // with version 1.2.10. The refresh then shows that version on both sides of the line.
        AppHarness.waitUntil(() -> "1.2.10".equals(controller.firmwareFiles.get("BT1/1.2/firmware.xml")));
        dialog.findViewById(R.id.btn_refresh).performClick();
        AppHarness.waitUntil(() -> AppHarness.screenText(dialog.getWindow().getDecorView()).contains("1.2.10 / 1.2.10\n"));

        dialog.findViewById(R.id.btn_update_firmware).performClick();
        // Robolectric answers the closing dialog's unbind with a disconnect, which the system does not:
        // the main looper waits until the update thread has used the service
        String update = "app_name=BT1&hardwarever=1.2&softwarever=1.0.0.0&update=0&now&band=1";
        // Plain sleeps of up to 500 × 20 ms, ten seconds in all, leave the main looper alone. The
        // waitUntil after them fails the test if the request never came.
        for (int i = 0; i < 500 && !controller.firmwareRequests.contains(update); i++)
            Thread.sleep(20);
        AppHarness.waitUntil(() -> controller.firmwareRequests.contains(update));
        // waitTicking advances the clock so the device screen refreshes until slot 0 shows the
        // finished update.
        waitTicking(() -> AppHarness.screenText(device).contains("Slot: 0,    Status: done"));
    }

    @Test
    public void eachServiceCommandShowsTheControllersAnswer() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        DeviceActivity device = serviceScreen(controller, 11, R.id.webview);
        WebView web = device.findViewById(R.id.webview);
        // The WebView's first load shows the access level, which marks the screen as ready.
        AppHarness.waitUntil(() -> shown(web).contains("accesslevel:0"));
        // Each pair is a button's resource name and a text that the controller's answer must put
        // in the WebView.
        String[][] commands = {
                {"btn_twin", "cmd_updatetwin"}, {"btn_event", "cmd_sendevent"}, {"btn_memory", "<memory free="},
                {"btn_tasklist", "<task name=\"http\"/>"}, {"btn_noisefloor", "<noisefloor value=\"-112\"><dev id=\"1\" sig=\"80\"/>"},
                {"btn_update", "cmd_update"}, {"btn_reset", "cmd_reset"}, {"btn_hardreset", "cmd_hardwarereset"}, {"btn_cd1_update", "cmd_updatecd1"}};
        for (String[] command : commands) {
            // The id is looked up by name in the app's package, so the table can list buttons as
            // strings.
            device.findViewById(device.getResources().getIdentifier(command[0], "id", device.getPackageName())).performClick();
            // Buttons whose names contain update or reset, four of the nine here, ask for
            // confirmation first, which the positive button gives.
            if (command[0].contains("update") || command[0].contains("reset"))
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHarness.waitUntil(() -> shown(web).contains(command[1]));
        }
        // The hardware reset reached the controller once, and one update request was counted.
        assertEquals(1, (int) controller.commands.get("cmd_hardwarereset"));
        assertEquals(1, controller.updateRequests);
    }

    @Test
    public void leavingTheServiceScreenBeforeTheAnswerComes() throws Exception {
        DeviceActivity device = serviceScreen(AppHarness.newController(false), 11, R.id.webview);
        AppHarness.waitUntil(() -> shown(device.findViewById(R.id.webview)).contains("accesslevel:0"));
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread command;
        // The memory command starts while the socket from holdCloud is open, and the screen
        // switches to item 12 before the end of the block closes that socket.
        try (java.net.Socket held = AppHarness.holdCloud()) {
            device.findViewById(R.id.btn_memory).performClick();
            command = AppHarness.waitingThread(com.teldevio.android.app.service.ServiceCommandFragment.class);
            // A handler on that thread alone collects anything it throws once its screen is gone.
            command.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            ((NavigationView) device.findViewById(R.id.navigation)).getMenu().performIdentifierAction(12, 0);
            // Runs the pending fragment switch at once, so the command's fragment is replaced
            // while its request is still waiting.
            device.getSupportFragmentManager().executePendingTransactions();
        }
        // Waits up to ten seconds for the command thread to end before the crash list is checked.
        command.join(10000);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void serviceSettingsTurnTheDiagnosticLogOnAndOff() throws Exception {
        DeviceActivity device = serviceScreen(AppHarness.newController(false), 12, R.id.cb_remote_log);
        CheckBox log = device.findViewById(R.id.cb_remote_log);
        // The check box starts from RemoteLogger's current state, and one click flips that state.
        boolean before = pl.dorbezo.android.remotelog.RemoteLogger.isEnabled();
        assertEquals(before, log.isChecked());
        log.performClick();
        assertEquals(!before, pl.dorbezo.android.remotelog.RemoteLogger.isEnabled());
    }

    @Test
    public void theWidgetDialogOpensWithItsLayout() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), WidgetDialogActivity.class.getName());
        // setup() takes the activity through create, start, resume and visible, so its layout is
        // in place before its text is read.
        Activity widget = Robolectric.buildActivity(WidgetDialogActivity.class, intent).setup().get();
        // The dialog's only text is the app name.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name) + "\n", AppHarness.screenText(widget));
    }

    /** A new owner with service rights opens the controller's device screen and picks the drawer item. */
    private DeviceActivity serviceScreen(ControllerServer controller, int item, int view) throws Exception {
        CloudServer.Account account = AppHarness.newOwner(controller);
        // The "service" attribute on the cloud account is what gives this owner the service rights
        // the drawer items are tested with.
        account.attrs = "service";
        DeviceActivity device = opened = AppHarness.openDevice(AppHarness.loggedInList(account.email, "secret"), "Boiler room");
        ((NavigationView) device.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        // Waits until the picked item's screen has put the given view in place.
        AppHarness.waitUntil(() -> device.findViewById(view) != null);
        return device;
    }

    /** Waits while time passes on the phone, so that the device service's timed work runs. */
    private static void waitTicking(BooleanSupplier condition) throws Exception {
        AppHarness.waitUntil(() -> {
            // Each poll moves Robolectric's system clock 200 ms forward before checking, so work
            // timed by the phone clock comes due; the wait limit is 30000.
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            return condition.getAsBoolean();
        }, 30000);
    }

    /** The texts of the list's row at {@code position}, as the list draws it. */
    private static String row(ListView list, int position) {
        // getView with no view to reuse builds a fresh row, so the text is what the adapter draws
        // for that position now.
        return AppHarness.screenText(list.getAdapter().getView(position, null, list));
    }

    private static String shown(WebView web) {
        // Returns an empty string until the WebView has loaded any data, so contains checks can
        // poll before the first answer.
        return shadowOf(web).getLastLoadData() == null ? "" : shadowOf(web).getLastLoadData().data;
    }
}
