/*
 * Searches the local network for devices with DeviceFinder inside an AsyncTask, fetches a random
 * hash from each one with fixed credentials, and lists them with the hashed devices first. Tapping
 * a device fetches its hash again on a worker thread. The activity then returns the serial number,
 * the hash and a flag saying whether the hardware version is at least 2.4. The scan task survives
 * configuration changes through onRetainCustomNonConfigurationInstance, and onCreate re-attaches
 * it. The device list is saved in the instance-state bundle under "DEVICELIST". The task uses the
 * activity only between attachActivity and detachActivity, and it must be attached before it is
 * executed.
 */
package com.teldevio.android.app.adddevice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.teldevio.android.app.activities.ToolbarActivity;
import com.teldevio.android.app.api.DeviceFinder;
import com.teldevio.android.app.dialogs.MessageDialog;
import com.teldevio.android.app.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.maven.artifact.versioning.ComparableVersion;

import pl.esterownik.android.ecoal.R;

/**
 *
 * Szukanie urządzeń w sieci lokalnej
 *
 */
public class SearchLocalDevicesActivity extends ToolbarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Current discovery task. It is handed back through onRetainCustomNonConfigurationInstance,
     * and each refresh replaces it with a fresh instance.
     */
    private DiscoveryTask scanTask;

    private ListView deviceList;
    private DeviceAdapter deviceAdapter;

    private void onRefreshClick(View view) {
        // An AsyncTask instance can run only once, so a refresh goes through startScan, which
        // builds a new task.
        startScan();
    }


    /**
     * Runs the blocking hash fetch off the main thread. On success it sets the result and closes
     * the activity. On failure the catch block runs on the worker thread, so the error dialog is
     * posted back with runOnUiThread.
     */
    private void pairDevice(final DeviceFinder.LocalDevice device)
    {
        Thread pairDeviceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    String hash = device.fetchRandomHashForUser(SearchLocalDevicesActivity.this, "root", "root");
                    Intent ret = new Intent();
                    ret.putExtra("pl.esterownik.android.ecoal.pairdevice.DATA_SERIAL_NUMBER",device.serialNumber);
                    ret.putExtra("pl.esterownik.android.ecoal.pairdevice.DATA_DEVICE_HASH",hash);
                    // ComparableVersion compares the parts as numbers: "2.3" gives false, while
                    // "2.4" and "2.10" give true.
                    ret.putExtra("pl.esterownik.android.ecoal.adddevice.DATA_DEVICE_WIFI", new ComparableVersion(device.hardwareVersion).compareTo(new ComparableVersion("2.4")) >= 0);
                    setResult(RESULT_OK, ret);
                    finish();
                }
                catch(final Exception e)
                {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.newInstance(getString(R.string.access_denied),e.getMessage()).show(getSupportFragmentManager(),"ERROR");
                        }
                    });
                }
            }
        });
        pairDeviceThread.start();
    }

    private void showDeviceOptions(DeviceFinder.LocalDevice item) {
    }

    private void startScan() {
        scanTask = new DiscoveryTask();
        // Attach must come before execute, because onPreExecute reads activity.deviceAdapter and
        // progressDialog, and both are set only by attachActivity.
        scanTask.attachActivity(this);
        scanTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_search_local_devices);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.discover_devices_in_local_network));

        deviceAdapter = new DeviceAdapter(this);
        deviceList = findViewById(R.id.bero_list);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(this);
        deviceList.setOnItemLongClickListener(this);
        deviceList.setDividerHeight(0);


        FloatingActionButton refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(view -> onRefreshClick(view));

        // Zaraz startujemy nowy task jesli jeszcze nie istnieje
        scanTask = (DiscoveryTask)getLastCustomNonConfigurationInstance();
        // After a rotation, getLastCustomNonConfigurationInstance returns the task kept by
        // onRetainCustomNonConfigurationInstance. Re-attaching it gives the task this new activity
        // and a new dialog.
        if (scanTask == null) {
            scanTask = new DiscoveryTask();
        }
        scanTask.attachActivity(this);
        // If state was restored, the saved list is shown and no scan starts, though a retained
        // task that is still running will replace that list when it finishes. On a first launch
        // the new task is executed right away.
        if (savedState != null) {
            deviceAdapter.devices = savedState.getParcelableArrayList("DEVICELIST");
            deviceAdapter.notifyDataSetChanged();
        } else {
            scanTask.execute();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching dismisses the dialog and clears the activity reference. A retained task that
        // finishes after this returns early in onPostExecute.
        scanTask.detachActivity();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceFinder.LocalDevice item = (DeviceFinder.LocalDevice)deviceAdapter.getItem(position);
        if (item != null) {
            pairDevice(item);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceFinder.LocalDevice item = (DeviceFinder.LocalDevice)deviceAdapter.getItem(position);
        if (item != null) {
            showDeviceOptions(item);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow closes the screen without setting a result. The event is still
        // passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The list is stored as Parcelables under the same key that onCreate reads back.
        outState.putParcelableArrayList("DEVICELIST", deviceAdapter.devices);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return scanTask;
    }

    /**
     * Adapter obsługujący listę dostępnych urządzeń w sieci
     *
     */
    class DeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        // Lista dostępnych urządzeń
        protected ArrayList<DeviceFinder.LocalDevice> devices = new ArrayList<>();

        public DeviceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps the caller's list by reference and sorts it in place. Callers must call
         * notifyDataSetChanged afterwards. The comparator only tells a null hash from a non-null
         * one, and Collections.sort is stable, so each group keeps its scan order: [A(null), B(h),
         * C(null), D(h)] becomes [B, D, A, C].
         */
        public void setDevices(ArrayList<DeviceFinder.LocalDevice> devices) {
            this.devices = devices;
            // Urządzenia z pobranym hashem na początku listy
            Collections.sort(devices, (o1, o2) -> {
                if(o1.randomHash==null && o2.randomHash!=null)
                    return 1;
                else if(o1.randomHash!=null && o2.randomHash==null)
                    return -1;
                else
                    return 0;
            });
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids are not stable across re-sorts.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row when the ListView offers one and inflates a new row only
            // otherwise.
            if (view == null) {
                view = inflater.inflate(R.layout.device_item, null);
            }

            // The name uses the first colour when RFP is enabled or the hash is non-empty, and the
            // second colour otherwise. An empty hash counts the same as a null one here, although
            // the sort treats an empty hash as present.
            DeviceFinder.LocalDevice devInfo = (DeviceFinder.LocalDevice)getItem(position);

            ((TextView)view.findViewById(R.id.DeviceName)).setTextColor(devInfo.rfpEnabled || !(devInfo.randomHash == null ||  devInfo.randomHash.isEmpty())  ? 0xFF006600 : 0xFF660000);
            ((TextView)view.findViewById(R.id.DeviceName)).setText(devInfo.deviceName);
            ((TextView)view.findViewById(R.id.DeviceAddress)).setText(devInfo.hardwareType + " (" + devInfo.hardwareVersion + "), ip: " + devInfo.ipAddress + "\n" + AppUtils.formatUuid(devInfo.serialNumber) + "\nSV: " + devInfo.softwareVersion + ", HV: " + devInfo.hardwareVersion);
            return view;
        }
    }

    /**
     * Task do wyszukiwania dostępnych urządzeń w sieci lokalnej
     *
     */
    private class DiscoveryTask extends AsyncTask<Void, String, Exception> {
        /**
         * Takes no input and publishes no progress. It yields the exception from the search, or
         * null.
         */
        private ProgressDialog progressDialog;

        private SearchLocalDevicesActivity activity;

        /**
         * One DeviceFinder per task, so a task retained across a rotation keeps its results for
         * the new activity.
         */
        private DeviceFinder discovery = new DeviceFinder();

        /**
         * A new dialog is built on every attach, because the old one belonged to the destroyed
         * activity. It is shown at once if the task is already RUNNING, so the spinner comes back
         * after a rotation.
         */
        public void attachActivity(SearchLocalDevicesActivity activity) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.txt_please_wait);
            progressDialog.setMessage(getString(R.string.txt_please_wait));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            if (getStatus() == Status.RUNNING) {
                progressDialog.show();
            }
        }

        public void detachActivity() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            activity = null;
        }

        @Override
        protected Exception doInBackground(Void... unused) {
            try {
                discovery.clearDevices();
                discovery.searchDefault();
                //pobieranie hasha
                for(int i =0; i < discovery.getDeviceCount();i++)
                {
                    try
                    {
                        discovery.getDevice(i).randomHash = discovery.getDevice(i).fetchRandomHashForUser(activity,"root","root");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        discovery.getDevice(i).randomHash = null;

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception error) {
            // A detached task has no views to update. detachActivity has already dismissed its
            // dialog.
            if (activity == null) {
                return;
            }

            // Hands the finder's own list to the adapter, which then sorts it in place.
            activity.deviceAdapter.setDevices(discovery.getDevices());
            activity.deviceAdapter.notifyDataSetChanged();
            progressDialog.dismiss();

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. It empties the list so old results
            // don't stay visible while the new scan runs.
            activity.deviceAdapter.setDevices(new ArrayList<DeviceFinder.LocalDevice>());
            activity.deviceAdapter.notifyDataSetChanged();
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

}
