package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.teldevio.android.app.api.WeekSchedule;
import com.teldevio.android.app.helpers.WeeklyTableActivity4;
import com.teldevio.android.app.helpers.WeeklyTableView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import pl.esterownik.android.ecoal.R;
import standins.ControllerServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeeklyScheduleTest extends AppTestBase {

    /**
     * One day as the controller stands in the weekly register, repeated for the six days after
     * Monday.
     */
    private static final String DAY = "00000000AAAAAA5555555555";

    @Test
    public void paintingTheHotWaterScheduleSavesItOnTheController() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        Activity list = AppHarness.loggedInList(AppHarness.newOwner(controller).email, "secret");
        DeviceActivity device = AppHarness.openDevice(list, "Boiler room");
        device.showFragment(2);
        AppHarness.waitUntil(() -> tab(device, "Hot water") != null);
        tab(device, "Hot water").view.performClick();
        AppHarness.waitUntil(() -> row(device.getWindow().getDecorView(), "Hot water schedule") != null);
        View row = row(device.getWindow().getDecorView(), "Hot water schedule");
        ListView rows = (ListView) row.getParent();
        int position = rows.getPositionForView(row);
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        WeeklyTableActivity4 schedule = (WeeklyTableActivity4) AppHarness.follow(device);

        AppHarness.waitUntil(() -> schedule.findViewById(R.id.btn_0).getVisibility() == View.VISIBLE);
        String screen = AppHarness.screenText(schedule);
        assertTrue(screen, screen.contains("Hot water schedule\n") && screen.contains("Off\nEconomy\nComfort\n"));
        assertEquals(View.GONE, schedule.findViewById(R.id.btn_3).getVisibility());
        WeeklyTableView table = schedule.findViewById(R.id.weeklytabletest);
        int[] monday = table.getData().getRow(0);
        // Slot 15 lies in byte 3 ("00"), so it is 0; slot 16 is the lowest two bits of byte 4
        // (0xAA = 10101010), so it is 2.
        assertEquals(0, monday[15]);
        assertEquals(2, monday[16]);
        // Slot 47 is the top two bits of byte 11 (0x55 = 01010101), so it is 1.
        assertEquals(1, monday[47]);
        AppHarness.screenshot(schedule, "weekly-schedule");

        // Comfort from Monday 20:30 to 23:00 (slots 41..46), one fast drag
        schedule.findViewById(R.id.btn_2).performClick();
        // The single MOVE jumps from slot 41 straight to slot 46, so the expected bytes also show
        // that the view fills the slots skipped in between.
        drag(table, 0, 41, 46);
        shadowOf(schedule).clickMenuItem(R.id.action_wt_ok);
        AppHarness.waitUntil(schedule::isFinishing);

        // Byte 10 holds slot 40 unchanged (01) and slots 41–43 as Comfort (10), giving 10101001 =
        // A9; byte 11 holds slots 44–46 as 10 and slot 47 as 01, giving 01101010 = 6A.
        String mondayNow = "00000000AAAAAA555555A96A";
        // Both sides are lowercased so the case of the hex letters does not matter.
        assertEquals((mondayNow + DAY + DAY + DAY + DAY + DAY + DAY).toLowerCase(),
                String.valueOf(controller.register(0, "cwu_tbl")).toLowerCase());
    }

    @Test
    public void theFirstHalfHourIsTheLowestTwoBitsOfTheDaysFirstByte() {
        WeekSchedule week = new WeekSchedule();
        // 84 bytes cover seven days of 12. 0x1b = 00011011 puts 3 in slot 0, 2 in slot 1, 1 in
        // slot 2 and 0 in slot 3.
        String code = "1b" + "00".repeat(83);
        week.loadSchedule(code);
        assertEquals(3, week.getRow(0)[0]);
        assertEquals(2, week.getRow(0)[1]);
        assertEquals(0, week.getRow(0)[3]);
        // Encoding again must give back the same string, so no bits are lost in the round trip.
        assertEquals(code, week.encodeSchedule());
    }

    /** A finger down on the day's slot {@code from}, moved at once to slot {@code to}, and lifted. */
    private static void drag(WeeklyTableView view, int day, int from, int to) throws Exception {
        // The cell grid starts after the row labels and the header, offset by the padding; points
        // are aimed at the centres of cells.
        float left = field(view, "labelWidth") + view.getPaddingLeft();
        float top = field(view, "headerHeight") + view.getPaddingTop();
        float cw = field(view, "cellWidth");
        float ch = field(view, "cellHeight");
        float y = top + (day + 0.5f) * ch;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {left + (from + 0.5f) * cw, left + (to + 0.5f) * cw, left + (to + 0.5f) * cw};
        for (int i = 0; i < 3; i++) {
            // Events 16 ms apart, all sharing the same down time, as one gesture.
            MotionEvent e = MotionEvent.obtain(t, t + i * 16, actions[i], xs[i], y, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static float field(View view, String name) throws Exception {
        java.lang.reflect.Field f = WeeklyTableView.class.getDeclaredField(name);
        f.setAccessible(true);
        // getFloat throws unless the named field is a float.
        return f.getFloat(view);
    }

    private static TabLayout.Tab tab(Activity activity, String text) {
        // Only a shown TabLayout counts, so a hidden fragment's tabs are skipped.
        TabLayout tabs = find(activity.getWindow().getDecorView(), TabLayout.class);
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++)
            if (text.contentEquals(tabs.getTabAt(i).getText()))
                return tabs.getTabAt(i);
        return null;
    }

    /** The row of a parameter list that shows {@code text}, or null. */
    private static View row(View root, String text) {
        // Matching the text plus a newline requires the row's whole first line to equal the text,
        // not just begin with it.
        if (root instanceof ListView)
            for (int i = 0; i < ((ListView) root).getChildCount(); i++)
                if (AppHarness.screenText(((ListView) root).getChildAt(i)).startsWith(text + "\n"))
                    return ((ListView) root).getChildAt(i);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                // A depth-first search: the first matching row in view-tree order wins.
                View found = row(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // The root itself is tested before its children, so an outer match is returned before any
        // nested one.
        if (type.isInstance(root) && root.isShown())
            return (T) root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
