/*
 * Lets the user type or fetch a latitude and longitude and hands them back to the calling
 * activity. The same two extra keys are read from the start intent to prefill the fields and
 * written into the result intent, so the caller sends and receives one format. The
 * current-position button fills the fields from the fused provider's last known location. OK
 * validates both fields before finishing with RESULT_OK.
 */
package com.teldevio.android.app.location;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationServices;

import pl.esterownik.android.ecoal.R;

public class PlacePickerActivity extends AppCompatActivity {
    private EditText latitudeEdit;
    private EditText longitudeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_picker);
        setTitle(R.string.device_location);

        latitudeEdit = (EditText) findViewById(R.id.et_place_latitude);
        longitudeEdit = (EditText) findViewById(R.id.et_place_longitude);
        Button currentButton = (Button) findViewById(R.id.btn_place_current);
        Button okButton = (Button) findViewById(R.id.btn_place_ok);

        Intent intent = getIntent();
        // Prefills only on a fresh start, so after recreation the fields keep what the user typed.
        // Only the latitude extra's presence is checked, so a missing longitude would show 0.
        if (savedInstanceState == null && intent.hasExtra("EXTRA_PARAM_LOCATION_Latitude")) {
            latitudeEdit.setText(String.valueOf(intent.getDoubleExtra("EXTRA_PARAM_LOCATION_Latitude", 0)));
            longitudeEdit.setText(String.valueOf(intent.getDoubleExtra("EXTRA_PARAM_LOCATION_Longitude", 0)));
        }

        // Either fine or coarse permission is enough; with neither, the button stays disabled,
        // since getLastLocation needs one of them.
        currentButton.setEnabled(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        currentButton.setOnClickListener(v -> useCurrentPosition(v));
        okButton.setOnClickListener(v -> returnPosition(v));
    }

    private void useCurrentPosition(View view) {
        // The listener is tied to this activity, so it is dropped when the activity stops. The
        // location can be null when none is known, which showPosition ignores.
        LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                .addOnSuccessListener(this, location -> showPosition(location));
    }

    private void showPosition(Location location) {
        if (location != null) {
            latitudeEdit.setText(String.valueOf(location.getLatitude()));
            longitudeEdit.setText(String.valueOf(location.getLongitude()));
        }
    }

    private void returnPosition(View view) {
        double latitude;
        double longitude;
        try {
            // Trimming lets surrounding spaces pass, but a comma as decimal separator, as in
            // "52,1", fails to parse.
            latitude = Double.parseDouble(latitudeEdit.getText().toString().trim());
            longitude = Double.parseDouble(longitudeEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            latitudeEdit.setError(getString(R.string.invalid_format));
            return;
        }
        // The bounds are inclusive: 90 and -180 pass, while 90.5 or 181 fail. Any parse or range
        // failure marks only the latitude field and keeps the screen open.
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            latitudeEdit.setError(getString(R.string.invalid_format));
            return;
        }

        Intent result = new Intent();
        result.putExtra("EXTRA_PARAM_LOCATION_Latitude", latitude);
        result.putExtra("EXTRA_PARAM_LOCATION_Longitude", longitude);
        setResult(RESULT_OK, result);
        finish();
    }
}
