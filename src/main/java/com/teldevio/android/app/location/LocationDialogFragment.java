/*
 * Shows a dialog for editing a location entry: a name, up to 30 room checkboxes, and a distance
 * picked from a step table. The distance picker appears only when the entry is for this phone.
 * Values start from the arguments set in newInstance, and saved instance state overrides them when
 * the dialog is recreated. OK packs the name, a room bitmask and the distance into the host
 * activity's intent and hands it to the target fragment's onActivityResult with RESULT_OK.
 */
package com.teldevio.android.app.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import pl.esterownik.android.ecoal.R;

public class LocationDialogFragment extends DialogFragment {
    /**
     * These keys are used for the arguments, the saved state and the result intent extras alike.
     */
    private static final String ARG_ROOMS_NAMES = "ARG_ROOMS_NAMES";
    private static final String ARG_UID = "ARG_UID";
    private static final String ARG_NAME = "ARG_NAME";
    private static final String ARG_ROOMS = "ARG_ROOMS";
    private static final String ARG_DISTANCE = "ARG_DISTANCE";
    private static final String ARG_THISPHONE = "ARG_THISPHONE";

    private CheckBox[] roomCheckBoxes;
    private TextView selectedCountLabel;
    private EditText nameInput;
    private TextView distanceLabel;
    private SeekBar distanceSeekBar;

    /**
     * Step values in kilometres; seekbar progress indexes this array directly, so its 32 entries
     * give progress 0 to 31.
     */
    private float[] distanceSteps = new float[]{
    0.3F, 0.4F, 0.5F, 0.6F, 0.7F, 0.8F, 0.9F, 1.0F,
            1.5F, 2.0F, 2.5F, 3.0F, 4.0F, 5.0F,
            6.0F, 7.0F, 8.0F, 9.0F,
            10.0F, 15.0F, 20.0F, 25.0F, 30.0F, 35.0F, 40.0F, 45.0F, 50.0F, 60.0F, 70.0F, 80.0F, 90.0F,
100.0F
};

    /**
     * Converts a step to metres, e.g. progress 8 gives 1.5 × 1000 = 1500.
     */
    private float distanceUnit = 1000.0f;//one kilometer

    private void updateSelectedCount() {
        int count = 0;
        for (int i = 0; i < roomCheckBoxes.length; i++) {
            count += (roomCheckBoxes[i].isChecked() ? 1 : 0);
        }
        selectedCountLabel.setText(getString(R.string.numselected, count));
    }

    /**
     * NaN when the picker is hidden. Saved state then stores NaN, and on restore no step
     * comparison with NaN holds, so progress is left unchanged.
     */
    private float getDistance() {
        if (distanceSeekBar.getVisibility() != View.VISIBLE)
            return Float.NaN;

        return distanceSteps[distanceSeekBar.getProgress()] * distanceUnit;
    }

    // one bit per checked room
    private long getRoomMask() {
        long result = 0;
        for (int i = 0; i < roomCheckBoxes.length; i++) {
            if (roomCheckBoxes[i].isChecked()) {
                // Bit i stands for checkbox i, e.g. rooms 0 and 2 checked give 5. With at most 30
                // boxes, the int shift stays below the sign bit.
                result |= (1 << i);
            }
        }

        return result;
    }

    private void onRoomChecked(CompoundButton compoundButton, boolean isChecked) {
        updateSelectedCount();
    }

    /**
     * Reuses the activity's intent as the carrier. When the entry is not for this phone, the
     * original distance argument is passed back unchanged. Nothing is delivered without a target
     * fragment.
     */
    private void sendResult(String uid, boolean thisPhone, DialogInterface di, int i) {
        Intent intent = getActivity().getIntent();

        intent.putExtra(ARG_UID, uid);
        intent.putExtra(ARG_NAME, nameInput.getText().toString());
        intent.putExtra(ARG_ROOMS, getRoomMask());

        intent.putExtra(ARG_DISTANCE, thisPhone ? getDistance() : getArguments().getFloat(ARG_DISTANCE));
        intent.putExtra(ARG_THISPHONE, thisPhone);

        if (getTargetFragment() != null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

    public static LocationDialogFragment newInstance(Fragment ownFragment, int requestCode, String[] roomNames, String uid, String name, long rooms, float distance, boolean thisPhone) {
        LocationDialogFragment fragment = new LocationDialogFragment();

        Bundle args = new Bundle();
        args.putStringArray(ARG_ROOMS_NAMES, roomNames);
        args.putString(ARG_UID, uid);
        args.putString(ARG_NAME, name);
        args.putLong(ARG_ROOMS, rooms);
        args.putFloat(ARG_DISTANCE, distance);
        args.putBoolean(ARG_THISPHONE, thisPhone);

        fragment.setArguments(args);
        // Not cancelable, so only the two buttons close the dialog.
        fragment.setCancelable(false);
        fragment.setTargetFragment(ownFragment, requestCode);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Depends on onCreateDialog having already bound the views.
        outState.putString(ARG_NAME, nameInput.getText().toString());
        outState.putLong(ARG_ROOMS, getRoomMask());
        outState.putFloat(ARG_DISTANCE, getDistance());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean thisPhone = getArguments().getBoolean(ARG_THISPHONE);
        final String uid = getArguments().getString(ARG_UID);
        String name = getArguments().getString(ARG_NAME);
        float distance = getArguments().getFloat(ARG_DISTANCE);
        long rooms = getArguments().getLong(ARG_ROOMS);
        String[] roomsNames = getArguments().getStringArray(ARG_ROOMS_NAMES);

        // On recreation, the user's edits replace the values from the arguments; the uid, the room
        // names and the this-phone flag still come from the arguments.
        if (savedInstanceState != null) {
            rooms = savedInstanceState.getLong(ARG_ROOMS);
            name = savedInstanceState.getString(ARG_NAME);
            distance = savedInstanceState.getFloat(ARG_DISTANCE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.edit_location_item_dialog, null, false);
        builder.setView(dialogView);

        selectedCountLabel = dialogView.findViewById(R.id.txt_num_selected);
        nameInput = dialogView.findViewById(R.id.location_item_name);
        distanceLabel = dialogView.findViewById(R.id.location_distance_label);
        distanceSeekBar = dialogView.findViewById(R.id.sb_distance);
        // Makes every progress value a valid index into distanceSteps.
        distanceSeekBar.setMax(distanceSteps.length - 1);

        roomCheckBoxes = new CheckBox[]{
                dialogView.findViewById(R.id.cb_room0),
                dialogView.findViewById(R.id.cb_room1),
                dialogView.findViewById(R.id.cb_room2),
                dialogView.findViewById(R.id.cb_room3),
                dialogView.findViewById(R.id.cb_room4),
                dialogView.findViewById(R.id.cb_room5),
                dialogView.findViewById(R.id.cb_room6),
                dialogView.findViewById(R.id.cb_room7),
                dialogView.findViewById(R.id.cb_room8),
                dialogView.findViewById(R.id.cb_room9),
                dialogView.findViewById(R.id.cb_room10),
                dialogView.findViewById(R.id.cb_room11),
                dialogView.findViewById(R.id.cb_room12),
                dialogView.findViewById(R.id.cb_room13),
                dialogView.findViewById(R.id.cb_room14),
                dialogView.findViewById(R.id.cb_room15),
                dialogView.findViewById(R.id.cb_room16),
                dialogView.findViewById(R.id.cb_room17),
                dialogView.findViewById(R.id.cb_room18),
                dialogView.findViewById(R.id.cb_room19),
                dialogView.findViewById(R.id.cb_room20),
                dialogView.findViewById(R.id.cb_room21),
                dialogView.findViewById(R.id.cb_room22),
                dialogView.findViewById(R.id.cb_room23),
                dialogView.findViewById(R.id.cb_room24),
                dialogView.findViewById(R.id.cb_room25),
                dialogView.findViewById(R.id.cb_room26),
                dialogView.findViewById(R.id.cb_room27),
                dialogView.findViewById(R.id.cb_room28),
                dialogView.findViewById(R.id.cb_room29)
        };

        nameInput.setText(name);

        // The listener is attached before the progress is set below, so the label follows the
        // restored value.
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the step in kilometres, not the metre value returned by getDistance.
                distanceLabel.setText(Html.fromHtml(getString(R.string.distance, Float.toString(distanceSteps[progress]))));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        distanceSeekBar.setVisibility(thisPhone ? View.VISIBLE : View.GONE);
        distanceLabel.setVisibility(thisPhone ? View.VISIBLE : View.GONE);
        // Ends on the largest step not above the distance, e.g. 1800 m gives 1.8 km and stops at
        // index 8 (1.5). Distances under 300 m match nothing and leave the default progress.
        for (int i = 0; i < distanceSteps.length; i++) {
            if (distance / distanceUnit >= distanceSteps[i]) {
                distanceSeekBar.setProgress(i);
            }
        }

        // All boxes are hidden first, so rooms beyond roomsNames stay hidden. roomsNames must not
        // have more than 30 entries.
        for (CheckBox cb : roomCheckBoxes) {
            cb.setVisibility(View.GONE);
        }
        for (int i = 0; i < roomsNames.length; i++) {
            final int room = i;
            roomCheckBoxes[i].setOnCheckedChangeListener((button, isChecked) -> onRoomChecked(button, isChecked));
            roomCheckBoxes[i].setText(roomsNames[i]);
            // A box is checked only if it has a name and its bit is set, so bits for unnamed rooms
            // are dropped on OK.
            roomCheckBoxes[i].setChecked(!roomsNames[i].isEmpty() && (rooms & (1 << room)) != 0);
            roomCheckBoxes[i].setVisibility(roomsNames[i].isEmpty() ? View.GONE : View.VISIBLE);
        }
        // Sets the initial count after all boxes are restored.
        updateSelectedCount();

        // Cancel only closes the dialog, and no result is sent.
        builder.setNegativeButton(android.R.string.cancel, (di, i) -> {
        });
        builder.setPositiveButton(android.R.string.ok, (di, i) -> sendResult(uid, thisPhone, di, i));

        return builder.create();
    }
}
