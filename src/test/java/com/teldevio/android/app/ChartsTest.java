package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.teldevio.android.app.chart.ChartFragment;
import com.teldevio.android.app.chart.ChartSchemaActivity;
import com.teldevio.android.app.ecoal.StatisticsFragment;

import pl.dorbezo.android.chart.VenChart;
import pl.dorbezo.android.chart.axis.Axis;
import pl.esterownik.android.ecoal.R;
import standins.CloudServer;
import standins.ControllerServer;

/** The statistics and chart screens of a device, drawn from what the cloud keeps for it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest extends AppTestBase {

    @Test
    public void statisticsOfAPickedRangeShowTheirSummaryAndCharts() throws Exception {
        // With false the phone's search stays on the shared controller; this one is known only to
        // the cloud, and newOwner makes it the owner's "Boiler room".
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        CloudServer.Device cloudDevice = AppHarness.cloud().device(owner.email, "Boiler room");
        // The sums asserted later read these arguments as hours, fuel, power and cost: days 10, 9
        // and 8 give 60 hours, 80 fuel and 160 cost, and day 3 alone gives 100 fuel.
        cloudDevice.day(daysAgo(10), 24, 30, 10, 60);
        cloudDevice.day(daysAgo(9), 24, 40, 12, 80);
        cloudDevice.day(daysAgo(8), 12, 10, 8, 20);
        cloudDevice.day(daysAgo(3), 24, 100, 20, 200);
        // Drawer item 102 opens the statistics screen; openScreen returns once StatisticsFragment
        // is resumed, which can be before its data has come.
        DeviceActivity device = AppHarness.openScreen(owner, 102, StatisticsFragment.class);
        // the last seven days at first: only the day three days ago
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Total fuel: 100.0"));

        // With the range starting at day 10 and its end left as it was, all four days count: 30 +
        // 40 + 10 + 100 = 180.
        pickDate(device, R.id.btn_stat_start, daysAgo(10));
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Total fuel: 180.0"));
        // Ending the range at day 7 drops day 3, leaving 30 + 40 + 10 = 80.
        pickDate(device, R.id.btn_stat_stop, daysAgo(7));
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Total fuel: 80.0"));
        // Read once after the wait, so the five summary lines are checked as one block in their
        // order on the screen.
        String screen = AppHarness.screenText(device);
        // 80 kg and 160 in 60 hours: 32.0 and 64.0 a day; power weighted by the hours: 624 / 60
        assertTrue(screen, screen.contains("Average daily consumption: 32.0\nAverage boiler power: 10.4\nAverage daily cost: 64.0\nTotal fuel: 80.0\nTotal cost: 160.0\n"));
        VenChart power = device.findViewById(R.id.chartStat1);
        // The chart fills after the summary; it has one point for each of days 10, 9 and 8, and
        // the third carries day 8's power of 8.
        AppHarness.waitUntil(() -> power.series.get(0).getPointCount() == 3);
        assertEquals(8.0, power.series.get(0).getPoint(2).yValue, 0.001);
        // The other two charts are checked at one point each against the figures given to day()
        // for day 10 and day 8.
        assertEquals(60.0, ((VenChart) device.findViewById(R.id.chartStat2)).series.get(0).getPoint(0).yValue, 0.001);
        assertEquals(20.0, ((VenChart) device.findViewById(R.id.chartStat3)).series.get(0).getPoint(2).yValue, 0.001);
        // Writes the whole screen and the power chart alone as PNG files under target/screens;
        // nothing is asserted on them.
        AppHarness.screenshot(device, "statistics");
        draw(power, "statistics-power");

        // A range with no days on the cloud: the screen must then show "No data" five times in a
        // row.
        pickDate(device, R.id.btn_stat_start, daysAgo(30));
        pickDate(device, R.id.btn_stat_stop, daysAgo(20));
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("No data\nNo data\nNo data\nNo data\nNo data\n"));
    }

    @Test
    public void statisticsShowOnlyTheLastPickedRangeAndNoDataWhenRefused() throws Exception {
        // The guest reaches the device only through the share entry made below; taking that entry
        // away later makes the cloud refuse the guest.
        CloudServer.Account owner = AppHarness.newOwner(AppHarness.newController(false));
        CloudServer.Device cloudDevice = AppHarness.cloud().device(owner.email, "Boiler room");
        CloudServer.Account guest = AppHarness.cloud().addAccount("stat-guest" + System.nanoTime() + "@example.com", "secret", "Guest");
        cloudDevice.shares.put(guest.email, 3);
        cloudDevice.day(daysAgo(10), 24, 30, 10, 60);
        cloudDevice.day(daysAgo(3), 24, 100, 20, 200);
        DeviceActivity device = AppHarness.openScreen(guest, 102, StatisticsFragment.class);
        // The first range, the last seven days, covers day 3 alone.
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Total fuel: 100.0"));

        // two presets picked at once: the charts and the summary show the second range alone
        shadowOf(device).clickMenuItem(R.id.action_stat_0);
        // Tapped right after the first preset, so both loads can be under way; the wait needs 130
        // fuel, days 10 and 3, and two chart points.
        shadowOf(device).clickMenuItem(R.id.action_stat_2);
        VenChart power = device.findViewById(R.id.chartStat1);
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Total fuel: 130.0") && power.series.get(0).getPointCount() == 2);
        // The pause and the extra idle leave time for a late answer to the first preset; the
        // asserts then show it did not replace the second range.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(2, power.series.get(0).getPointCount());
        assertTrue(AppHarness.screenText(device).contains("Total fuel: 130.0"));

        // the device is no longer shared with the account: the cloud refuses the statistics
        cloudDevice.shares.remove(guest.email);
        // A third preset is asked for after the share is gone, so the refusal must clear both the
        // summary and the charts.
        shadowOf(device).clickMenuItem(R.id.action_stat_1);
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("No data\nNo data\nNo data\nNo data\nNo data\n"));
        // The power series is emptied rather than left with the former two points.
        assertEquals(0, power.series.get(0).getPointCount());
    }

    @Test
    public void aChartSchemaFromTheCloudDrawsTheDaysValuesAndIsShared() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        CloudServer.Device cloudDevice = AppHarness.cloud().device(owner.email, "Boiler room");
        // Two params, tkot_value on the left axis and tzew_act on the right; the asserts below
        // find them as series 0 and 1 in this order.
        cloudDevice.schema("Boiler and outside", "<chart name=\"Boiler and outside\"><source>"
                + "<param id=\"0|tkot_value\" color=\"#E53935\" thickness=\"2\" axis=\"left\"/>"
                + "<param id=\"0|tzew_act\" color=\"#1E88E5\" thickness=\"1\" axis=\"right\"/></source></chart>");
        // i runs 0 to 72, giving 73 samples 300000 ms (5 minutes) apart; the day before gets i 0
        // to 24, 25 samples up to 2:00, all at 70.
        for (int i = 0; i <= 72; i++) {
            // every 5 minutes from midnight to 6:00, and a flat boiler the day before
            cloudDevice.sample(daysAgo(0) + i * 300000L, 0, "tkot_value", (float) (50 + 10 * Math.sin(i / 12.0)));
            // tzew_act rises from -8 by 0.1 each step to -0.8, so its lowest value is the first,
            // -8.
            cloudDevice.sample(daysAgo(0) + i * 300000L, 0, "tzew_act", (float) (-8 + i * 0.1));
            if (i <= 24)
                cloudDevice.sample(daysAgo(1) + i * 300000L, 0, "tkot_value", 70f);
        }
        // Drawer item 101 opens the chart screen; nothing is drawn until a schema is picked from
        // the right-hand list.
        DeviceActivity device = AppHarness.openScreen(owner, 101, ChartFragment.class);
        ListView schemas = device.findViewById(R.id.chart_right_menu);
        AppHarness.waitUntil(() -> AppHarness.screenText(schemas).contains("Boiler and outside"));
        // Picks the only schema; the wait also needs the latest dialog closed, so the load is over
        // before the chart is read.
        schemas.performItemClick(schemas.getChildAt(0), 0, 0);
        VenChart chart = device.findViewById(R.id.chartMain);
        AppHarness.waitUntil(() -> chart.series.size() == 2 && chart.series.get(1).getPointCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        TextView title = device.findViewById(R.id.txt_chart_current_date);
        // The title's start carries the shown day, which changes with the date of the run, so only
        // its end is compared.
        assertTrue(title.getText().toString(), title.getText().toString().endsWith(" / Boiler and outside"));
        // 73 samples and the one the cloud recorded from the controller when asked (62.5 °C, -2.5 °C)
        assertEquals(74, chart.series.get(0).getPointCount());
        assertEquals("Boiler temperature[°C]", chart.series.get(0).name);
        // The first point is the sample at midnight: 50 + 10 × sin 0 = 50.
        assertEquals(50.0, chart.series.get(0).getPoint(0).yValue, 0.001);
        // axis="right" in the schema puts the outside series on the second axis, index 1.
        assertEquals(1, chart.series.get(1).yAxisIndex);
        assertEquals(-8.0, chart.series.get(1).getMinY(), 0.001);
        // Lets the drawer finish sliding before the screenshot is taken.
        slide(device);
        AppHarness.screenshot(device, "chart");

        // a drag from left to right zooms into its rectangle; one from right to left zooms out
        double dayMin = chart.bottomAxes.get(0).getMin(), dayMax = chart.bottomAxes.get(0).getMax();
        // The plotting area in pixels; both drags keep 5 pixels inside its top and bottom.
        Rect area = chart.getChartRect();
        // A rightward drag from near the left edge to the centre should zoom to about the first
        // half of the day, with a 1 ms allowance on the upper bound.
        drag(chart, area.left + 5, area.top + 5, area.centerX(), area.bottom - 5);
        assertTrue(chart.bottomAxes.get(0).hasRange());
        assertTrue(chart.bottomAxes.get(0).getMin() > dayMin && chart.bottomAxes.get(0).getMax() < (dayMin + dayMax) / 2 + 1);
        AppHarness.screenshot(device, "chart-zoomed");
        // The same span dragged leftwards must bring the axis maximum back to the full day's,
        // within 1 ms.
        drag(chart, area.centerX(), area.top + 5, area.left + 5, area.bottom - 5);
        assertEquals(dayMax, chart.bottomAxes.get(0).getMax(), 1);

        // The previous day has only the 25 samples at 70, and its outside series is empty because
        // no tzew_act samples were given for it.
        shadowOf(device).clickMenuItem(R.id.action_chart_schema_prev);
        AppHarness.waitUntil(() -> chart.series.size() == 2 && chart.series.get(0).getPointCount() == 25 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(70.0, chart.series.get(0).getMaxY(), 0.001);
        assertEquals(0, chart.series.get(1).getPointCount());
        // Back to today; at least 74 points, as at the first load.
        shadowOf(device).clickMenuItem(R.id.action_chart_schema_next);
        AppHarness.waitUntil(() -> chart.series.size() == 2 && chart.series.get(0).getPointCount() >= 74 && !ShadowDialog.getLatestDialog().isShowing());

        // The share starts an ACTION_SEND activity, which the shadow records instead of starting;
        // its stream is read back through the content resolver and must decode to an image 2000
        // pixels wide.
        shadowOf(device).clickMenuItem(R.id.action_chart_share);
        Intent share = shadowOf(device).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap sent = BitmapFactory.decodeStream(device.getContentResolver().openInputStream(picture));
        assertEquals(2000, sent.getWidth());
    }

    @Test
    public void aNewChartSchemaIsEditedSavedOnThePhoneAndDrawn() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        CloudServer.Device cloudDevice = AppHarness.cloud().device(owner.email, "Boiler room");
        // 37 samples of each register, 5 minutes apart up to 3:00: the boiler rises from 55 to 91,
        // hot water falls from 45 to 36.
        for (int i = 0; i <= 36; i++) {
            cloudDevice.sample(daysAgo(0) + i * 300000L, 0, "tkot_value", 55f + i);
            cloudDevice.sample(daysAgo(0) + i * 300000L, 0, "tcwu_value", 45f - i * 0.25f);
        }
        DeviceActivity device = AppHarness.openScreen(owner, 101, ChartFragment.class);
        // Adding a schema opens ChartSchemaActivity, which first asks for a name in an alert
        // dialog.
        shadowOf(device).clickMenuItem(R.id.action_chart_add);
        ChartSchemaActivity editor = (ChartSchemaActivity) AppHarness.follow(device);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's text field is found by a depth-first search of its window's views.
        editText(rename.getWindow().getDecorView()).setText("Water");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The list of registers is the first child view of the editor's ViewPager.
        ListView values = (ListView) ((ViewPager) editor.findViewById(R.id.pager)).getChildAt(0);
        AppHarness.waitUntil(() -> AppHarness.screenText(values).contains("Hot water temperature"));
        assertTrue(AppHarness.screenText(values).contains("Boiler set temperature\n")); // only the registers marked |chart|
        assertTrue(!AppHarness.screenText(values).contains("Frost protection"));
        // row() idles and looks the row up again before each tap, so every tap lands on the row
        // view currently laid out.
        row(values, "Boiler temperature").performClick();
        row(values, "Boiler temperature").findViewById(R.id.chartschema_source_register_Color).performClick();
        // The colour tap opens the picker dialog; red 0, green 160, blue 0 give 0xFF00A000, the
        // colour asserted on series 0 after saving.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.redSlider)).setProgress(0);
        ((SeekBar) picker.findViewById(R.id.greenSlider)).setProgress(160);
        ((SeekBar) picker.findViewById(R.id.blueSlider)).setProgress(0);
        picker.findViewById(R.id.okButton).performClick();
        // Two taps on the width: the list later shows 4 for this row, against the 2 that Hot water
        // temperature keeps without a width tap.
        row(values, "Boiler temperature").findViewById(R.id.chartschema_source_register_Width).performClick();
        row(values, "Boiler temperature").findViewById(R.id.chartschema_source_register_Width).performClick();
        row(values, "Hot water temperature").performClick();
        // One tap on the axis moves this register from the left axis to the right.
        row(values, "Hot water temperature").findViewById(R.id.chartschema_source_register_Axis).performClick();
        // ticked and unticked again: its axis field edits nothing
        row(values, "Boiler set temperature").performClick();
        row(values, "Boiler set temperature").performClick();
        row(values, "Boiler set temperature").findViewById(R.id.chartschema_source_register_Axis).performClick();
        // Lets the list redraw its rows before their text is read.
        ShadowLooper.idleMainLooper();
        AppHarness.screenshot(editor, "chart-schema-values");
        String list = AppHarness.screenText(values);
        // Each ticked row shows its name, then its axis, then its width, one a line.
        assertTrue(list, list.contains("Boiler temperature\nLeft axis\n4\n") && list.contains("Hot water temperature\nRight axis\n2\n"));

        TabLayout tabs = editor.findViewById(R.id.tabLayout);
        // The second tab holds the axis settings; its title is checked before it is selected.
        assertEquals("Axes", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        ((EditText) editor.findViewById(R.id.txt_chartschema_axis_left_name)).setText("Boiler");
        ((CheckBox) editor.findViewById(R.id.cb_chartschema_axis_left_minscaleenable)).setChecked(true);
        ((EditText) editor.findViewById(R.id.et_chartschema_axis_left_minscalevalue)).setText("0");
        ((CheckBox) editor.findViewById(R.id.cb_chartschema_axis_left_maxscaleenable)).setChecked(true);
        ((EditText) editor.findViewById(R.id.et_chartschema_axis_left_maxscalevalue)).setText("100");
        // a half-typed limit sets none
        ((CheckBox) editor.findViewById(R.id.cb_chartschema_axis_right_maxscaleenable)).setChecked(true);
        ((EditText) editor.findViewById(R.id.et_chartschema_axis_right_maxscalevalue)).setText("-");
        // Confirming finishes the editor with a result, and returnResult hands that result to the
        // device screen that started it.
        shadowOf(editor).clickMenuItem(R.id.action_schema_ok);
        assertTrue(editor.isFinishing());
        AppHarness.returnResult(editor, device);

        VenChart chart = device.findViewById(R.id.chartMain);
        // The new schema is drawn at once: two series, with hot water on the second axis.
        AppHarness.waitUntil(() -> chart.series.size() == 2 && chart.series.get(1).getPointCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0xFF00A000, chart.series.get(0).getColor());
        assertEquals(1, chart.series.get(1).yAxisIndex);
        // The left axis takes its maximum of 100 and its title from the editor; the second axis
        // keeps Auto as its maximum mode, since "-" gave it no limit.
        assertEquals(100.0, chart.leftAxes.get(0).getMax(), 0.001);
        assertEquals("Boiler", chart.leftAxes.get(0).title);
        assertEquals(Axis.Mode.Auto, chart.leftAxes.get(1).maxMode);
        assertTrue(((TextView) device.findViewById(R.id.txt_chart_current_date)).getText().toString().endsWith(" / Water"));
        ListView schemas = device.findViewById(R.id.chart_right_menu);
        // Saved on the phone, Water heads the schema list.
        AppHarness.waitUntil(() -> AppHarness.screenText(schemas).startsWith("Water\n"));
        ((DrawerLayout) device.findViewById(R.id.chartMain).getParent().getParent()).closeDrawers();
        // With the drawer closed and slid shut, the screenshot shows the chart itself.
        slide(device);
        AppHarness.screenshot(device, "chart-new-schema");
    }

    /**
     * Depth-first search for the first EditText under view, returning null when the subtree holds
     * none; the instanceof test in the loop ends it at once for a leaf view.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** The row of the register named {@code name} on the editor's list. */
    private static View row(ListView rows, String name) throws Exception {
        // Idling first lets the list lay out its rows after a tap changed them; only the rows
        // currently laid out as children are searched.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows without a name label are passed over.
            TextView label = rows.getChildAt(i).findViewById(R.id.chartschema_source_register_RegName);
            if (label != null && name.contentEquals(label.getText()))
                return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void aChartThatFailsToLoadLeavesNoWaitDialogUp() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        CloudServer.Device cloudDevice = AppHarness.cloud().device(owner.email, "Boiler room");
        // Keeps the id of this schema so it can be taken off the cloud after the list has been
        // shown.
        int removed = cloudDevice.schema("Removed", "<chart name=\"Removed\"><source/></chart>");
        cloudDevice.schema("Extension module", "<chart name=\"Extension module\"><source>"
                + "<param id=\"9|temp\" color=\"#E53935\" thickness=\"2\" axis=\"left\"/></source></chart>");
        DeviceActivity device = AppHarness.openScreen(owner, 101, ChartFragment.class);
        ListView schemas = device.findViewById(R.id.chart_right_menu);
        // The list must read exactly these two names, one a line, in this order: Extension module
        // at position 0, Removed at position 1.
        AppHarness.waitUntil(() -> AppHarness.screenText(schemas).equals("Extension module\nRemoved\n"));

        // removed on the cloud after the list came: getuserdataxml fails
        cloudDevice.schemas.remove(removed);
        // Position 1 is Removed; the latest dialog after this tap must close even though fetching
        // the schema fails.
        schemas.performItemClick(schemas.getChildAt(1), 1, 0);
        Dialog wait = ShadowDialog.getLatestDialog();
        AppHarness.waitUntil(() -> !wait.isShowing());
        // a register of a module the controller has not got: drawing the chart fails
        schemas.performItemClick(schemas.getChildAt(0), 0, 0);
        // Waits for the second pick's own dialog first; without this, the first dialog, already
        // closed, would satisfy the next wait at once.
        AppHarness.waitUntil(() -> ShadowDialog.getLatestDialog() != wait);
        AppHarness.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aChartThatLoadsWhileTheScreenIsLeftDoesNotCrashTheApp() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        AppHarness.cloud().device(owner.email, "Boiler room").schema("Boiler", "<chart name=\"Boiler\"><source>"
                + "<param id=\"0|tkot_value\" color=\"#E53935\" thickness=\"2\" axis=\"left\"/></source></chart>");
        DeviceActivity device = AppHarness.openScreen(owner, 101, ChartFragment.class);
        // Gathers exceptions that escape the loading thread; a copy-on-write list, since the
        // handler runs on that thread while the test reads the list on its own.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // the schema picked, then the day before asked for, each left while the cloud is slow to answer
        for (int step = 0; step < 2; step++) {
            ListView schemas = device.findViewById(R.id.chart_right_menu);
            AppHarness.waitUntil(() -> AppHarness.screenText(schemas).contains("Boiler"));
            // In step 1 the schema is first drawn with the cloud free, so that prev has a loaded
            // day to step back from.
            if (step == 1) {
                schemas.performItemClick(schemas.getChildAt(0), 0, 0);
                AppHarness.waitUntil(() -> ((VenChart) device.findViewById(R.id.chartMain)).series.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
            }
            Thread load;
            // The held socket keeps the cloud silent until the try block ends; closing it then
            // lets the delayed answer reach a thread whose screen is gone.
            try (java.net.Socket held = AppHarness.holdCloud()) {
                if (step == 0)
                    schemas.performItemClick(schemas.getChildAt(0), 0, 0);
                else
                    shadowOf(device).clickMenuItem(R.id.action_chart_schema_prev);
                // The app's thread running ChartFragment code and waiting on HTTP; its handler is
                // set before the answer can arrive.
                load = AppHarness.waitingThread(ChartFragment.class);
                load.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
                ((NavigationView) device.findViewById(R.id.navigation)).getMenu().performIdentifierAction(2, 0);
                // After drawer item 2 is chosen, running the pending transactions makes the chart
                // fragment leave before the held socket is closed.
                device.getSupportFragmentManager().executePendingTransactions();
            }
            // Up to 10 s for the loading thread to end once its answer came; drawer item 101 then
            // brings the chart screen back for the next step.
            load.join(10000);
            ((NavigationView) device.findViewById(R.id.navigation)).getMenu().performIdentifierAction(101, 0);
            device.getSupportFragmentManager().executePendingTransactions();
        }
        // Compared as text, so a failure prints the exceptions that were caught.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void aChartDrawsItsDayZoomedOrTurnedQuickly() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account owner = AppHarness.newOwner(controller);
        CloudServer.Device cloudDevice = AppHarness.cloud().device(owner.email, "Boiler room");
        cloudDevice.schema("Boiler", "<chart name=\"Boiler\"><source>"
                + "<param id=\"0|tkot_value\" color=\"#E53935\" thickness=\"2\" axis=\"left\"/></source></chart>");
        // yesterday: -100 at midnight, then 100 every 5 minutes until 2:00
        for (int i = 0; i <= 24; i++)
            cloudDevice.sample(daysAgo(1) + i * 300000L, 0, "tkot_value", i == 0 ? -100f : 100f);
        DeviceActivity device = AppHarness.openScreen(owner, 101, ChartFragment.class);
        ListView schemas = device.findViewById(R.id.chart_right_menu);
        AppHarness.waitUntil(() -> AppHarness.screenText(schemas).contains("Boiler"));
        schemas.performItemClick(schemas.getChildAt(0), 0, 0);
        VenChart chart = device.findViewById(R.id.chartMain);
        // Today has no samples here, so only the series count is awaited.
        AppHarness.waitUntil(() -> chart.series.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(device).clickMenuItem(R.id.action_chart_schema_prev);
        // Yesterday's 25 samples are loaded.
        AppHarness.waitUntil(() -> chart.series.size() == 1 && chart.series.get(0).getPointCount() == 25 && !ShadowDialog.getLatestDialog().isShowing());

        // zoomed from 0:12 on: the line enters the chart at 100, coming from 0:10
        Rect area = chart.getChartRect();
        // Zooms to yesterday from 0:12 (720000 ms) to 2:00 (7200000 ms); the nearest sample left
        // of 0:12 is 0:10 at 100, so the line must come in level at 100, not slope toward the -100
        // at midnight.
        drag(chart, chart.bottomAxes.get(0).valueToPixel(daysAgo(1) + 720000L), area.top + 5, chart.bottomAxes.get(0).valueToPixel(daysAgo(1) + 7200000L), area.bottom - 5);
        Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        // Renders the chart into an off-screen bitmap so its pixels can be read back.
        chart.renderChart(drawn, false);
        // A pixel column 3 pixels inside the chart's left edge, where the incoming segment lies,
        // and the pixel row of the value 100 on the left axis.
        int x = chart.getChartRect().left + 3, at100 = Math.round(chart.leftAxes.get(0).valueToPixel(100));
        int red = 0;
        for (int y = chart.getChartRect().top; y < chart.getChartRect().bottom; y++) {
            int pixel = drawn.getPixel(x, y);
            // Strongly red pixels are taken as the series' line, drawn in #E53935; each must lie
            // within 3 pixels of the row for 100, and at least one must be found.
            if (Color.red(pixel) > 180 && Color.green(pixel) < 120) {
                red++;
                assertTrue("line at " + y + ", 100 at " + at100, Math.abs(y - at100) <= 3);
            }
        }
        assertTrue(red > 0);

        // next tapped while the day before, the slower to load, is asked for: only yesterday's line is left
        for (int i = 0; i < 80000; i++)
            cloudDevice.sample(daysAgo(2) + i * 1000L, 0, "tkot_value", 50f);
        // 80000 samples one second apart, about 22 hours, make the day before yesterday slow to
        // load; the archive growing past asked after the tap shows the request has reached the
        // cloud.
        int asked = cloudDevice.archive.size();
        shadowOf(device).clickMenuItem(R.id.action_chart_schema_prev);
        AppHarness.waitUntil(() -> cloudDevice.archive.size() > asked);
        // Next is tapped while that slow load is still under way, going back to yesterday.
        shadowOf(device).clickMenuItem(R.id.action_chart_schema_next);
        // Also waits until no thread runs ChartFragment code, so the slow load has ended before
        // the chart is checked.
        AppHarness.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(ChartFragment.class.getName()))));
        assertEquals(1, chart.series.size());
        // Every point lies within yesterday: the late answer for the day before did not replace
        // the shown day.
        assertTrue(chart.series.get(0).getMinX() >= daysAgo(1) && chart.series.get(0).getMaxX() < daysAgo(0));
    }

    /** Lets a drawer slide: its animation moves as frames are drawn. */
    private static void slide(DeviceActivity device) {
        // Twenty frames, each after moving the main looper on by 50 ms, give the drawer animation
        // a second of clock; the drawn pixels are not used.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            device.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Drags a finger over the chart from (x0, y0) to (x1, y1). */
    private static void drag(VenChart chart, float x0, float y0, float x1, float y1) {
        // All events share the down time t and step 50 ms apart; the MOVE halfway gives the chart
        // a path between the two ends.
        long t = android.os.SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y1, 0));
        // Runs the work that the gesture posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Local midnight {@code days} days ago, in ms. */
    private static long daysAgo(int days) {
        // Clears the time of day, then steps back whole days with Calendar.add, which carries
        // across month and year ends; daysAgo(0) is today's midnight, daysAgo(1) yesterday's.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_YEAR, -days);
        return day.getTimeInMillis();
    }

    /** Taps the date button and sets the picker it opens to the day of {@code time}. */
    private static void pickDate(DeviceActivity device, int button, long time) throws Exception {
        // The button opens a date picker, which AppHarness.pickDate then takes as the latest
        // dialog.
        device.findViewById(button).performClick();
        AppHarness.pickDate(time);
    }

    /** Draws one view into target/screens/NAME.png. */
    private static void draw(View view, String name) throws Exception {
        // Math.max keeps each side at least 1, so a view not yet laid out still gets a bitmap,
        // since createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens when needed; the result of mkdirs is not checked, so a failure
        // shows when the stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
