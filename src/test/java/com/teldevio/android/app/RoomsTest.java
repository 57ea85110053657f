/*
 * Robolectric tests that drive the rooms screens of the app against test controller and cloud
 * servers. One test works the room grid of a device: cards, the setpoint and temperature dialogs,
 * renaming, a background picture and adding a room. The other opens one room's details and checks
 * its values, day charts and alarms. Both start from openGrid, which logs an owner in, opens the
 * "Boiler room" device and switches it to the grid; views are then reached through card, menu,
 * chart and find. Expected texts that depend on the clock come from nextChange and midnight, so
 * the assertions hold at any hour the tests run.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.teldevio.android.app.api.ResourceIntentService;
import com.teldevio.android.app.rooms.RoomDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.dorbezo.android.chart.VenChart;
import pl.esterownik.android.ecoal.R;
import standins.CloudServer;
import standins.ControllerServer;

/** The rooms of a controller: the grid of room cards and a room's details. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomsTest extends AppTestBase {

    /**
     * Runs as one long scenario on a single grid. Each step changes a register or the cloud device
     * and waits for the controller and the screen to agree before the next step, so later steps
     * rely on the values earlier ones left.
     */
    @Test
    public void theGridShowsEachRoomAndChangesItsModeTemperaturesTheDeviceAndItsRooms() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        // The cloud device handle is kept so the test can later switch it offline and read its
        // name and resources.
        CloudServer.Device cloudDevice = AppHarness.cloud().device(owner.email, "Boiler room");
        DeviceActivity device = openGrid(owner);
        String screen = AppHarness.screenText(device);
        // The screen text lists each card's name, temperature and humidity, and for the living
        // room the schedule's next change, computed the same way the card formats it.
        assertTrue(screen, screen.contains("Living room\n21.4°\n46%\n" + nextChange() + "\nBedroom\n19.2°\n52%\n"));
        // only the bedroom's sensor reports an alarm (low battery); heads show when asked for
        assertEquals(View.GONE, card(device, "Living room").findViewById(R.id.room_alarm).getVisibility());
        assertEquals(View.VISIBLE, card(device, "Bedroom").findViewById(R.id.room_alarm).getVisibility());
        // Heads stay hidden on the cards until this menu action turns them on.
        menu(device, R.id.action_home_show_heads_state);
        LinearLayout heads = card(device, "Living room").findViewById(R.id.ll_room_HeadList);
        assertEquals(View.VISIBLE, heads.getVisibility());
        assertEquals(1, heads.getChildCount());
        AppHarness.screenshot(device, "rooms-grid");

        // the setpoint ring: economy and +1, shown on the card by the +1 icon
        card(device, "Living room").findViewById(R.id.setpoint_icon).performClick();
        Dialog preset = AppHarness.dialog(device, "dialog");
        // Economy and then +1 are chosen before OK, so both choices go out in one save.
        preset.findViewById(R.id.btn_TempLo).performClick();
        preset.findViewById(R.id.btn_Plus1).performClick();
        ((AlertDialog) preset).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The register and the card's next-temperature icon are waited on together, so the step
        // counts as done only when both the controller and the screen reflect it.
        AppHarness.waitUntil(() -> "17".equals(controller.register(100, "temp_pre")) && shadowOf(((ImageView) card(device, "Living room")
                .findViewById(R.id.next_temp_icon)).getDrawable()).getCreatedFromResId() == R.drawable.icon_manual_plus1);

        // a long press: the three temperatures
        card(device, "Bedroom").findViewById(R.id.setpoint_icon).performLongClick();
        Dialog temps = AppHarness.dialog(device, "dialog");
        temps.findViewById(R.id.btn_t1_temp_plus).performClick();
        temps.findViewById(R.id.btn_t3_temp_minus).performClick();
        // a press on a step button that the system cancels repeats no step
        temps.findViewById(R.id.btn_t2_temp_plus).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        temps.findViewById(R.id.btn_t2_temp_plus).dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL));
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) temps).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting on t_hi first means the save has reached the controller before t_lo and t_norm
        // are read directly.
        AppHarness.waitUntil(() -> "21.9".equals(controller.register(101, "t_hi")));
        assertEquals("17.1", controller.register(101, "t_lo"));
        assertEquals("20.0", controller.register(101, "t_norm"));
        // the dialog closed while a step button is held: its repeat ends with it
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // For this block, every thread's uncaught exceptions go into crashes, so a repeat that
        // throws after the dialog is gone fails the assertion instead of passing unseen. The
        // finally restores the former handler for later tests.
        Thread.UncaughtExceptionHandler former = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            card(device, "Bedroom").findViewById(R.id.setpoint_icon).performLongClick();
            Dialog held = AppHarness.dialog(device, "dialog");
            // Only a down event is sent, so the button is still held when Cancel closes the
            // dialog.
            held.findViewById(R.id.btn_t1_temp_plus).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
            ((AlertDialog) held).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The sleep follows the looper idle so that a repeat still scheduled has a full second
            // to run and crash.
            Thread.sleep(1000);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(former);
        }
        // saved while the hub is offline: the wait ends with the error
        cloudDevice.online = false;
        card(device, "Bedroom").findViewById(R.id.setpoint_icon).performLongClick();
        Dialog offline = AppHarness.dialog(device, "dialog");
        offline.findViewById(R.id.btn_t2_temp_plus).performClick();
        ((AlertDialog) offline).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 30000);
        assertEquals("The device is not connected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertEquals("20.0", controller.register(101, "t_norm"));
        // Set back online so the rename and upload steps that follow can reach the hub.
        cloudDevice.online = true;

        // the device's name on the cloud
        menu(device, R.id.action_rename_device);
        Dialog rename = AppHarness.dialog(device, "dialog");
        // The rename field is reached by walking the dialog's view tree for the first EditText.
        find(rename.getWindow().getDecorView(), EditText.class).setText("Cottage");
        ((AlertDialog) rename).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CollapsingToolbarLayout title = device.findViewById(R.id.room_fragment_collapsing_toolbar);
        // Both the cloud record and the collapsing toolbar's title must show the new name.
        AppHarness.waitUntil(() -> "Cottage".equals(cloudDevice.name) && "Cottage".contentEquals(title.getTitle()));

        // a background picture: scaled, kept, uploaded and shown
        menu(device, R.id.action_home_select_image);
        // The picker is started through a chooser, so the GET_CONTENT intent is read from its
        // EXTRA_INTENT.
        Intent pick = shadowOf(device).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A 2000 by 1000 solid green PNG is written to the app's cache and handed back as the
        // picked file.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "garden.png");
        Bitmap garden = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        garden.eraseColor(Color.rgb(40, 160, 60));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            garden.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(device).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Robolectric does not run services the app starts, so runUpload runs the queued upload by
        // hand.
        runUpload();
        AppHarness.waitUntil(() -> cloudDevice.resources.containsKey("bero_bgd_room.png"));
        // The file kept on the phone must match, byte for byte, what the cloud received under the
        // same name.
        File kept = ResourceIntentService.getResourceFile(device, device.getDeviceId(), "bero_bgd_room.png");
        assertArrayEquals(Files.readAllBytes(kept.toPath()), cloudDevice.resources.get("bero_bgd_room.png"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) device.findViewById(R.id.room_fragment_image)).getDrawable()).getBitmap();
        // The shown bitmap is 1000 by 500, half of each side of the 2000 by 1000 picture, so the
        // 2:1 ratio is kept. Its centre pixel (500, 250) still has the picked green.
        assertEquals(1000, shown.getWidth());
        assertEquals(500, shown.getHeight());
        assertEquals(Color.rgb(40, 160, 60), shown.getPixel(500, 250));
        AppHarness.screenshot(device, "rooms-grid-changed");

        menu(device, R.id.action_home_help);
        // The help item opens a view intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(device).getNextStartedActivity().getAction());

        // a new room takes the controller's free slot, last in the order, and opens on its settings
        menu(device, R.id.action_home_room_add);
        // The add dialog is the latest alert dialog, and its name field has the id et_edittext.
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.et_edittext)).setText("Office");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RoomDetailsActivity office = (RoomDetailsActivity) AppHarness.follow(device);
        // The new room's registers appear under index 102, after the 100 and 101 that the living
        // room and bedroom steps above changed.
        assertEquals("Office", controller.register(102, "name"));
        assertEquals("2", controller.register(102, "enable"));
        // Page 2 of the view pager is the Settings tab, the third after Information and Schedule.
        assertEquals(2, ((ViewPager) office.findViewById(R.id.myViewPager)).getCurrentItem());
        assertEquals("Office", office.getSupportActionBar().getTitle().toString());
    }

    /**
     * Fills the controller's archive with bedroom samples before the app opens, so the charts must
     * read them from the controller.
     */
    @Test
    public void aRoomShowsItsValuesTheDaysHistoryAndItsAlarms() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        long now = System.currentTimeMillis() / 1000, yesterday = midnight(-1);
        // Sets the controller's clock to the phone's current unix time, so today and yesterday
        // mean the same on both sides.
        controller.query("setregister.cgi?device=0&datetime=" + now, 0);
        // the bedroom's history every 10 minutes since yesterday: heating (valve 70 %) from 6:00 to 8:00
        for (long t = yesterday; t < now - 600; t += 600) {
            // A sample's offset from yesterday's midnight, modulo 86400, decides heating. Offsets
            // 21600 to 28799, that is 6:00 to 7:50 in ten-minute steps, get the 0x20 flag and
            // valve 70; all other offsets get 0.
            boolean heating = (t - yesterday) % 86400 >= 6 * 3600 && (t - yesterday) % 86400 < 8 * 3600;
            // Temperature follows 18 + 2·sin(offset/14400), so yesterday's first sample reads
            // exactly 18. Setpoint 17 and humidity 50 stay constant.
            controller.sample(1, t, heating ? 0x20 : 0, heating ? 70 : 0, 17f, (float) (18 + 2 * Math.sin((t - yesterday) / 14400.0)), 50f);
        }
        controller.setRegister(2, "rhi", "60");
        DeviceActivity device = openGrid(AppHarness.newOwner(controller));
        card(device, "Bedroom").findViewById(R.id.room_on_click).performClick();
        RoomDetailsActivity room = (RoomDetailsActivity) AppHarness.follow(device);
        // The room screen loads its values after opening, so the test waits for the temperature
        // before reading the whole text.
        AppHarness.waitUntil(() -> AppHarness.screenText(room).contains("19.2°\n"));
        String screen = AppHarness.screenText(room);
        assertTrue(screen, screen.startsWith("Bedroom\n1\nInformation\nSchedule\nSettings\nTemperature\n19.2°\nHumidity\n52%\nSetpoint\n" + nextChange() + "\n"));
        assertEquals(1, ((ViewGroup) room.findViewById(R.id.ll_HeadList)).getChildCount());

        // yesterday whole, from the archive: setpoint, humidity, temperature, valve; the humidity limit on the humidity axis
        VenChart day = chart(room, yesterday);
        // 144 points is one sample per 600 seconds over 86400 seconds, the whole of yesterday.
        AppHarness.waitUntil(() -> day.series.get(2).getPointCount() == 144);
        assertEquals(17.0, day.series.get(0).getPoint(0).yValue, 0.001);
        assertEquals(50.0, day.series.get(1).getPoint(0).yValue, 0.001);
        assertEquals(18.0, day.series.get(2).getPoint(0).yValue, 0.001);
        // Point 36 is 36 × 600 = 21600 s, that is 6:00, the first heating sample with valve 70.
        // Point 48 is 8:00, the first sample after heating stops.
        assertEquals(70.0, day.series.get(3).getPoint(36).yValue, 0.001);
        assertEquals(0.0, day.series.get(3).getPoint(48).yValue, 0.001);
        assertEquals(1, day.horizontalLines.size());
        assertEquals(day.series.get(1).yAxisIndex, day.horizontalLines.get(0).axisIndex);
        // today up to the last reading the controller sampled
        VenChart today = chart(room, midnight(0));
        AppHarness.waitUntil(() -> today.series.get(2).getPointCount() > 0);
        assertEquals(19.2, today.series.get(2).getPoint(today.series.get(2).getPointCount() - 1).yValue, 0.001);
        ((ScrollView) room.findViewById(R.id.pager).getParent().getParent()).scrollTo(0, 10000);
        ShadowLooper.idleMainLooper();
        AppHarness.screenshot(room, "room-info");

        // the setpoint ring: away from the schedule, so no next change
        room.findViewById(R.id.setpoint_icon).performClick();
        Dialog preset = AppHarness.dialog(room, "dialog");
        preset.findViewById(R.id.btn_IgnoreWeeklyTable).performClick();
        ((AlertDialog) preset).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> "5".equals(controller.register(101, "temp_pre")) && !AppHarness.screenText(room).contains(nextChange()));

        // the alarm badge lists the room's alarms
        ((Toolbar) room.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_room_alarms_count).getActionView().performClick();
        // The badge's click shows the alarms dialog through the main looper, so the looper is
        // idled before the dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog alarms = ShadowAlertDialog.getLatestAlertDialog();
        // One row, matching the single alarm the grid showed for the bedroom.
        assertEquals(1, alarms.getListView().getAdapter().getCount());
        String list = AppHarness.screenText(alarms.getWindow().getDecorView());
        assertTrue(list, list.contains("Low battery"));
    }

    /**
     * Returns local midnight, the given number of days from today, in unix seconds. The time of
     * day is zeroed first and the date moved after, so midnight(-1) is the start of yesterday and
     * midnight(0) the start of today.
     */
    private static long midnight(int days) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, days);
        return day.getTimeInMillis() / 1000;
    }

    /** The chart of the day that starts at {@code day} (unix s) on the room's information tab. */
    private static VenChart chart(Activity room, long day) throws Exception {
        // Formatted in the default locale and time zone, then matched as text against each chart
        // page's date label.
        String date = new SimpleDateFormat("EEEE, dd MMMM yyyy").format(new java.util.Date(day * 1000));
        ViewGroup pager = room.findViewById(R.id.pager);
        // A one-element array lets the lambda store the page it finds. The pager holds only the
        // pages it has created, so the wait repeats until the wanted day's page exists; if several
        // pages match, the last one is taken.
        View[] page = new View[1];
        AppHarness.waitUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++)
                if (date.contentEquals(((TextView) pager.getChildAt(i).findViewById(R.id.txt_chart_date)).getText()))
                    page[0] = pager.getChildAt(i);
            return page[0] != null;
        });
        return page[0].findViewById(R.id.room_chart);
    }

    /** The next change of the stand-in's schedule (economy 22:00-6:00, comfort 6:00-22:00) as a card shows it. */
    private static String nextChange() {
        // At 14:00 the hour is 14, giving "Today 22:00". At 23:00 tomorrow's short weekday name is
        // followed by " 06:00". The hour is read before the date moves a day ahead, and only that
        // last case formats the moved date.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        now.add(Calendar.DATE, 1);
        return hour < 6 ? "Today 06:00" : hour < 22 ? "Today 22:00" : new SimpleDateFormat("EEE").format(now.getTime()) + " 06:00";
    }

    private static DeviceActivity openGrid(CloudServer.Account owner) throws Exception {
        Activity list = AppHarness.loggedInList(owner.email, "secret");
        DeviceActivity device = AppHarness.openDevice(list, "Boiler room");
        ((NavigationView) device.findViewById(R.id.navigation)).getMenu().performIdentifierAction(7, 0);
        // The grid counts as ready once a card's text starting with Bedroom is on the screen.
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Bedroom\n"));
        return device;
    }

    private static View card(Activity device, String name) {
        RecyclerView cards = device.findViewById(R.id.rv_RoomList);
        // Only cards the RecyclerView has laid out are children. A card matches when its text
        // starts with the name and a line break, so a longer name that begins the same does not
        // match; no match fails the test.
        for (int i = 0; i < cards.getChildCount(); i++)
            if (AppHarness.screenText(cards.getChildAt(i)).startsWith(name + "\n"))
                return cards.getChildAt(i);
        throw new AssertionError("no card " + name);
    }

    /** Taps an item of the screen's options menu. */
    private static void menu(Activity activity, int id) {
        // performIdentifierAction returns false when no enabled item has that id, which fails the
        // test here. Idling the main looper then runs the work the item posted.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The dialog that the screen shows now. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // Searches depth first, the root before its children and the children in order. Returns
        // the first view of the given type, or null when there is none.
        if (type.isInstance(root))
            return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A touch event of one finger at (5, 5). */
    private static MotionEvent touch(int action) {
        // Down time and event time are both 0 and no meta keys are set; only the action differs
        // between calls.
        return MotionEvent.obtain(0, 0, action, 5, 5, 0);
    }

    /** Plays the system's part for the upload the screen starts: hands its intent to ResourceIntentService. */
    private static void runUpload() throws Exception {
        // Polls for up to 10 seconds. Each getNextStartedService call takes a started intent off
        // the queue, so intents for other services are passed over until one names
        // ResourceIntentService.
        long end = System.currentTimeMillis() + 10000;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) == null
                || !ResourceIntentService.class.getName().equals(started.getComponent().getClassName())) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no upload started");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The service is built with that intent and its start command is run once, with flags 0
        // and start id 1, so the upload the screen asked for runs.
        Robolectric.buildService(ResourceIntentService.class, started).create().startCommand(0, 1);
    }
}
