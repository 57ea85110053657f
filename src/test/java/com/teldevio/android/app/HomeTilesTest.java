/*
 * Robolectric tests of the device's home screen of tiles, each opened through openHome against a
 * new ControllerServer whose registers the tests read and change. A change made on the controller
 * reaches the screen only after the app reads again, which the tests bring about by advancing the
 * system clock and then waiting for the text. A change made on the screen is checked in the
 * controller's register. The helpers find tiles by their title in the RecyclerView and dialog
 * fragments by class, and drive the long-press configuration through its two spinners.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.material.navigation.NavigationView;
import com.teldevio.android.app.dialogs2.ChoiceDialog;
import com.teldevio.android.app.dialogs2.NumberInputDialog;
import com.teldevio.android.app.ecoal.EcoalHomeFragment;
import com.teldevio.android.app.ecoal.Gauge;
import com.teldevio.android.app.ecoal.RoomTempDialog;
import com.teldevio.android.app.helpers.WeeklyTableActivity4;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.dorbezo.android.chart.VenChart;
import pl.dorbezo.android.controls.VenBarGraphMaterialDesignView;
import pl.dorbezo.android.controls.VenGaugeMaterialDesignView;
import pl.esterownik.android.ecoal.R;
import standins.ControllerServer;

/**
 * Native graphics make draw calls and the screenshot render real pixels; the qualifier fixes a 360
 * by 800 dp screen, which decides how many tiles the RecyclerView lays out and so which ones
 * tile() can find.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class HomeTilesTest extends AppTestBase {

    @Test
    public void theTilesShowTheControllersValuesAndFollowItsChanges() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        DeviceActivity device = openHome(controller);
        String screen = AppHarness.screenText(device);
        // Each expected run of lines pins a tile's title followed by its two values, so a swapped
        // or missing value fails the match.
        assertTrue(screen, screen.contains("Boiler temperature\n62.5 °C\n65.0 °C\nHot water temperature\n48.0 °C\n50.0 °C\n"));
        assertTrue(screen, screen.contains("Feeder\nOff\nFan\nOn\n"));
        // the gauge takes its tile's range (-50..50) before the value, so a frost reading is not clamped to 0
        Gauge outside = tile(device, "Outside temperature").findViewById(R.id.tile_Gauge);
        assertEquals(-2.5f, outside.getValue(), 0.001f);

        // The five registers change on the controller itself; the screen only shows them after the
        // app's next read, which the five-second clock advance below lets come due.
        controller.setRegister(0, "tkot_value", "70.0");
        controller.setRegister(0, "tzew_act", "3.5");
        controller.setRegister(0, "tsp_value", "150.0");
        controller.setRegister(0, "fuel_level", "40");
        controller.setRegister(0, "out_pod", "1");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Only the boiler line is waited on; the checks that follow assume the other registers
        // arrived in the same read.
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Boiler temperature\n70.0 °C\n"));
        assertTrue(AppHarness.screenText(device).contains("Feeder\nOn\n"));
        assertEquals(3.5f, outside.getValue(), 0.001f);
        VenChart flue = tile(device, "Flue gas temperature").findViewById(R.id.tile_Chart);
        // A minimum of 135 below the maximum of 150 shows the series holds at least one earlier
        // reading next to the new 150, instead of being replaced by it.
        assertEquals(135.0, flue.series.get(0).getMinY(), 0.001);
        assertEquals(150.0, flue.series.get(0).getMaxY(), 0.001);
        AppHarness.screenshot(device, "home");
    }

    @Test
    public void aSetpointTileAndARelayWriteTheirRegisters() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        DeviceActivity device = openHome(controller);
        tile(device, "Boiler temperature").performClick();
        NumberInputDialog setpoint = dialog(home(device).getChildFragmentManager(), NumberInputDialog.class);
        // One plus step from the set 65.0 °C gives 66, the value expected in kot_tzad below.
        setpoint.getDialog().findViewById(R.id.btn_ValueFloatPlus).performClick();
        ((AlertDialog) setpoint.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The register proves the write reached the controller, and the closed latest alert dialog
        // proves the app is done handling it before the test goes on.
        AppHarness.waitUntil(() -> "66".equals(controller.register(0, "kot_tzad")) && !ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // outputs are switched by hand only in manual mode
        controller.setRegister(0, "tryb_auto_state", "0");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Waiting for "Automatic mode Off" on screen makes sure the app itself has seen manual
        // mode before the feeder is tapped.
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Automatic mode\nOff\n"));
        relay(device, "Feeder\nOff").performClick();
        ChoiceDialog choice = dialog(home(device).getChildFragmentManager(), ChoiceDialog.class);
        // Item 1 of the choice list switches the output on, as the register "1" and the "Feeder
        // On" text checked below show.
        shadowOf((AlertDialog) choice.getDialog()).clickOnItem(1);
        AppHarness.waitUntil(() -> "1".equals(controller.register(0, "out_pod")));
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Feeder\nOn\n"));
    }

    @Test
    public void aTilesConfigurationChangesItAndStaysAfterReopening() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        DeviceActivity device = openHome(controller);
        // The hot water tile is reconfigured to show the circuit 1 room temperature as a gauge, so
        // it is then looked up by its new title.
        configure(device, "Hot water temperature", "Circuit 1 room temperature", "Gauge");
        Gauge room = tile(device, "Circuit 1 room temperature").findViewById(R.id.tile_Gauge);
        assertEquals(View.VISIBLE, room.getVisibility());
        assertEquals(21.4f, room.getValue(), 0.001f);

        // the user leaves the home screen for the settings and comes back to it
        Menu drawer = ((NavigationView) device.findViewById(R.id.navigation)).getMenu();
        // Drawer item 2 replaces the home screen, as the wait for the room tile to vanish
        // confirms, and item 100 brings it back; the tile's new source and gauge type must then
        // come back from what the app saved, not from the old views.
        drawer.performIdentifierAction(2, 0);
        AppHarness.waitUntil(() -> !AppHarness.screenText(device).contains("Circuit 1 room temperature"));
        drawer.performIdentifierAction(100, 0);
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Circuit 1 room temperature\n21.0 °C\n"));
        assertEquals(View.VISIBLE, tile(device, "Circuit 1 room temperature").findViewById(R.id.tile_Gauge).getVisibility());
        // The replaced hot water tile must not reappear after reopening.
        assertTrue(!AppHarness.screenText(device).contains("Hot water temperature"));
    }

    @Test
    public void theRoomTileWritesThePresetsAndOpensTheSchedule() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        DeviceActivity device = openHome(controller);
        configure(device, "Hot water temperature", "Circuit 1 room temperature", "Value");
        tile(device, "Circuit 1 room temperature").performClick();
        // The room dialog belongs to the activity's own fragment manager, unlike the setpoint and
        // choice dialogs, which belong to the home fragment's child manager.
        AlertDialog room = (AlertDialog) dialog(device.getSupportFragmentManager(), RoomTempDialog.class).getDialog();
        room.findViewById(R.id.btn_t1_temp_minus).performClick();
        room.findViewById(R.id.btn_t2_temp_plus).performClick();
        room.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the first preset is waited on; the other two are checked right after, on the
        // assumption that they were written together with it.
        AppHarness.waitUntil(() -> "21.1".equals(controller.register(0, "ob1_pok_norm")));
        assertEquals("17.9", controller.register(0, "ob1_pok_lo"));
        assertEquals("23.0", controller.register(0, "ob1_pok_hi"));

        tile(device, "Circuit 1 room temperature").performClick();
        room = (AlertDialog) dialog(device.getSupportFragmentManager(), RoomTempDialog.class).getDialog();
        // The neutral button leaves the presets and starts the weekly schedule, which is expected
        // to open for vid 0 and the circuit's ob1_prog register.
        room.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Activity table = AppHarness.follow(device);
        assertEquals(WeeklyTableActivity4.class, table.getClass());
        assertEquals(0, table.getIntent().getIntExtra("vid", -1));
        assertEquals("ob1_prog", table.getIntent().getStringExtra("tid"));
        // The labels may appear only once the schedule screen has loaded, so they are waited on
        // before the whole screen text is checked.
        AppHarness.waitUntil(() -> AppHarness.screenText(table).contains("Economy"));
        String screen = AppHarness.screenText(table);
        assertTrue(screen, screen.contains("Circuit 1 room schedule\n") && screen.contains("Economy\nComfort\nHigh\n"));
    }

    @Test
    public void aWriteThatFailsAfterTheScreenWasLeftDoesNotCrashTheApp() throws Exception {
        DeviceActivity device = openHome(AppHarness.newController(false));
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The default handler is swapped for one that records the exception, so a crash on any
        // thread is collected instead of ending the run; the finally block puts the old handler
        // back for later tests.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // the controller stops answering; the app tries it three times, 5 s apart
            AppHarness.cloud().device(MyApp.deviceApi.getDeviceId()).online = false;
            tile(device, "Boiler temperature").performClick();
            NumberInputDialog setpoint = dialog(home(device).getChildFragmentManager(), NumberInputDialog.class);
            ((AlertDialog) setpoint.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A progress dialog on screen means the write is under way before the user leaves the
            // home screen.
            AppHarness.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
            AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
            ((NavigationView) device.findViewById(R.id.navigation)).getMenu().performIdentifierAction(2, 0);
            // Up to 30 s, enough for the three tries five seconds apart to run out and the wait
            // dialog to close while the home screen is gone.
            AppHarness.waitUntil(() -> !wait.isShowing(), 30000);
            // The short sleep and the idle let any callback queued by the failing write run on the
            // main thread before the crash list is read.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            // Comparing the list's text means a failure prints the recorded exceptions.
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    @Test
    public void aManualOnlyTileTappedAfterARotationBeforeTheValuesAreIn() throws Exception {
        DeviceActivity device = openHome(AppHarness.newController(false));
        configure(device, "Hot water temperature", "Feeder", "Value");
        // a weak connection: the values take long to come after the rotation
        AppHarness.cloud().device(MyApp.deviceApi.getDeviceId()).online = false;
        // recreate plays the rotation: a new DeviceActivity is built while the cloud reports the
        // device offline, so its tiles come without values.
        device.recreate();
        ShadowLooper.idleMainLooper();
        // The new activity is the resumed DeviceActivity that is not the old instance.
        Activity rotated = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).stream()
                .filter(a -> a instanceof DeviceActivity && a != device).findFirst().get();
        // the fourth tile, now the feeder's, shown from the saved tiles without its values
        ((RecyclerView) rotated.findViewById(R.id.rv_TileList)).getChildAt(3).performClick();
        // Passes only if the tap, with no values loaded, ends in the toast saying switching needs
        // manual mode.
        assertEquals(rotated.getString(R.string.switch_possible_only_in_manual_mode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGaugesAndTheBarAskToBeRedrawnForANewValueAndABarWithoutHeightDrawsNothing() throws Exception {
        DeviceActivity device = openHome(AppHarness.newController(false));
        Gauge gauge = tile(device, "Outside temperature").findViewById(R.id.tile_Gauge);
        // Clearing the flag before each call makes each check prove that this very call asked for
        // a redraw.
        shadowOf(gauge).clearWasInvalidated();
        gauge.setValue(4.5f);
        assertTrue(shadowOf(gauge).wasInvalidated());
        shadowOf(gauge).clearWasInvalidated();
        // A range change alone must also ask for a redraw, not only a new value.
        gauge.setRange(-20f, 0f);
        assertTrue(shadowOf(gauge).wasInvalidated());

        VenBarGraphMaterialDesignView bar = tile(device, "Fan speed").findViewById(R.id.tile_Bar);
        shadowOf(bar).clearWasInvalidated();
        bar.setValue(90f);
        assertTrue(shadowOf(bar).wasInvalidated());
        // a layout that leaves the bar no height
        bar.layout(0, 0, bar.getWidth(), 0);
        // Drawing the zero-height bar into a small bitmap must simply not throw; no pixels are
        // checked.
        bar.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));

        // the library's dial, which no screen shows
        VenGaugeMaterialDesignView dial = new VenGaugeMaterialDesignView(device, null);
        dial.setValue(60f);
        assertTrue(shadowOf(dial).wasInvalidated());
    }

    /** Opens the owner's controller, whose first screen is the home tiles, once its values are in. */
    private static DeviceActivity openHome(ControllerServer controller) throws Exception {
        Activity list = AppHarness.loggedInList(AppHarness.newOwner(controller).email, "secret");
        DeviceActivity device = AppHarness.openDevice(list, "Boiler room");
        // "Fan On" serves as the sign that the values have arrived; the first read may take long,
        // hence the 30 s limit.
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains("Fan\nOn\n"), 30000);
        return device;
    }

    /**
     * Searches only the activity's top-level fragments and fails the test with an AssertionError
     * if no home fragment is among them.
     */
    private static EcoalHomeFragment home(DeviceActivity device) {
        for (Fragment f : device.getSupportFragmentManager().getFragments())
            if (f instanceof EcoalHomeFragment)
                return (EcoalHomeFragment) f;
        throw new AssertionError("no home screen");
    }

    /** The tile whose title is {@code title}. */
    private static View tile(Activity device, String title) {
        // Only tile views currently attached to the RecyclerView are searched, so a tile outside
        // the screen size set on the class is not found; contentEquals is used because getText
        // returns a CharSequence, not always a String.
        RecyclerView tiles = device.findViewById(R.id.rv_TileList);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView name = tiles.getChildAt(i).findViewById(R.id.tile_ParamName);
            if (name != null && title.contentEquals(name.getText()))
                return tiles.getChildAt(i);
        }
        throw new AssertionError("no tile " + title + " in\n" + AppHarness.screenText(device));
    }

    /** The relay of the in/out tile that shows {@code text}. */
    private static View relay(Activity device, String text) {
        // Matches the in/out tile's first text field against its whole text, such as
        // "Feeder\nOff", so one call both finds the tile and checks its state.
        RecyclerView tiles = device.findViewById(R.id.rv_TileList);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View relay = tiles.getChildAt(i).findViewById(R.id.ecoal_tile_txt0);
            if (relay != null && text.contentEquals(((TextView) relay).getText()))
                return relay;
        }
        throw new AssertionError("no relay " + text);
    }

    private static <T extends DialogFragment> T dialog(FragmentManager fragments, Class<T> type) throws Exception {
        // Waits until a fragment of that class is in the manager, then returns the last match in
        // the manager's list, so a newer dialog wins over an older one of the same class.
        AppHarness.waitUntil(() -> fragments.getFragments().stream().anyMatch(type::isInstance));
        return type.cast(fragments.getFragments().stream().filter(type::isInstance).reduce((a, b) -> b).get());
    }

    /** Long-presses the tile, picks its configuration and there the source and the tile type. */
    private static void configure(Activity device, String tile, String source, String type) throws Exception {
        tile(device, tile).performLongClick();
        // The long press opens a list dialog whose first item leads to the configuration dialog,
        // which then becomes the latest alert dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog config = ShadowAlertDialog.getLatestAlertDialog();
        select(config.findViewById(R.id.ms_tileconfig_Zrodlo), source);
        select(config.findViewById(R.id.ms_tileconfig_TypKafelka), type);
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the new source's title is on screen, so callers can look the tile up by its
        // new name right away.
        AppHarness.waitUntil(() -> AppHarness.screenText(device).contains(source + "\n"));
    }

    private static void select(Spinner spinner, String item) {
        // Idling before the search lets pending work fill the spinner; idling after the selection
        // lets its listener run before the next spinner or button is used.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared through toString, so this finds an item only if the adapter's
            // objects print their visible label.
            if (item.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + item + " to pick");
    }
}
