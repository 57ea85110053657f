/*
 * Drives the device screen's navigation. populateMenu fills the drawer menu with numbered entries,
 * and createFragment turns ids 100 to 105 into new fragment instances; getBaseId reports 100, the
 * lowest of those ids. buildAuthQuery makes a query-string suffix that carries the user name and a
 * SHA-1 hash of name and password. setDeviceApi stores the device handle in a static field of
 * MyApp, so every reader of that field sees it.
 */
package com.teldevio.android.app;

import android.content.Context;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.chart.ChartFragment;
import com.teldevio.android.app.ecoal.EcoalHomeFragment;
import com.teldevio.android.app.ecoal.StatisticsFragment;
import com.teldevio.android.app.helpers.AppUtils;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;

import pl.esterownik.android.ecoal.R;

public class DeviceNavigation extends BaseDeviceActivity {

    // Returns null when the requested fragment is already the current one.
    public Fragment createFragment(int fragmentId, Fragment currentFragment) {
        // An id with no branch, such as the menu ids below 100 that populateMenu adds, passes
        // every test and also returns null.
        Fragment f = null;
        if (fragmentId == 100) {
            // The null check lets the first navigation create a fragment. After that, a new
            // instance is made only when the current fragment is of another class, so choosing the
            // screen already shown does not rebuild it.
            if (currentFragment == null || !(currentFragment instanceof EcoalHomeFragment))
                f = new EcoalHomeFragment();
        } else if (fragmentId == 101) {
            if (currentFragment == null || !(currentFragment instanceof ChartFragment))
                f = new ChartFragment();
        } else if (fragmentId == 102) {
            if (currentFragment == null || !(currentFragment instanceof StatisticsFragment))
                f = new StatisticsFragment();
        } else if (fragmentId == 103) {
            if (currentFragment == null || !(currentFragment instanceof EventLogFragment))
                f = new EventLogFragment();
        } else if (fragmentId == 105) {
            if (currentFragment == null || !(currentFragment instanceof ScadaFragment))
                f = new ScadaFragment();
        } else if (fragmentId == 104) {
            if (currentFragment == null || !(currentFragment instanceof EventListFragment))
                f = new EventListFragment();
        }
        return f;
    }

    void populateMenu(Context context, Menu m, String user, String password, String clientAttrs) {
        // Clearing first means repeated calls rebuild the menu instead of appending duplicates.
        m.clear();
        // The third argument of add sets the display order. Ids 100 to 105 match createFragment's
        // branches; the smaller ids get no fragment there.
        m.add(Menu.NONE, 100, 0, AppUtils.toSpannable(context.getString(R.string.devmenu_main))).setIcon(R.drawable.icon_ekran).setCheckable(true);
        m.add(Menu.NONE, 105, 1, AppUtils.toSpannable(context.getString(R.string.devmenu_scada))).setIcon(R.drawable.icon_plan).setCheckable(true);
        m.add(Menu.NONE, 7, 2, AppUtils.toSpannable(context.getString(R.string.devmenu_bero))).setIcon(R.drawable.icon_pokoje).setCheckable(true);
        m.add(Menu.NONE, 1, 3, AppUtils.toSpannable(context.getString(R.string.devmenu_extensions))).setIcon(R.drawable.icon_rf).setCheckable(true);
        m.add(Menu.NONE, 2, 4, AppUtils.toSpannable(context.getString(R.string.devmenu_settings))).setIcon(R.drawable.icon_parametry).setCheckable(true);
        m.add(Menu.NONE, 101, 5, AppUtils.toSpannable(context.getString(R.string.devmenu_chart))).setIcon(R.drawable.icon_wykresy).setCheckable(true);
        m.add(Menu.NONE, 102, 6, AppUtils.toSpannable(context.getString(R.string.statistics))).setIcon(R.drawable.icon_wykresy).setCheckable(true);
        m.add(Menu.NONE, 103, 7, AppUtils.toSpannable(context.getString(R.string.devmenu_events))).setIcon(R.drawable.icon_zdarzenia).setCheckable(true);
        m.add(Menu.NONE, 104, 8, AppUtils.toSpannable(context.getString(R.string.devmenu_alarms))).setIcon(R.drawable.icon_alarmy).setCheckable(true);
        m.add(Menu.NONE, 3, 9, AppUtils.toSpannable(context.getString(R.string.devmenu_share))).setIcon(R.drawable.icon_pokoje).setCheckable(true);
        m.add(Menu.NONE, 4, 10, AppUtils.toSpannable(context.getString(R.string.notifications))).setIcon(R.drawable.icon_alarmy).setCheckable(true);
        m.add(Menu.NONE, 5, 11, AppUtils.toSpannable(context.getString(R.string.devmenu_location))).setIcon(R.drawable.icon_plan).setCheckable(true);
        // This is a substring test on the whole string, so any value that contains "service" adds
        // the three extra entries. A null clientAttrs throws a NullPointerException.
        if (clientAttrs.contains("service")) {
            m.add(Menu.NONE, 11, 12, AppUtils.toSpannable("RF")).setIcon(R.drawable.icon_parametry).setCheckable(true);
            m.add(Menu.NONE, 6, 13, AppUtils.toSpannable("RF Service")).setIcon(R.drawable.icon_rf).setCheckable(true);
            m.add(Menu.NONE, 12, 14, AppUtils.toSpannable(context.getString(R.string.service_settings))).setIcon(R.drawable.icon_parametry).setCheckable(true);
        }
    }

    // Query suffix with the user name and a hex SHA-1 of user name followed by password.
    public String buildAuthQuery(String user, String pass) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The name and password bytes are joined without a separator, in the default charset,
            // and then hashed.
            bo.write(user.getBytes());
            bo.write(pass.getBytes());
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest(bo.toByteArray());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                // Masking with 0xFF maps the signed byte to 0 to 255. Byte -5 becomes 251 and
                // prints as "fb", while byte 10 prints as "a" and is padded to "0a", so the
                // 20-byte digest becomes 40 hex characters.
                String s = Integer.toHexString(digest[i] & 0xFF);
                s = s.length() == 1 ? "0" + s : s;
                sb.append(s);
            }
            return "&user=" + URLEncoder.encode(user) + "&hash=" + sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, such as a null user or password, the caller gets an empty suffix.
            return "";
        }
    }

    int getBaseId() {
        return 100;
    }

    void setDeviceApi(DeviceApi deviceApi) {
        MyApp.deviceApi = deviceApi;
    }
}
