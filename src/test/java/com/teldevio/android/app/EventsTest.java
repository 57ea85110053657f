/*
 * Checks the alarm list, event log and SCADA schema screens of a device against entries the test
 * writes into the harness cloud. Each test creates a controller and an owner, adds alarms, events,
 * a schema or images to the owner's cloud device, opens the screen by its drawer id, and polls the
 * rendered rows or pixels. Days are changed through the previous, next and calendar menu items,
 * and reloaded through the refresh item or a finger pull. The SCADA test reads bitmap pixels,
 * advances the clock for a sync, and sends pinch, drag and tap gestures; NATIVE graphics mode
 * gives its bitmaps real pixels to read.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import pl.esterownik.android.ecoal.R;
import standins.CloudServer;
import standins.ControllerServer;

/** The alarms, events and SCADA screens of a device, from what the cloud keeps for it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsTest extends AppTestBase {

    /**
     * Runs once before any test in the class opens a screen, pointing the scada.url property at
     * the cloud's scadaUrl().
     */
    @BeforeClass
    public static void scadaImages() {
        System.setProperty("scada.url", AppHarness.cloud().scadaUrl());
    }

    @Test
    public void alarmsOfADayShowWhatOccurredAndWasRelieved() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        CloudServer.Device cloudDevice = AppHarness.cloud().device(owner.email, "Boiler room");
        // Of today's four entries, only those under 100 appear in the expected rows; the 11:00 one
        // under 99 is absent, and yesterday's 12:00 entry shows only on the previous day.
        cloudDevice.alarm(at(0, 8), 100, "alarm", 1);
        cloudDevice.alarm(at(0, 9), 100, "alarm", 3);
        cloudDevice.alarm(at(0, 10), 100, "alarm", 2);
        cloudDevice.alarm(at(0, 11), 99, "alarm", 1);
        cloudDevice.alarm(at(-1, 12), 101, "alarm", 2);
        DeviceActivity device = AppHarness.openScreen(owner, 104, EventListFragment.class);
        String today = time(device, 8) + "\nRoom / Living room\nAlarm: Low battery\n"
                + time(device, 9) + "\nRoom / Living room\nAlarm: No radio signal\n"
                + time(device, 10) + "\nRoom / Living room\nAlarm cleared: Low battery\n";
        AppHarness.waitUntil(() -> rows(device).equals(today));
        RecyclerView list = device.findViewById(R.id.rv_eventlist);
        // Rows 0 and 1 are checked by the fill colour of their level icon, and the cleared row 2
        // by the text colour of its value.
        assertEquals(0xFFC0CA33, icon(list, 0));
        assertEquals(0xFFFDD835, icon(list, 1));
        assertEquals(0xFF008800, ((android.widget.TextView) list.getChildAt(2).findViewById(R.id.event_list_row_Value)).getCurrentTextColor());

        String yesterday = time(device, 12) + "\nRoom / Bedroom\nAlarm: No radio signal\n";
        // Previous moves to yesterday and next comes back to today; picking at(-1, 0), yesterday
        // at midnight, in the calendar must give the same rows as previous.
        shadowOf(device).clickMenuItem(R.id.action_ae_prev);
        AppHarness.waitUntil(() -> rows(device).equals(yesterday));
        shadowOf(device).clickMenuItem(R.id.action_ae_next);
        AppHarness.waitUntil(() -> rows(device).equals(today));
        pickDate(device, at(-1, 0));
        AppHarness.waitUntil(() -> rows(device).equals(yesterday));
        // The 13:00 alarm is added after yesterday has loaded, and the pull must bring it in below
        // the 12:00 row as the cleared No radio signal.
        cloudDevice.alarm(at(-1, 13), 101, "alarm", 0);
        pull(device);
        AppHarness.waitUntil(() -> rows(device).equals(yesterday + time(device, 13) + "\nRoom / Bedroom\nAlarm cleared: No radio signal\n"));
    }

    @Test
    public void eventsOfADayShowTheRegistersAndValues() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        CloudServer.Device cloudDevice = AppHarness.cloud().device(owner.email, "Boiler room");
        cloudDevice.event(at(0, 7), 0, "cwu_state", "2");
        cloudDevice.event(at(0, 8), 0, "tkot_zad", "70");
        // The 9:00 event names a register that gets no row in the expected text, and the day -2
        // event shows only once that day is picked.
        cloudDevice.event(at(0, 9), 0, "no_such_register", "1");
        cloudDevice.event(at(-2, 6), 0, "zima_lato", "1");
        DeviceActivity device = AppHarness.openScreen(owner, 103, EventLogFragment.class);
        // Each row reads time, source, register title and value; for example, tkot_zad with "70"
        // shows as Boiler set temperature and 70 °C.
        AppHarness.waitUntil(() -> rows(device).equals(time(device, 7) + "\neCoal / Boiler room\nHot water mode\nNo priority\n"
                + time(device, 8) + "\neCoal / Boiler room\nBoiler set temperature\n70 °C\n"));

        pickDate(device, at(-2, 0));
        AppHarness.waitUntil(() -> rows(device).endsWith("\nSeason mode\nSummer\n"));
        shadowOf(device).clickMenuItem(R.id.action_ae_next);
        // Day -1 has no events yet, and the spinner check keeps the wait from ending before that
        // day's load is done.
        AppHarness.waitUntil(() -> rows(device).isEmpty() && !refreshing(device));
        cloudDevice.event(at(-1, 5), 0, "tryb_auto", "0");
        // The refresh item reloads the day on screen, picking up the 5:00 event added while it was
        // empty.
        shadowOf(device).clickMenuItem(R.id.action_ae_refresh);
        AppHarness.waitUntil(() -> rows(device).endsWith("\nOperating mode\nManual\n"));
        shadowOf(device).clickMenuItem(R.id.action_ae_prev);
        AppHarness.waitUntil(() -> rows(device).endsWith("\nSeason mode\nSummer\n"));
        // This event is added while day -2 is on screen again, and the pull must bring it in.
        cloudDevice.event(at(-2, 7), 0, "tcwu_zad", "55");
        pull(device);
        AppHarness.waitUntil(() -> rows(device).endsWith("\nHot water set temperature\n55 °C\n"));
    }

    @Test
    public void aDayThatIsRefusedStopsTheSpinnerAndShowsWhy() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        // The friend's email is built from the owner's, and share value 1 lets it open the owner's
        // Boiler room.
        CloudServer.Account friend = AppHarness.cloud().addAccount("friend.of." + owner.email, "secret", "Friend");
        CloudServer.Device cloudDevice = AppHarness.cloud().device(owner.email, "Boiler room");
        cloudDevice.shares.put(friend.email, 1);
        DeviceActivity device = AppHarness.openScreen(friend, 103, EventLogFragment.class);
        AppHarness.waitUntil(() -> !refreshing(device));

        // the owner stops sharing the device
        cloudDevice.shares.remove(friend.email);
        shadowOf(device).clickMenuItem(R.id.action_ae_prev);
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("No such device"));
        assertFalse(refreshing(device));

        // the next refusal comes in, and the screen is left before it is shown
        Thread load;
        // While holdCloud's socket is open, next is clicked and the load thread is found waiting.
        // Leaving the try block closes the socket, and join then gives the load up to ten seconds
        // to end.
        try (java.net.Socket held = AppHarness.holdCloud()) {
            shadowOf(device).clickMenuItem(R.id.action_ae_next);
            load = AppHarness.waitingThread(EventLogFragment.class);
        }
        load.join(10000);
        ((NavigationView) device.findViewById(R.id.navigation)).getMenu().performIdentifierAction(100, 0);
        // Item 100 was selected just above; executing pending transactions replaces the event log
        // at once, before the main looper is idled below, and with no assertion after that the
        // test passes only if delivering the refusal throws nothing.
        device.getSupportFragmentManager().executePendingTransactions();
        // the refusal finds no view to show it on
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theScadaScreenDrawsTheSchemaWithTheRegistersValues() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        // In the 400 by 300 schema, the tkot_zad box covers x 20 to 140 and y 20 to 60. The
        // out_pomp1 image is placed at 300,200 and is 60 by 60, so 330,230 is its centre.
        CloudServer.Device cloudDevice = AppHarness.cloud().device(owner.email, "Boiler room");
        // a register of a module the controller lacks comes first: the others are drawn all the same
        cloudDevice.screen = "<screen width=\"400\" height=\"300\" background=\"#203040\" image=\"boiler.png\">"
                + "<reg vid=\"77\" tid=\"temp\" left=\"0\" top=\"260\"/>"
                + "<reg vid=\"0\" tid=\"tkot_zad\" left=\"20\" top=\"20\" width=\"120\" height=\"40\" background_color=\"#FFEE58\""
                + " border_color=\"#E53935\" font_color=\"#000000\" font_size=\"20\"/>"
                + "<reg vid=\"0\" tid=\"out_pomp1\" left=\"300\" top=\"200\" type=\"img\">"
                + "<val v=\"0\" src=\"pump_off.png\"/><val v=\"1\" src=\"pump_on.png\"/></reg></screen>";
        // Each image is a single colour: boiler.png is 0xFF607D8B, pump_on 0xFF43A047 and pump_off
        // 0xFF9E9E9E, so a pixel read tells which one is drawn.
        AppHarness.cloud().image("/screens/default/boiler.png", 240, 180, 0xFF607D8B, false);
        AppHarness.cloud().image("/modules/main_screen/parts/enums/pump_on.png", 60, 60, 0xFF43A047, true);
        AppHarness.cloud().image("/modules/main_screen/parts/enums/pump_off.png", 60, 60, 0xFF9E9E9E, true);
        DeviceActivity device = AppHarness.openScreen(owner, 105, ScadaFragment.class);
        TouchImageView scada = device.findViewById(R.id.img_Scada);
        // The pump's centre showing the pump_on colour means out_pomp1 reads 1, given the val
        // v="1" entry, and that the schema has been drawn with its images.
        AppHarness.waitUntil(() -> scada.getDrawable() != null && pixel(scada, 330, 230) == 0xFF43A047);
        // (5,5) must be the #203040 background, (200,150) the boiler image, (24,56) the #FFEE58
        // fill inside the tkot_zad box, and (30,280), near the vid 77 register, still the
        // background.
        assertEquals(0xFF203040, pixel(scada, 5, 5));
        assertEquals(0xFF607D8B, pixel(scada, 200, 150));
        assertEquals(0xFFFFEE58, pixel(scada, 24, 56));
        assertEquals(0xFF203040, pixel(scada, 30, 280));
        AppHarness.screenshot(device, "scada");

        // the pump stops: the next sync redraws its image
        controller.setRegister(0, "out_pomp1", "0");
        // Setting out_pomp1 to 0 selects pump_off.png, and moving the clock five seconds lets the
        // next sync run, after which the centre pixel must turn 0xFF9E9E9E.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        AppHarness.waitUntil(() -> pixel(scada, 330, 230) == 0xFF9E9E9E);

        // spread two fingers, drag, then tap the boiler box
        float before = scale(scada);
        pinch(scada);
        // The pinch spreads the fingers to about 2.2 times their starting distance (400 over 180),
        // and the horizontal scale must grow by more than half.
        assertTrue(scale(scada) > before * 1.5f);
        // (60,40) lies inside the tkot_zad box in schema pixels; mapPoints turns it into view
        // coordinates under the current zoom and pan.
        float[] box = {60, 40};
        scada.getImageMatrix().mapPoints(box);
        // A one-finger drag of 40 by 30 pixels must pan the image, so the same schema point ends
        // up 40 pixels further right, within half a pixel.
        touch(scada, MotionEvent.ACTION_DOWN, box[0], box[1]);
        touch(scada, MotionEvent.ACTION_MOVE, box[0] + 40, box[1] + 30);
        touch(scada, MotionEvent.ACTION_UP, box[0] + 40, box[1] + 30);
        float[] moved = {60, 40};
        scada.getImageMatrix().mapPoints(moved);
        assertEquals(box[0] + 40, moved[0], 0.5f);
        // A tap on the moved point opens the register's dialog, titled with the register's name
        // and showing its value, 65 °C.
        touch(scada, MotionEvent.ACTION_DOWN, moved[0], moved[1]);
        touch(scada, MotionEvent.ACTION_UP, moved[0], moved[1]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Boiler set temperature", shadowOf(dialog).getTitle().toString());
        assertEquals("65 °C", shadowOf(dialog).getMessage().toString());
    }

    /** The time of {@code hour}:00 on the day {@code days} from today. */
    private static long at(int days, int hour) {
        // Fields are set in the default time zone before the days are added, so at(-1, 12) is
        // yesterday at noon, and add carries across month and year ends.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_YEAR, days);
        return day.getTimeInMillis();
    }

    /** {@code hour}:00 as the rows show it. */
    private static String time(DeviceActivity device, int hour) {
        // Only the time of day is formatted, following the device's 12- or 24-hour setting, so the
        // same string also matches rows of other days.
        return android.text.format.DateFormat.getTimeFormat(device).format(new java.util.Date(at(0, hour)));
    }

    /** The texts of the list's rows, once it is no longer loading. */
    private static String rows(DeviceActivity device) {
        // While the spinner turns, the result is "loading", which matches no expected rows, so
        // waits that compare rows end only on a finished load.
        return refreshing(device) ? "loading" : AppHarness.screenText(device.findViewById(R.id.rv_eventlist));
    }

    private static boolean refreshing(DeviceActivity device) {
        return ((SwipeRefreshLayout) device.findViewById(R.id.contentView)).isRefreshing();
    }

    private static int icon(RecyclerView list, int row) {
        ImageView icon = list.getChildAt(row).findViewById(R.id.img_AlarmLevel);
        // The level icon is a GradientDrawable, and its fill is read as the default colour of its
        // colour state list.
        return ((GradientDrawable) icon.getDrawable()).getColor().getDefaultColor();
    }

    /** Picks the day of {@code time} in the date picker of the menu. */
    private static void pickDate(DeviceActivity device, long time) throws Exception {
        shadowOf(device).clickMenuItem(R.id.action_ae_calendar);
        AppHarness.pickDate(time);
    }

    /** Pulls the list down with a finger and lets it go. */
    private static void pull(DeviceActivity device) throws Exception {
        android.view.ViewGroup list = device.findViewById(R.id.contentView);
        // The pull starts only after any running load has ended, so the spinner asserted below
        // comes from this pull.
        AppHarness.waitUntil(() -> !refreshing(device));
        // The finger goes down at y 20 and moves in 20-pixel steps to 400, 19 moves in all, and
        // the release must leave the layout refreshing.
        touch(list, MotionEvent.ACTION_DOWN, 100, 20);
        for (int y = 40; y <= 400; y += 20)
            touch(list, MotionEvent.ACTION_MOVE, 100, y);
        touch(list, MotionEvent.ACTION_UP, 100, 400);
        assertTrue(refreshing(device));
        // Robolectric runs the spinner's animation without drawing it, so the end of the drawn
        // animation, where the list asks for a reload, is played here.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                // onAnimationEnd is protected in View, hence the reflection; it is called on each
                // CircleImageView child of the layout.
                java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(list.getChildAt(i));
            }
        }
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, and the event is recycled after dispatch to
        // return it to MotionEvent's pool.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers that spread from 180 to 400 pixels apart around the view's centre. */
    private static void pinch(View view) {
        // The fingers start 180 pixels apart, then 11 moves spread them from 200 to 400 apart in
        // 20-pixel steps, with 20 ms of looper time before each move.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        fingers(view, down, MotionEvent.ACTION_DOWN, 1, cx, cy, 90);
        // OR-ing in 1 shifted by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the finger
        // going down here and up later.
        fingers(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 90);
        for (int half = 100; half <= 200; half += 10) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            fingers(view, down, MotionEvent.ACTION_MOVE, 2, cx, cy, half);
        }
        fingers(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 200);
        fingers(view, down, MotionEvent.ACTION_UP, 1, cx, cy, 200);
    }

    /**
     * Builds one event with count fingers, pointer 0 at cx - half and pointer 1 at cx + half on
     * the same y. Every event shares the given down time, so the whole gesture reads as one
     * sequence.
     */
    private static void fingers(View view, long down, int action, int count, float cx, float cy, float half) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -half : half);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // Only the horizontal scale is read from the 3 by 3 matrix values.
        return values[Matrix.MSCALE_X];
    }

    /** The colour of the SCADA picture at (x, y) of the schema. */
    private static int pixel(ImageView view, int x, int y) {
        // Pixels are read from the drawable's bitmap without the image matrix, so zoom and pan do
        // not move them, and the view must hold a BitmapDrawable.
        Bitmap picture = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return picture.getPixel(x, y);
    }
}
