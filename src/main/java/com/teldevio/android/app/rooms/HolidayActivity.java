/*
 * Shows and edits a device's holiday mode: an on/off toggle, start and stop date-times and a
 * temperature, each backed by a register on node 0. The activity binds to DeviceService in
 * onResume and unbinds in onPause; once connected, refreshUi reads the registers and fills the
 * controls. Writes go through onResult, which the toggle calls directly, while the buttons open
 * dialogs built from the matching register. onResult writes and resyncs on a background thread,
 * then refreshes the screen on the UI thread; a failure refreshes it too and shows the error.
 */
package com.teldevio.android.app.rooms;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.dialogs2.DateTimeDialog;
import com.teldevio.android.app.dialogs2.NumberInputDialog;
import com.teldevio.android.app.helpers.ResponseListener;

import pl.esterownik.android.ecoal.R;

public class HolidayActivity extends AppCompatActivity implements ResponseListener {
    protected DeviceService deviceService;
    private Button startButton;
    private Button stopButton;
    private Button tempButton;
    private ToggleButton onOffToggle;

    /**
     * Default unprefixed keys; refreshUi swaps all four to p0_ names for one device type, and
     * every later read, dialog and write uses whichever set is current.
     */
    private String enableKey = "holiday_en";
    private String startKey = "holiday_start";
    private String stopKey = "holiday_stop";
    private String tempKey = "holiday_temp";

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            DeviceService.LocalBinder b = (DeviceService.LocalBinder) binder;
            deviceService = b.getService();

            // Closes the screen when there is no device, since refreshUi and the click handlers
            // call getDevice() without null checks.
            if (deviceService.getDevice() == null) {
                finish();
                return;
            }

            refreshUi();
        }

        public void onServiceDisconnected(ComponentName className) {
            deviceService = null;
        }
    };

    /**
     * Returns early until the service is bound. The key swap must precede the lookups below. A
     * missing enable register leaves all controls untouched.
     */
    protected void refreshUi() {
        if (deviceService == null) {
            return;
        }

        DeviceApi device = deviceService.getDevice();
        String deviceType = device.getRegister(0, "device_type").getRawValue();
        // dla bera ltsa
        if(deviceType.equals("bero_lts")) {
            enableKey = "p0_holiday_en";
            startKey = "p0_holiday_start";
            stopKey = "p0_holiday_stop";
            tempKey = "p0_holiday_temp";
        }

        DeviceParam enableParam = device.getRegister(0, enableKey);
        if (enableParam == null) {
            return;
        }

        // The listener is detached while the checked state is set programmatically, so it doesn't
        // fire checkedListener and write the same value back to the device.
        onOffToggle.setOnCheckedChangeListener(null);
        // Choice 0 labels the off state and choice 1 the on state; only raw value 1 shows as
        // enabled.
        onOffToggle.setTextOff(enableParam.getChoices().get(0).label);
        onOffToggle.setTextOn(enableParam.getChoices().get(1).label);
        onOffToggle.setChecked((enableParam.getRawInt(0) == 1));
        onOffToggle.setOnCheckedChangeListener(checkedListener);

        // Start and stop are editable only while holiday mode is on; the temperature button stays
        // enabled.
        startButton.setEnabled(onOffToggle.isChecked());
        startButton.setText(device.getRegister(0, startKey).getDisplayValue());

        stopButton.setEnabled(onOffToggle.isChecked());
        stopButton.setText(device.getRegister(0, stopKey).getDisplayValue());

        tempButton.setText(device.getRegister(0, tempKey).getDisplayValueWithUnit(true));
    }

    @Override
    public void onResult(final int nodeIndex, final String key, final String value) {

        // Non-cancellable dialog blocks input until the background write finishes.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The write is followed by syncValues(false) before refreshUi runs, so
                            // the refreshed controls show values read after the change.
                            deviceService.getDevice().setRegisterValue(nodeIndex, key, value);
                            deviceService.getDevice().syncValues(false);

                            // View updates are posted to the UI thread because this runs on the
                            // worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    refreshUi();
                                }
                            });
                        } catch (final Exception e) {
                            progressDialog.dismiss();
                            e.printStackTrace();

                            // The controls go back to the device's values and the error is shown.
                            runOnUiThread(() -> {
                                refreshUi();
                                MyApp.navigation.showError(HolidayActivity.this, getString(R.string.app_name),
                                        e instanceof ApiException ? ((ApiException) e).localize(HolidayActivity.this) : e.getLocalizedMessage());
                            });
                        }
                    }
                }
        ).start();
    }

    /**
     * Maps the toggle state to "1" or "0" on the current enableKey of node 0.
     */
    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            onResult(0, enableKey, b ? "1" : "0");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holiday);

        final ActionBar actionbar = getSupportActionBar();
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);

        onOffToggle = findViewById(R.id.btn_holiday_onoff);


        startButton = findViewById(R.id.btn_holiday_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The register is looked up at click time, so it follows the keys chosen by the
                // latest refreshUi.
                DateTimeDialog
                    .newInstance(deviceService.getDevice().getRegister(0, startKey))
                    .show(getSupportFragmentManager(), "");
            }
        });


        stopButton = findViewById(R.id.btn_holiday_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTimeDialog
                    .newInstance(deviceService.getDevice().getRegister(0, stopKey))
                    .show(getSupportFragmentManager(), "");
            }
        });


        tempButton = findViewById(R.id.btn_holiday_temp);
        tempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seeds the number dialog from the temperature register, with fallbacks when it
                // lacks values: NaN for the current value, 0 to 50 for the range and 0.1 for the
                // extra value.
                DeviceParam p = deviceService.getDevice().getRegister(0, tempKey);

                NumberInputDialog
                    .newInstance(p.label,
                        p.node.deviceId,
                        p.tid,
                        p.unit,
                        p.getRawFloat(Float.NaN),
                        p.getValueMinFloat(0f),
                        p.getValueMaxFloat(50f),
                        p.getValueExtraFloat(0.1f)
                    )
                    .show(getSupportFragmentManager(), "");
            }
        });



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Binding follows the resumed state, so onServiceConnected and its refresh run again each time
     * the screen returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unbindService(connection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent i = new Intent(this, DeviceService.class);
        bindService(i, connection, Context.BIND_AUTO_CREATE);
    }
}
