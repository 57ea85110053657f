/*
 * Opens a device owned by a new account on a new controller and drives its navigation drawer. The
 * home button followed by a second of drawn frames opens the drawer; its titles are compared in
 * order, then each numeric menu id is selected and the test waits for the matching fragment in the
 * container. Back returns to the home fragment without finishing, item 10000 finishes the
 * activity, and the list must still show the device once the result is handed back. A second test
 * sets the account's attrs to "service" and expects item 11, titled RF, to open the service
 * command screen.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.Menu;

import java.util.concurrent.TimeUnit;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.teldevio.android.app.chart.ChartFragment;
import com.teldevio.android.app.dialogs2.ParamConfigFragment;
import com.teldevio.android.app.ecoal.EcoalHomeFragment;
import com.teldevio.android.app.ecoal.StatisticsFragment;
import com.teldevio.android.app.rooms.ExtensionsFragment;
import com.teldevio.android.app.rooms.HomeFragment;
import com.teldevio.android.app.service.ServiceCommandFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import pl.esterownik.android.ecoal.R;
import standins.CloudServer;
import standins.ControllerServer;

public class DrawerMenuTest extends AppTestBase {

    @Test
    public void theDrawerOpensEachScreenAndMySystemsReturnsToTheList() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        Activity list = AppHarness.loggedInList(AppHarness.newOwner(controller).email, "secret");
        DeviceActivity device = AppHarness.openDevice(list, "Boiler room");
        // android.R.id.home is the toolbar's home button; slide then runs frames until the
        // drawer's animation has reached the open state.
        shadowOf(device).clickMenuItem(android.R.id.home);
        slide(device);
        assertTrue(((DrawerLayout) device.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertTrue(AppHarness.screenText(device.findViewById(R.id.navigation)).startsWith("Main screen\nSchema\nRooms\n"));
        StringBuilder drawer = new StringBuilder();
        // Each title is followed by a newline, so the expected string also ends in one.
        for (int i = 0; i < menu(device).size(); i++)
            drawer.append(menu(device).getItem(i).getTitle()).append('\n');
        assertEquals("Main screen\nSchema\nRooms\nExtensions\nSettings\nCharts\nStatistics\nEvents\nAlarms\nSharing\nNotifications\nLocation\nMy systems\n", drawer.toString());

        // The data behind these screens is not served yet: only the screen that each item opens is checked.
        select(device, 105, ScadaFragment.class);
        select(device, 7, HomeFragment.class);
        select(device, 1, ExtensionsFragment.class);
        select(device, 2, ParamConfigFragment.class);
        select(device, 101, ChartFragment.class);
        select(device, 102, StatisticsFragment.class);
        select(device, 103, EventLogFragment.class);
        select(device, 104, EventListFragment.class);
        // After the selections, another second of drawn frames must leave the drawer closed.
        slide(device);
        assertFalse(((DrawerLayout) device.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));

        // The first back press must bring back EcoalHomeFragment and must not finish the activity.
        device.onBackPressed();
        AppHarness.waitUntil(() -> container(device) instanceof EcoalHomeFragment);
        assertFalse(device.isFinishing());

        menu(device).performIdentifierAction(10000, 0);
        AppHarness.waitUntil(device::isFinishing);
        // returnResult hands the finished device activity's result back to the list, which must
        // still show Boiler room.
        AppHarness.returnResult(device, list);
        assertTrue(AppHarness.screenText(list).contains("Boiler room\n"));
    }

    @Test
    public void aServiceLoginHasTheRfItem() throws Exception {
        ControllerServer controller = AppHarness.newController(false);
        CloudServer.Account account = AppHarness.newOwner(controller);
        // attrs is set on the server account before the login, so the drawer built for this login
        // includes item 11.
        account.attrs = "service";
        DeviceActivity device = AppHarness.openDevice(AppHarness.loggedInList(account.email, "secret"), "Boiler room");
        assertEquals("RF", menu(device).findItem(11).getTitle().toString());
        select(device, 11, ServiceCommandFragment.class);
    }

    /** Lets the drawer slide: its animation moves as frames are drawn. */
    private static void slide(DeviceActivity device) {
        // 20 rounds of 50 ms give the main looper one second in all, and each round ends with a
        // draw of the decor view onto a 320 by 470 ARGB bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            device.getWindow().getDecorView().draw(canvas);
        }
    }

    private static Menu menu(DeviceActivity device) {
        return ((NavigationView) device.findViewById(R.id.navigation)).getMenu();
    }

    private static Fragment container(DeviceActivity device) {
        return device.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Selects the drawer item by id and waits until the container holds an instance of screen. The
     * screen is then kept up for more than a second of wall-clock time before the next selection
     * replaces it.
     */
    private static void select(DeviceActivity device, int id, Class<? extends Fragment> screen) throws Exception {
        menu(device).performIdentifierAction(id, 0);
        AppHarness.waitUntil(() -> screen.isInstance(container(device)));
        // the screen stays up while its first load is answered, as a user would look at it
        long shown = System.currentTimeMillis();
        AppHarness.waitUntil(() -> System.currentTimeMillis() - shown > 1000);
    }
}
