/*
 * Robolectric tests that open drawer item 2 for a given account and work through its tabs and
 * rows. Each write goes through a dialog fragment; waitForWrite then waits for the progress dialog
 * to come and go, after which the controller's register and the row are checked. Rows are found by
 * label in the ListViews of the pager's pages, and shownDialog searches the activity's fragments
 * and their child fragments for the dialog that is showing. One test edits the controller's
 * configuration text before the device is opened, and another opens a device shared with a low
 * access level.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.teldevio.android.app.dialogs2.AuthDialog;
import com.teldevio.android.app.dialogs2.ChoiceDialog;
import com.teldevio.android.app.dialogs2.DateTimeDialog;
import com.teldevio.android.app.dialogs2.IpAddressDialogFragment;
import com.teldevio.android.app.dialogs2.NumberInputDialog;
import com.teldevio.android.app.dialogs2.ParamListFragment;
import com.teldevio.android.app.dialogs2.TextInputDialog;
import com.teldevio.android.app.helpers.WeeklyTableActivity4;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pl.esterownik.android.ecoal.R;
import standins.CloudServer;
import standins.ControllerServer;

/** The parameters screen (drawer item 2): tabs and rows from params_cfg, and the dialogs that write a register. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParametersTest extends AppTestBase {

    @Test
    public void theTabsShowTheConfiguredRowsAndAChoiceIsWritten() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        DeviceActivity device = openParameters(AppHarness.newOwner(controller).email);
        AppHarness.screenshot(device, "parameters");
        String screen = AppHarness.screenText(device);
        assertTrue(screen, screen.contains("Boiler\nHot water\nController\n"));
        // The set temperature prints without a decimal while the measured ones keep one, and the
        // rows follow each other in this order.
        assertTrue(screen, screen.contains("Boiler temperature\n62.5 °C\nBoiler set temperature\n65 °C\nAutomatic mode\nOn\nFrost protection temperature\n7.0 °C\n"));

        // The register is changed on the controller directly, so the app only shows 55 after it
        // reads the values again.
        controller.query("setregister.cgi?device=0&tcwu_zad=55", 0);
        tapTab(device, "Hot water");
        AppHarness.waitUntil(() -> {
            // Each check advances the main looper's clock by one second, letting the app's timed
            // reads come due; up to 20 s in all.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return AppHarness.screenText(device).contains("Hot water set temperature\n55 °C\nHot water schedule\nTap to edit\n");
        }, 20000);
        tapRow(device, "Hot water schedule");
        // Tapping the schedule row starts the weekly table instead of opening a dialog.
        assertEquals(WeeklyTableActivity4.class.getName(), shadowOf(device).getNextStartedActivity().getComponent().getClassName());

        tapTab(device, "Boiler");
        AlertDialog choice = tapRowForDialog(device, "Automatic mode", ChoiceDialog.class);
        // Position 1 is the checked "On" that the row showed; tapping position 0 picks Off and
        // should write "0".
        assertEquals(1, choice.getListView().getCheckedItemPosition());
        choice.getListView().performItemClick(choice.getListView().getChildAt(0), 0, 0);
        waitForWrite(device);
        assertEquals("0", controller.register(0, "tryb_auto_state"));
        assertTrue(AppHarness.screenText(device).contains("Automatic mode\nOff\n"));
    }

    @Test
    public void aNumberStaysInItsRangeAndAValueTheControllerRefusesIsNotShown() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        DeviceActivity device = openParameters(AppHarness.newOwner(controller).email);
        AlertDialog number = tapRowForDialog(device, "Boiler set temperature", NumberInputDialog.class);
        // The dialog shows the current 65 °C and then 45 and 80 °C, the limits the steps below
        // must respect.
        assertTrue(AppHarness.screenText(number.getWindow().getDecorView()).contains("65 °C\n45 °C\n80 °C\n"));
        SeekBar bar = number.findViewById(R.id.seekBar);
        // The listener is called as if the user dragged the bar to its maximum, giving 80 °C; the
        // plus click then tries to go above it and the value stays 80 °C.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getMax(), true);
        number.findViewById(R.id.btn_ValueFloatPlus).performClick();
        assertEquals("80 °C", ((TextView) number.findViewById(R.id.txt_CurrentValue)).getText().toString());
        number.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForWrite(device);
        assertEquals("80", controller.register(0, "tkot_zad"));
        assertTrue(AppHarness.screenText(device).contains("Boiler set temperature\n80 °C\n"));

        // A value the controller answers out_of_range for, as a dialog hands it to the list: no write, the row keeps its value, the user is told.
        Fragment params = device.getSupportFragmentManager().findFragmentById(R.id.container);
        ((ParamListFragment) params.getChildFragmentManager().getFragments().get(0)).onResult(0, "tkot_zad", "95");
        // Waits until the latest alert dialog is something other than a progress dialog, which
        // here is the error message.
        AppHarness.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertTrue(AppHarness.screenText(error.getWindow().getDecorView()).contains(device.getString(R.string.api_ERROR_OUT_OF_RANGE)));
        // Neither the register nor the row takes the refused 95.
        assertEquals("80", controller.register(0, "tkot_zad"));
        assertTrue(AppHarness.screenText(device).contains("Boiler set temperature\n80 °C\n"));
    }

    @Test
    public void aBoostRowWithoutItsRegisterAndANumberWithoutMinimum() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        // a firmware whose panel lists a boost configuration it has no register for, and no minimum for the frost protection
        controller.config = controller.config.replace("<reg vid=\"0\" tid=\"temp_no_frost\"/>", "<reg vid=\"0\" tid=\"temp_no_frost\"/><reg vid=\"0\" tid=\"boost_cfg\" type=\"boostcfg\"/>")
                .replace("<values min=\"5\" max=\"30\" step=\"0.5\"/>", "<values max=\"30\" step=\"0.5\"/>");
        DeviceActivity device = openParameters(AppHarness.newOwner(controller).email);
        String screen = AppHarness.screenText(device);
        // A row whose register the controller lacks is shown with a placeholder naming its vid and
        // tid.
        assertTrue(screen, screen.contains("Frost protection temperature\n7.0 °C\n< reg: 0 / boost_cfg>\n"));

        AlertDialog number = tapRowForDialog(device, "Frost protection temperature", NumberInputDialog.class);
        // With no minimum, sixteen steps of 0.5 take the 7.0 °C value down to -1.0 °C, below the
        // removed lower limit of 5.
        for (int i = 0; i < 16; i++)
            number.findViewById(R.id.btn_ValueFloatMinus).performClick();
        assertEquals("-1.0 °C", ((TextView) number.findViewById(R.id.txt_CurrentValue)).getText().toString());
    }

    @Test
    public void aReadOnlyRowAndARowAboveTheAccountsLevelAreRefused() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        // The nanoTime suffix keeps the address from clashing with an account made by another
        // test.
        String email = "param-user" + System.nanoTime() + "@example.com";
        AppHarness.cloud().addAccount(email, "secret", "Param user");
        // The device belongs to another account and is shared to the new one with access level 1.
        CloudServer.Device shared = AppHarness.cloud().addDevice("Boiler room", "anna@example.com", controller.tid());
        shared.shares.put(email, 1);
        DeviceActivity device = openParameters(email);

        tapRow(device, "Boiler temperature");
        // The measured temperature is refused as read-only, and the frost setting as above the
        // account's level, each with its own toast.
        assertEquals(device.getString(R.string.read_only_value), ShadowToast.getTextOfLatestToast());
        tapRow(device, "Frost protection temperature");
        assertEquals(device.getString(R.string.no_privileges), ShadowToast.getTextOfLatestToast());
        // No dialog opened and the register kept its 7.0.
        assertEquals(null, shownDialog(device.getSupportFragmentManager()));
        assertEquals("7.0", controller.register(0, "temp_no_frost"));
    }

    @Test
    public void theControllerTabsDialogsWriteWhatIsEntered() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        DeviceActivity device = openParameters(AppHarness.newOwner(controller).email);
        tapTab(device, "Controller");

        AlertDialog text = tapRowForDialog(device, "Device name", TextInputDialog.class);
        edits(text).get(0).setText("Cellar boiler & co");
        text.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForWrite(device);
        // The name with its ampersand must arrive whole in device_name.
        assertEquals("Cellar boiler & co", controller.register(0, "device_name"));

        AlertDialog ip = tapRowForDialog(device, "IP address", IpAddressDialogFragment.class);
        EditText address = edits(ip).get(0);
        address.setText("");
        for (char c : "10.0.300.7".toCharArray())
            address.append(String.valueOf(c));
        assertEquals("10.0.30.7", address.getText().toString());
        ip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForWrite(device);
        assertEquals("10.0.30.7", controller.register(0, "net_ip"));

        AlertDialog auth = tapRowForDialog(device, "User access", AuthDialog.class);
        ((CheckBox) auth.findViewById(R.id.cb_disabled)).setChecked(true);
        edits(auth).get(0).setText("bob");
        edits(auth).get(1).setText("s3:cret?");
        auth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForWrite(device);
        // The expected register is the URL-safe Base64 of user name, colon and password in UTF-8,
        // with the password's own colon kept inside it.
        String bob = Base64.getUrlEncoder().encodeToString("bob:s3:cret?".getBytes(StandardCharsets.UTF_8));
        assertEquals(bob, controller.register(0, "auth_user"));
        // opened again, it shows the password with its colon, and OK keeps it
        auth = tapRowForDialog(device, "User access", AuthDialog.class);
        // Reopened, the dialog reads the stored value back: the box stays checked and the password
        // returns with its colon.
        assertTrue(((CheckBox) auth.findViewById(R.id.cb_disabled)).isChecked());
        assertEquals("s3:cret?", edits(auth).get(1).getText().toString());
        auth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForWrite(device);
        // Pressing OK without changes must write the same encoded value again.
        assertEquals(bob, controller.register(0, "auth_user"));

        AlertDialog date = tapRowForDialog(device, "Date and time", DateTimeDialog.class);
        // Today is set first, then the picker's month 4 counts from zero, so it appears as 05 in
        // the expected text.
        date.findViewById(R.id.ddt_btn_today).performClick();
        ((DatePicker) date.findViewById(R.id.ddt_calendar)).updateDate(2030, 4, 17);
        ((TimePicker) date.findViewById(R.id.ddt_timepicker)).setHour(6);
        ((TimePicker) date.findViewById(R.id.ddt_timepicker)).setMinute(45);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForWrite(device);
        // The register holds seconds, hence the factor 1000 before formatting in the default time
        // zone.
        assertEquals("2030-05-17 06:45", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(controller.register(0, "datetime")) * 1000)));

        String screen = AppHarness.screenText(device);
        // The rows show the new values, with the user access value masked by asterisks.
        assertTrue(screen, screen.contains("Device name\nCellar boiler & co\nDate and time\n2030-05-17 06:45\nIP address\n10.0.30.7\nUser access\n********\n"));
    }

    private static DeviceActivity openParameters(String email) throws Exception {
        DeviceActivity device = AppHarness.openDevice(AppHarness.loggedInList(email, "secret"), "Boiler room");
        ((NavigationView) device.findViewById(R.id.navigation)).getMenu().performIdentifierAction(2, 0);
        // The set temperature's label is the sign that the Boiler tab's rows are in.
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Boiler set temperature"));
        return device;
    }

    private static void tapTab(DeviceActivity device, String name) throws Exception {
        TabLayout tabs = device.findViewById(R.id.tabLayoutConfig);
        // Every tab with the name is clicked, then the wait below holds until the pager's current
        // page is the one whose tab carries that name.
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (name.contentEquals(tabs.getTabAt(i).getText()))
                tabs.getTabAt(i).view.performClick();
        ViewPager pager = device.findViewById(R.id.myViewPager);
        AppHarness.waitUntil(() -> name.contentEquals(tabs.getTabAt(pager.getCurrentItem()).getText()));
    }

    /** Taps the row named {@code name} on the parameters' pages. */
    private static void tapRow(DeviceActivity device, String name) throws Exception {
        // Each of the pager's children is taken to be a page's ListView, so only pages the pager
        // keeps as views are searched.
        ViewGroup pager = device.findViewById(R.id.myViewPager);
        for (int p = 0; p < pager.getChildCount(); p++) {
            ListView rows = (ListView) pager.getChildAt(p);
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView label = rows.getChildAt(i).findViewById(R.id.txt_ParamName);
                if (label != null && name.contentEquals(label.getText())) {
                    // Adding the first visible position turns the child index into the adapter
                    // position, so the click reports the right row and id in a scrolled list.
                    int position = rows.getFirstVisiblePosition() + i;
                    rows.performItemClick(rows.getChildAt(i), position, rows.getItemIdAtPosition(position));
                    // Idling lets the dialog or toast the click causes appear before the caller
                    // looks for it.
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the row and returns the dialog it opened, which must be of the given kind. */
    private static AlertDialog tapRowForDialog(DeviceActivity device, String name, Class<? extends DialogFragment> kind) throws Exception {
        tapRow(device, name);
        DialogFragment shown = shownDialog(device.getSupportFragmentManager());
        // Comparing classes, with null for no dialog, makes a failure say what opened instead.
        assertEquals(kind, shown == null ? null : shown.getClass());
        return (AlertDialog) shown.getDialog();
    }

    private static DialogFragment shownDialog(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            // Only a dialog fragment whose dialog is showing counts, so a dismissed one still in
            // the manager is skipped.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                return (DialogFragment) f;
            // Child managers are searched depth-first; fragments that are not added are skipped
            // and give no result.
            DialogFragment inner = f.isAdded() ? shownDialog(f.getChildFragmentManager()) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    /** Waits until the "please wait" dialog of the write has come and gone. */
    private static void waitForWrite(DeviceActivity device) throws Exception {
        // All three must hold: no dialog fragment is showing, the latest alert is a progress
        // dialog, and that progress dialog has closed.
        AppHarness.waitUntil(() -> shownDialog(device.getSupportFragmentManager()) == null
                && ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static List<EditText> edits(AlertDialog dialog) {
        List<EditText> out = new ArrayList<>();
        // Fields are collected depth-first from the decor view, so index 0 is the first field in
        // layout order.
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<EditText> out) {
        if (view instanceof EditText)
            out.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
