/*
 * Collects a device name, serial number and key, then pairs the device through the shared API
 * client. The serial and key can be typed in, or they can come from a child activity started for a
 * result (QR scan, local search, Wi-Fi setup), from a deep link with sn and uid, or from sn/hash
 * extras. Whichever source fills them also sets pairMode and wifiMode and locks both fields. The
 * pair button validates the fields, asks for confirmation, then runs the blocking pair call on a
 * worker thread behind a non-cancelable wait dialog. On success the activity finishes with
 * RESULT_OK and the device name; on failure the dialog shows the localized error.
 */
package com.teldevio.android.app.adddevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.activities.ToolbarActivity;
import com.teldevio.android.app.api.ApiClient;
import com.teldevio.android.app.api.ApiException;

import pl.esterownik.android.ecoal.R;

public class AddNewDeviceActivity extends ToolbarActivity implements View.OnClickListener {
    private EditText deviceNameEdit;
    private EditText serialEdit;
    private EditText keyEdit;

    /**
     * Passed through to pairDevice. It is set from child activity results and the "iot" extra, and
     * stays false otherwise. It is saved across recreation.
     */
    private boolean wifiMode = false;

    /**
     * Unknow means the user types the serial and key and both stay editable. UTID or Hash means
     * they were supplied and are locked. Its ordinal is saved across recreation.
     */
    private ApiClient.PairMode pairMode = ApiClient.PairMode.Unknow;

    /**
     * Runs on the UI thread after a failed pair. The wait dialog is non-cancelable and its OK
     * button starts disabled, so enabling it here is the only way the user can close the dialog.
     */
    private void showPairError(AlertDialog dialog, ApiException ex) {
        dialog.setMessage(
                getString(R.string.pair_device_error, ex.localize(AddNewDeviceActivity.this)));
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setEnabled(true);
    }

    /**
     * Runs on the worker thread started by pairDeviceAsync, and pairDevice blocks until it returns
     * or throws. On success the caller receives RESULT_OK with the name the user entered under the
     * DATA_DEVICE_NAME extra.
     */
    private void addDevice(ApiClient.PairMode mode, String sn, String key, String name, boolean wifiMode, final AlertDialog dialog) {
        try {
            MyApp.getApiClient().pairByMode(mode, sn, key, name, wifiMode);
            dialog.dismiss();
            Intent intent = new Intent();
            intent.putExtra("pl.esterownik.android.ecoal.DATA_DEVICE_NAME", name);
            setResult(RESULT_OK, intent);
            finish();
        } catch (ApiException ex) {
            // The failure path changes views, so it is posted to the UI thread instead of running
            // on the worker.
            AddNewDeviceActivity.this
                    .runOnUiThread(() -> showPairError(dialog, ex));
        }
    }

    /**
     * Shows the wait dialog before starting the thread, so the dialog already exists when
     * addDevice dismisses or updates it.
     */
    private void pairDeviceAsync(ApiClient.PairMode mode, String sn, String key, String name, boolean wifiMode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.PleaseWait));
        // Back presses and outside taps cannot close the dialog. Only OK can, and OK is enabled
        // only after a failure.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only once the dialog has been shown, which is why this
        // comes after show().
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setEnabled(false);


        Thread dthread = new Thread(() -> addDevice(mode, sn, key, name, wifiMode, dialog));
        dthread.start();
    }

    /**
     * Checks every field before returning, so all errors appear at once. Pairing starts only from
     * the confirmation dialog's OK.
     */
    private void confirmPairDevice(final ApiClient.PairMode mode) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // final so that the anonymous listener below can use them
        final String name = deviceNameEdit.getText().toString();
        // Spaces inserted by SeparatorTextWatcher are stripped first, so only the real characters
        // count toward the length checks.
        final String sn = serialEdit.getText().toString().replace(" ", "");
        final String key = keyEdit.getText().toString().replace(" ", "");

        boolean fail = false;
        if (name.length() == 0) {
            deviceNameEdit.setError(getString(R.string.enter_device_name));
            fail = true;
        } else {
            deviceNameEdit.setError(null);
        }

        // Example: 32 typed characters display as five groups of six plus one of two, but they
        // measure 32 here and pass.
        if (sn.length() != 32) {
            serialEdit.setError(getString(R.string.invalid_serial_number));
            fail = true;
        } else {
            serialEdit.setError(null);
        }

        // Only UTID mode (also that of typed values) demands a 16-character key. In Hash mode any
        // key passes, even an empty one.
        if (mode == ApiClient.PairMode.UTID && key.length() != 16) {
            keyEdit.setError(getString(R.string.invalid_key_number));
            fail = true;
        } else {
            keyEdit.setError(null);
        }

        if (fail) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pair_device);
        builder.setMessage(getString(R.string.txt_are_you_sure_you_want_to_pair_device, name));
        // sn and key are the space-stripped values captured above, not the displayed text.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                pairDeviceAsync(mode, sn, key, name, wifiMode);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Request codes match those in onClick: 1 is the QR scan, 2 the local search and 4 the Wi-Fi
     * setup. Each success copies serial and key into the fields, sets the mode that key belongs
     * to, and locks both fields so pairing uses exactly what the child returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 1:
                        serialEdit.setText(data.getExtras().getString("pl.esterownik.android.ecoal.pairdevice.DATA_SERIAL_NUMBER"));
                        // The QR scan supplies a UTID key, so confirmPairDevice will require it to
                        // be 16 characters.
                        keyEdit.setText(data.getExtras().getString("pl.esterownik.android.ecoal.pairdevice.DATA_DEVICE_UTID"));
                        wifiMode = data.getExtras().getBoolean("pl.esterownik.android.ecoal.adddevice.DATA_DEVICE_WIFI");
                        pairMode = ApiClient.PairMode.UTID;
                        serialEdit.setEnabled(false);
                        keyEdit.setEnabled(false);
                        break;
                    case 2:
                        serialEdit.setText(data.getExtras().getString("pl.esterownik.android.ecoal.pairdevice.DATA_SERIAL_NUMBER"));
                        keyEdit.setText(data.getExtras().getString("pl.esterownik.android.ecoal.pairdevice.DATA_DEVICE_HASH"));
                        wifiMode = data.getExtras().getBoolean("pl.esterownik.android.ecoal.adddevice.DATA_DEVICE_WIFI");
                        pairMode = ApiClient.PairMode.Hash;
                        serialEdit.setEnabled(false);
                        keyEdit.setEnabled(false);
                        break;
                    case 4:
                        serialEdit.setText(data.getExtras().getString("pl.esterownik.android.ecoal.pairdevice.DATA_SERIAL_NUMBER"));
                        keyEdit.setText(data.getExtras().getString("pl.esterownik.android.ecoal.pairdevice.DATA_DEVICE_HASH"));
                        // Wi-Fi setup always pairs with wifiMode false and reads no wifi extra.
                        wifiMode = false;
                        pairMode = ApiClient.PairMode.Hash;
                        serialEdit.setEnabled(false);
                        keyEdit.setEnabled(false);
                        break;
                }
                break;
            case Activity.RESULT_CANCELED:
                switch (requestCode) {
                    case 1:
                        // The scanner returns RESULT_CANCELED with an "error" extra when it finds
                        // no camera. A plain back press carries no such extra and shows nothing.
                        if (data != null && data.getExtras() != null && data.getExtras().containsKey("error")) {
                            Toast.makeText(this, R.string.camera_error, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_scan_qr_code:
                startActivityForResult(new Intent(this, ScanQRCodeActivity.class), 1);
                break;

            case R.id.btn_search_local_devices:
                startActivityForResult(new Intent(this, SearchLocalDevicesActivity.class), 2);
                break;

            case R.id.btn_setup_wifi:
                startActivityForResult(new Intent(this, WiFiSetupActivity.class), 4);
                break;

            // Pairs in whichever mode filled the fields; typed values pair by UTID.
            case R.id.btn_pair_device:
                confirmPairDevice(pairMode == ApiClient.PairMode.Unknow ? ApiClient.PairMode.UTID : pairMode);
                break;

        }
    }


    // Inserts the separator after every groupSize characters while typing
    public class SeparatorTextWatcher implements TextWatcher {
        /**
         * A single space. groupText compares only its first character.
         */
        private String separator = " ";
        private int groupSize = 5;
        /**
         * Set by beforeTextChanged when an edit removes exactly one separator, and consumed once
         * by afterTextChanged.
         */
        private boolean ignoreNextDelete;
        private EditText editText;

        public SeparatorTextWatcher(EditText editText, int groupSize) {
            this.editText = editText;
            this.groupSize = groupSize;
        }

        /**
         * Drops existing separators and inserts a fresh one before every groupSize-th kept
         * character. Example with groupSize 6: "ABC DEFGH" becomes "ABCDEF GH".
         */
        private String groupText(CharSequence s) {
            StringBuilder result = new StringBuilder();
            int count = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == separator.charAt(0)) continue;

                if (count % groupSize == 0 && count > 0) result.append(separator);

                result.append(s.charAt(i));
                count++;
            }
            return result.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // These are the count characters starting at start that are about to be replaced. A
            // backspace over a space gives sub equal to " ".
            CharSequence sub = s.subSequence(start, count + start);
            ignoreNextDelete = separator.equals(sub.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher is detached while rewriting so setText does not re-enter it endlessly.
            // It is reattached at the end even after an exception, because the catch swallows the
            // exception.
            editText.removeTextChangedListener(this);
            try {
                int selection = editText.getSelectionStart();
                String result = groupText(s);
                editText.setText(result);
                // Shifts the cursor by the number of separators added or removed. Example: typing
                // a 7th character at the end of "ABCDEF" gives s of length 7 and "ABCDEF G" of
                // length 8, so the cursor moves from 7 to 8.
                int diff = result.length() - s.length();
                selection += diff;
                editText.setSelection(selection);
                // Deleting a separator alone would be undone by regrouping, so the cursor steps
                // back one more. Example: backspace in "ABCDEF |G" leaves "ABCDEFG" with the
                // cursor at 6. Regrouping moves it to 7, and this moves it back to 6, so the next
                // backspace removes F.
                if (ignoreNextDelete) {
                    editText.setSelection(editText.getSelectionStart() - 1);
                    ignoreNextDelete = false;
                }
            } catch (Exception ex) {
                // A failure, such as an out-of-range selection, is only printed. The text keeps
                // whatever state it had reached.
                ex.printStackTrace();
            }
            editText.addTextChangedListener(this);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_device);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.add_device));


        findViewById(R.id.btn_scan_qr_code).setOnClickListener(this);
        findViewById(R.id.btn_search_local_devices).setOnClickListener(this);
        findViewById(R.id.btn_pair_device).setOnClickListener(this);
        findViewById(R.id.btn_setup_wifi).setOnClickListener(this);
        deviceNameEdit = findViewById(R.id.et_device_name);
        serialEdit = findViewById(R.id.et_device_serial_number);
        // The serial is shown in groups of 6 and the key in groups of 4.
        serialEdit.addTextChangedListener(new SeparatorTextWatcher(serialEdit, 6));
        keyEdit = findViewById(R.id.et_device_key);
        keyEdit.addTextChangedListener(new SeparatorTextWatcher(keyEdit, 4));

        Intent i = getIntent();
        Uri deepLink = i.getData();
        // The launch source decides the mode. A deep link gives a UTID key, and sn/hash extras
        // give a Hash key with wifi taken from "iot". Saved state is restored only when neither is
        // present. Both supplied cases hide the buttons, since serial and key are already known.
        if (deepLink != null) {
            findViewById(R.id.ll_buttons).setVisibility(View.GONE);
            String sn = deepLink.getQueryParameter("sn");
            String uid = deepLink.getQueryParameter("uid");
            serialEdit.setText(sn);
            keyEdit.setText(uid);
            pairMode = ApiClient.PairMode.UTID;

            serialEdit.setEnabled(false);
            keyEdit.setEnabled(false);
        } else if (i.hasExtra("sn") && i.hasExtra("hash")) {
            findViewById(R.id.ll_buttons).setVisibility(View.GONE);
            serialEdit.setText(i.getStringExtra("sn"));
            keyEdit.setText(i.getStringExtra("hash"));
            wifiMode = i.getBooleanExtra("iot", false);
            pairMode = ApiClient.PairMode.Hash;

            serialEdit.setEnabled(false);
            keyEdit.setEnabled(false);
        } else if (savedInstanceState != null) {
            deviceNameEdit.setText(savedInstanceState.getString("name"));
            serialEdit.setText(savedInstanceState.getString("sn"));
            keyEdit.setText(savedInstanceState.getString("key"));
            // Relies on the enum's declaration order being the same as when the ordinal was saved.
            pairMode = ApiClient.PairMode.values()[savedInstanceState.getInt("pairmode")];
            wifiMode = savedInstanceState.getBoolean("wifimode");
        }

        // This has the final say on locking: fields are editable only in Unknow mode, which also
        // re-locks restored UTID or Hash values.
        serialEdit.setEnabled(pairMode == ApiClient.PairMode.Unknow);
        keyEdit.setEnabled(pairMode == ApiClient.PairMode.Unknow);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // There is no break, so after finishing the item still goes to the superclass.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears validation errors left from an earlier attempt each time the screen returns.
     */
    protected void onResume() {
        super.onResume();
        deviceNameEdit.setError(null);
        serialEdit.setError(null);
        keyEdit.setError(null);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outData) {
        // Saves the displayed text including separators; confirmPairDevice strips them again
        // before use.
        outData.putString("name", deviceNameEdit.getText().toString());
        outData.putString("sn", serialEdit.getText().toString());
        outData.putString("key", keyEdit.getText().toString());
        outData.putInt("pairmode", pairMode.ordinal());
        outData.putBoolean("wifimode", wifiMode);
        super.onSaveInstanceState(outData);
    }
}
