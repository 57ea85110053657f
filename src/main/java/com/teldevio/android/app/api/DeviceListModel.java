/*
 * Builds the device list shown by the activity by combining a list fetched through the API client,
 * cached as an XML file per login, with devices found by a local background search. refreshList
 * starts the work on a new thread. fetchServerList loads the server list unless the model is in an
 * offline mode, and the search callbacks merge local finds into the same list. Each change ends
 * with a UI-thread call to the activity's updateDeviceList. The devices list is shared between
 * these threads and guarded by lock, while mode and serverListReady decide whether the server is
 * used and when merges may run.
 */
package com.teldevio.android.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.esterownik.android.ecoal.R;

public class DeviceListModel {

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    private SharedPreferences prefs;
    private DeviceListActivity activity;
    /**
     * Monitor for devices; the merge, remove, lookup, sort and replace steps all synchronize on
     * it.
     */
    private final Object lock = new Object();
    private DeviceFinder repository = new DeviceFinder();
    private ArrayList<RemoteDevice> devices = new ArrayList<>(); // paczka RemoteDevice pobrana
    // z serwera
    private int mode = 0; // 0-online, 1-offline, 2-przejściowy tryb offline, czyli praca offline gdy jest sieć
    /**
     * Cleared in refreshList and set at the end of fetchServerList. onResume and the short search
     * callback only act once it is true, so local finds are not merged into a list that the server
     * result is about to replace.
     */
    private boolean serverListReady = false;

    public DeviceListModel(DeviceListActivity activity) {
        super();
        // Fixes dateFormat to UTC so formatted times do not depend on the phone's time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("utc"));
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A persisted offline choice starts the model in mode 1, so no server request is made.
        if (prefs.getBoolean("OFFLINE_MODE", false)) {
            mode = 1;
        }
    }

    private void notifyUi() {
        // Callers run on search or worker threads, so the refresh is posted to the UI thread.
        activity.runOnUiThread(this::refreshUi);
    }

    private void showMessage(String message) {
        activity.runOnUiThread(() -> showMessageOnUi(message));
    }

    /**
     * Replaces the list with one fixed owner-level device, which is used instead of any network
     * access in demo mode.
     */
    private void loadDemoDevice() {
        synchronized (lock) {
            devices.clear();
            RemoteDevice device = new RemoteDevice();
            device.cloudId = -2;
            device.name = "Demo";
            device.owner = "Demo";
            device.type = "wunda";
            device.hardwareVersion = "4.0";
            device.tid = "wunda";
            device.softwareVersion = "1.0.0.0";
            device.privileges = Privilege.owner;
            device.gaActive = false;
            device.onlineStatus = 2;
            devices.add(device);
        }
    }

    /**
     * For each locally found device, reuses the entry with the same tid or appends a new one built
     * from discovery data, then stamps it with its local IP and connectionState 1. Lookup by tid
     * keeps repeated merges from duplicating entries. findDevice takes lock again, which is
     * allowed because Java monitors are reentrant.
     */
    private void mergeRepositoryDevices() {
        synchronized (lock) {
            ArrayList<DeviceFinder.LocalDevice> lds = repository.getDevices();
            for (DeviceFinder.LocalDevice ld : lds) {
                RemoteDevice rd = findDevice(ld.getTid());
                if (rd == null) {
                    rd = new RemoteDevice();
                    rd.type = ld.hardwareType;
                    rd.name = ld.deviceName;
                    rd.tid = ld.getTid();
                    rd.softwareVersion = ld.softwareVersion;
                    rd.hardwareVersion = ld.hardwareVersion;
                    rd.shared = ld.rfpEnabled;
                    devices.add(rd);
                }
                rd.localIp = ld.ipAddress; // ip
                rd.connectionState = 1;
            }
        }
    }

    /**
     * Walks backwards so removals do not shift indices not yet visited. Entries with onlineStatus
     * 0 are dropped; the rest lose their local IP and connectionState so the next merge can set
     * them again.
     */
    private void removeUnavailable() {
        synchronized (lock) {
            for (int i = devices.size() - 1; i >= 0; i--) {
                if (devices.get(i).onlineStatus == 0) {
                    devices.remove(devices.get(i));
                }
                else {
                    devices.get(i).localIp = "";
                    devices.get(i).connectionState = 0;
                }
            }
        }
    }

    private RemoteDevice findDevice(String tid) {
        synchronized (lock) {
            for (RemoteDevice device : devices) {
                if (device.tid.equals(tid)) {
                    return device;
                }
            }
            return null;
        }
    }

    /**
     * The cache file is named per login, for example login "abc" gives "abc-devlist.xml".
     */
    private String getFileName() {
        return MyApp.getApiClient().getClientLogin() + "-devlist.xml";
    }

    private void reloadAndRefresh() {
        mergeRepositoryDevices();
        notifyUi();
    }

    /**
     * Callback for the search started with argument 4 in online mode. Until the server list has
     * arrived it does nothing, because fetchServerList merges the repository itself after
     * replacing devices.
     */
    private void reloadIfReady() {
        if (serverListReady) {
            mergeRepositoryDevices();
            notifyUi();
        }
    }

    /**
     * Demo path: a second refresh after one second on its own thread. An interrupt only prints the
     * trace and the refresh still happens.
     */
    private void sleepAndUpdate() {
        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        notifyUi();
    }

    private void fetchServerList(boolean force) {
        // Modes 1 and 2 skip the server and list only devices found by the local search. The
        // search needs a network; without one the activity is asked to show an error and log in.
        if (mode != 0) {
            activity.dismissWelcomeDialog();
            if (AppUtils.isNetworkAvailable(activity)) { //TODO hasWifiConnection()?
                repository.startBackgroundSearch(10, this::reloadAndRefresh);
            }
            else {
                showMessage(activity.getString(R.string.wifi_connection_is_required));
            }
        }
        else {
            if (AppUtils.isNetworkAvailable(activity)) {
                // The search starts before the server call so both run in parallel.
                repository.startBackgroundSearch(4, this::reloadIfReady);
            }
            // On success the server list has replaced devices, so repository finds are merged in
            // again and the result is sorted before the refresh.
            if (loadFromServer(force, false)) {
                RemoteLogger.logTrace("DeviceListModel", "Lista z serwera gotowa.");
                mergeRepositoryDevices();
                RemoteLogger.logTrace("DeviceListModel", "Listy połączone.");
                synchronized (lock) {
                    Collections.sort(devices);
                }
                notifyUi();
                RemoteLogger.logTrace("DeviceListModel", "Odświeżenie.");
            }
        }
        // Set even when loading failed, so onResume can still restart searching.
        serverListReady = true;
    }

    private void reloadAfterResume() {
        removeUnavailable();
        mergeRepositoryDevices();
        notifyUi();
    }

    private void refreshUi() {
        activity.updateDeviceList();
    }

    private void showMessageOnUi(String message) {
        activity.showErrorAndLogin(message);
    }

    /**
     * Picks up device elements anywhere in the document, lets RemoteDevice parse each one, and
     * sorts the result by RemoteDevice's natural order.
     */
    private ArrayList<RemoteDevice> parseDevices(Document doc) {
        ArrayList<RemoteDevice> result = new ArrayList<>();
        RemoteLogger.logTrace("DeviceListModel",
                "Data serwera: " + doc.getDocumentElement().getAttribute("date"));
        NodeList nl = doc.getElementsByTagName("device");
        for (int i = 0; i < nl.getLength(); i++) {
            Element element = (Element) nl.item(i);
            RemoteDevice device = new RemoteDevice();
            device.parseFromXml(element);
            result.add(device);
        }
        Collections.sort(result);
        return result;
    }

    /**
     * force logs in again before fetching; forceLogin marks the single retry after a not-logged-in
     * error. Returns true when a list was loaded or when the failure is treated as offline (mode
     * becomes 2), and false after an error message was shown.
     */
    private boolean loadFromServer(boolean force, boolean forceLogin) {
        try {
            if (force || forceLogin) {
                MyApp.getApiClient().autoLogin(!force);
            }
            activity.dismissWelcomeDialog();
            Document doc = MyApp.getApiClient().getDeviceList(false);
            // A failed cache write is only logged; the parsed list is still used.
            try { // Zapis cache listy xml.
                Source doc1 = new DOMSource(doc);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // Overwrites the per-login cache file that loadDevicesFromFile reads later.
                Result result = new StreamResult(activity.openFileOutput(getFileName(), Context.MODE_PRIVATE));
                transformer.transform(doc1, result);
                RemoteLogger.logTrace("DeviceListModel", "Zapis do pliku listy urządzeń.");
            }
            catch (Exception e) {
                RemoteLogger.logDebug("DeviceListModel",
                        "Zapis do pliku z błędem: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            synchronized (lock) {
                // Swaps in a new list, discarding earlier repository merges, which is why the
                // caller merges again afterwards.
                devices = parseDevices(doc);
            }
            return true;
        }
        catch (ApiException e) {
            RemoteLogger.logDebug("DeviceListModel", "Error: " + e.localize(activity) + ", " +
                    "is Online: " + AppUtils.hasInternetConnection(activity));
            // Retries once with forceLogin true; that flag stops any further recursion.
            if (!forceLogin && e.errorCode == ApiException.ERROR_NOT_LOGGED_IN) {
                RemoteLogger.logTrace("DeviceListModel",
                        "Nie zalogowano, spróbujemy sie najpierw zalogować");
                return loadFromServer(force, true);
            }
            // Connection errors, or a missing internet connection, switch to transient offline
            // mode 2 and still return true, so the caller merges and refreshes whatever devices
            // holds.
            if (e.errorCode == ApiException.ERROR_CONNECTION) {
                mode = 2;
                RemoteLogger.logDebug("DeviceListModel",
                        "Timeout z socketem, trzeba przejść na stryb offline");
                return true;
            }
            if (!AppUtils.hasInternetConnection(activity)) {
                mode = 2;
                RemoteLogger.logDebug("DeviceListModel",
                        "Timeout z socketem, trzeba przejść na stryb offline");
                return true;
            }
            else {
                showMessage(e.localize(activity));
            }
        }
        return false;
    }

    /**
     * Persists the choice so the constructor restores it; turning offline off also leaves
     * transient mode 2.
     */
    public void setOfflineMode(boolean offlineMode) {
        mode = offlineMode ? 1 : 0;
        prefs.edit().putBoolean("OFFLINE_MODE", offlineMode).apply();
    }

    public void stopSearch() {
        repository.stopBackgroundSearch();
    }

    public int getMode() {
        return mode;
    }

    /**
     * Sorts in place under the lock and returns a shallow copy, so the caller can iterate while
     * background threads keep changing the list.
     */
    public ArrayList<RemoteDevice> getDevices() {
        synchronized (lock) {
            Collections.sort(devices);
            return (ArrayList<RemoteDevice>) devices.clone();
        }
    }

    /**
     * Reads the cached XML for the current login and marks each device with onlineStatus 1. An
     * empty login or any failure, such as a missing file, gives an empty list. devices itself is
     * not touched.
     */
    public ArrayList<RemoteDevice> loadDevicesFromFile() {
        try {
            if (!MyApp.getApiClient().getClientLogin().isEmpty()) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(activity.openFileInput(getFileName()));
                ArrayList<RemoteDevice> result = parseDevices(doc);
                for (RemoteDevice rd : result) {
                    rd.onlineStatus = 1;
                }
                return result;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Demo mode skips all network work. Otherwise the list and search results are cleared. Mode 0
     * without internet becomes 2, and mode 2 goes back to 0 so the server call rechecks it. The
     * fetch then runs on a new thread.
     */
    public void refreshList(boolean forceLogin) {
        if (MyApp.getApiClient().isDemo()) {
            loadDemoDevice();
            notifyUi();
            new Thread(this::sleepAndUpdate).start();
            return;
        }
        boolean online = AppUtils.hasInternetConnection(activity);
        RemoteLogger.logTrace("DeviceListModel",
                "refreshList(): offline_mode = " + mode + ", is online: " + online);
        devices.clear();
        repository.clearDevices();
        if (mode == 0 && !online) {
            RemoteLogger.logTrace("DeviceListModel", "Tryb offline bo nie ma sieci.");
            mode = 2;
        }
        else if (mode == 2) {
            RemoteLogger.logTrace("DeviceListModel", "Tryb online, sieć wróciła.");
            mode = 0;
        }
        serverListReady = false;
        new Thread(() -> fetchServerList(forceLogin)).start();
    }

    /**
     * Acts only after a fetch has finished. With a network, a fresh search runs and its callback
     * drops unreachable entries and merges again. Without one, unreachable entries are dropped
     * right away.
     */
    public void onResume() {
        RemoteLogger.logTrace("DeviceListModel",
                "onResume(), server_list_ready: " + serverListReady);
        if (!serverListReady) {
            return;
        }
        repository.clearDevices();
        if (AppUtils.isNetworkAvailable(activity)) {//TODO hasWifiConnection()?
            repository.startBackgroundSearch(4,
                    this::reloadAfterResume);
        }
        else {
            removeUnavailable();
            notifyUi();
        }
    }
}
