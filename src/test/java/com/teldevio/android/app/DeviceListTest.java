/*
 * Tests the device list against the harness cloud: accounts and devices are created on the server
 * first, then a logged-in list is opened and polled until its text shows them. The checks cover
 * grouping under privilege headers with a last-seen note for an offline shared device, search
 * filtering, and a refresh that picks up a device added on the server. Renaming and then removing
 * a device through its long-press menu is also covered. Rows are found among the RecyclerView's
 * currently attached children.
 */
package com.teldevio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import pl.esterownik.android.ecoal.R;
import standins.CloudServer;

public class DeviceListTest extends AppTestBase {

    /** A new account owning "Boiler room", with "Cottage" shared to it as administrator, offline for 3 days. */
    private static CloudServer.Account accountWithASharedDevice() {
        CloudServer.Account me = AppHarness.newAccount();
        CloudServer.Account other = AppHarness.newAccount();
        CloudServer.Device cottage = AppHarness.cloud().addDevice("Cottage", other.email, "00000000000000000000000000c0ffee");
        // The account gets share value 2, and the grouping test expects Cottage under headers[2]
        // of device_list_privileges.
        cottage.shares.put(me.email, 2);
        cottage.online = false;
        // The last-online time is written as UTC text in "yyyy-MM-dd HH:mm:ss" form.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 3 * 24 * 3600 * 1000 is 259,200,000 ms, and the extra 60,000 puts the time one minute
        // past three whole days, so it still reads as 3 days ago a moment later.
        cottage.lastOnline = utc.format(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L - 60000));
        return me;
    }

    /**
     * Only children currently attached to the RecyclerView are searched, and children with no
     * visible name view are skipped, so a row scrolled out of view counts as missing.
     */
    private static View row(Activity list, String name) {
        RecyclerView rv = list.findViewById(R.id.my_recycler_view);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView nameText = rv.getChildAt(i).findViewById(R.id.device_list_row_Name);
            if (nameText != null && nameText.getVisibility() == View.VISIBLE && name.equals(nameText.getText().toString()))
                return rv.getChildAt(i);
        }
        // A missing row fails the test with the row's name instead of a null pointer further on.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void theListGroupsDevicesByPrivilegeAndTellsWhenOneWasLastSeen() throws Exception {
        Activity list = AppHarness.loggedInList(accountWithASharedDevice().email, "secret");
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Cottage"));

        String text = AppHarness.screenText(list);
        String[] headers = list.getResources().getStringArray(R.array.device_list_privileges);
        // The header must be followed directly by the device name in the screen text: Cottage
        // under headers[2], and the owned Boiler room under headers[4].
        assertTrue(text, text.contains(headers[2] + "\nCottage"));
        assertTrue(text, text.contains(headers[4] + "\nBoiler room"));
        assertTrue(text, text.contains("Seen 3 days ago"));
    }

    @Test
    public void searchFiltersByNameAndPullingRefreshesFromTheServer() throws Exception {
        CloudServer.Account me = accountWithASharedDevice();
        Activity list = AppHarness.loggedInList(me.email, "secret");
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Cottage"));

        Toolbar toolbar = list.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // setQuery with submit false filters as typing does; the wait ends when Boiler room is
        // gone, and Cottage must still be there.
        search.setQuery("cott", false);
        AppHarness.waitUntil(() -> !AppHarness.screenText(list).contains("Boiler room"));
        assertTrue(AppHarness.screenText(list).contains("Cottage"));
        // The query is cleared before Garage is added, so the refreshed list is not filtered away
        // from it.
        search.setQuery("", false);

        AppHarness.cloud().addDevice("Garage", me.email, "00000000000000000000000000000ga4");
        // SwipeRefreshLayout offers no public way to fire its refresh listener, so the private
        // mListener field is read by reflection and onRefresh is called as a finished pull would
        // call it.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.swiperefresh))).onRefresh();
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Garage"));
    }

    @Test
    public void aDeviceIsRenamedAndRemovedFromItsMenu() throws Exception {
        CloudServer.Account me = AppHarness.newAccount();
        FragmentActivity list = (FragmentActivity) AppHarness.loggedInList(me.email, "secret");
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Boiler room"));

        row(list, "Boiler room").performLongClick();
        // Item 0 of the long-press menu opens the rename dialog, found by its fragment tag
        // "dialog"; the name input is the first child of the dialog's custom view.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog renameDialog = (AlertDialog) AppHarness.dialog(list, "dialog");
        EditText input = (EditText) ((android.view.ViewGroup) renameDialog.findViewById(android.R.id.custom)).getChildAt(0);
        input.setText("Kitchen");
        renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> AppHarness.screenText(list).contains("Kitchen"));

        row(list, "Kitchen").performLongClick();
        // Item 1 asks for removal, and the confirmation must show remove_device_owner formatted
        // with the current name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppHarness.screenText(confirm.getWindow().getDecorView()).contains(list.getString(R.string.remove_device_owner, "Kitchen")));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil(() -> !AppHarness.screenText(list).contains("Kitchen"));
        // Boiler room must be absent as well, so the device was removed rather than put back under
        // its old name.
        assertFalse(AppHarness.screenText(list).contains("Boiler room"));
    }
}
