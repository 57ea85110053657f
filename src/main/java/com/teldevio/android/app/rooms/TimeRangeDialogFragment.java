/*
 * Lets the user edit one time range of a day in half-hour slots, from 0 (00:00) to 48 (24:00), and
 * pick one of four levels. Each time is split across an hour picker and a :00/:30 picker, and
 * slotOf and setTime convert between that pair and a slot number. The four change listeners
 * enforce one rule, start strictly before stop, by moving the other end one slot when the rule
 * breaks. On OK, the day, the level, and both the original and edited slots go to the target
 * fragment through onActivityResult. Picker positions and the level survive recreation through the
 * saved instance state.
 */
package com.teldevio.android.app.rooms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.helpers.ProgressRingDrawable2;

import pl.esterownik.android.ecoal.R;

public class TimeRangeDialogFragment extends DialogFragment {

    /**
     * The index of a minute picker is the half-hour within the hour: 0 for :00 and 1 for :30.
     */
    private static final String[] minuteLabels = new String[]{"00", "30"};
    /**
     * There are 25 labels, and index 24 is the end of the day, which only the stop picker can
     * reach.
     */
    private static final String[] hourLabels = new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08", "09",
            "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24"};
    private NumberPicker startHourPicker;
    private NumberPicker startMinutePicker;
    private NumberPicker stopHourPicker;
    private NumberPicker stopMinutePicker;
    private ImageButton[] modeButtons;
    /**
     * These are the same four buttons held in modeButtons, in level order.
     */
    private int[] modeButtonIds = new int[]{R.id.btn_mode_0, R.id.btn_mode_1, R.id.btn_mode_2, R.id.btn_mode_3};

    /**
     * targetFragment must be non-null, because it supplies the level 0 label here and receives the
     * result. startHour and stopHour are handled as half-hour slot numbers by setTime.
     */
    public static TimeRangeDialogFragment newInstance(
            Fragment targetFragment,
            int requestCode,
            String title,
            int day,
            int startHour,
            int stopHour,
            int level,
            String temp_lo,
            String temp_norm,
            String temp_hi
    ) {
        TimeRangeDialogFragment frag = new TimeRangeDialogFragment();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putInt("HourStart", startHour);
        args.putInt("HourStop", stopHour);
        args.putInt("Level", level);
        args.putInt("Day", day);
        args.putString("temp_af", targetFragment.getString(R.string.room_disabled));
        args.putString("temp_lo", temp_lo);
        args.putString("temp_norm", temp_norm);
        args.putString("temp_hi", temp_hi);
        frag.setArguments(args);
        frag.setCancelable(false);
        frag.setTargetFragment(targetFragment, requestCode);
        return frag;
    }

    /**
     * Splits a slot into an hour index and a half-hour index. For example, slot 27 gives hour 13
     * and minute index 1, shown as 13:30.
     */
    private void setTime(NumberPicker hourPicker, NumberPicker minutePicker, int slot) {
        hourPicker.setValue(slot / 2);
        minutePicker.setValue(slot % 2);
    }

    /**
     * This is the inverse of setTime: 13:30 gives 13*2+1 = 27. The cap at 48 turns hour 24 with
     * the :30 index, which would be 49, into 24:00.
     */
    private int slotOf(NumberPicker hourPicker, NumberPicker minutePicker) {
        return Math.min(48, hourPicker.getValue() * 2 + minutePicker.getValue());
    }

    /**
     * Keeps start strictly before stop by pushing stop one slot past start. For example, start
     * moved to 10:30 (21) with stop at 10:00 (20) sets stop to 22, which is 11:00. Start cannot
     * pass 23:30 (47), so the pushed stop is at most 48.
     */
    private void onStartHourChanged(NumberPicker picker, int oldVal, int newVal) {
        int startSlot = slotOf(this.startHourPicker, this.startMinutePicker);
        int stopSlot = slotOf(this.stopHourPicker, this.stopMinutePicker);

        if (startSlot >= stopSlot) {
            setTime(this.stopHourPicker, this.stopMinutePicker, startSlot + 1);
        }
    }

    /**
     * Applies the same rule as the start hour handler when only the start half-hour changes.
     */
    private void onStartMinuteChanged(NumberPicker picker, int oldVal, int newVal) {
        int startSlot = slotOf(this.startHourPicker, this.startMinutePicker);
        int stopSlot = slotOf(this.stopHourPicker, this.stopMinutePicker);

        if (startSlot >= stopSlot) {
            setTime(this.stopHourPicker, this.stopMinutePicker, startSlot + 1);
        }
    }

    /**
     * Mirror rule: a stop at or before start pulls start one slot earlier. For example, stop set
     * to 08:00 (16) with start at 08:30 (17) sets start to 15, which is 07:30.
     */
    private void onStopHourChanged(NumberPicker picker, int oldVal, int newVal) {
        int startSlot = slotOf(this.startHourPicker, this.startMinutePicker);
        int stopSlot = slotOf(this.stopHourPicker, this.stopMinutePicker);

        if (startSlot >= stopSlot) {
            setTime(this.startHourPicker, this.startMinutePicker, stopSlot - 1);
        }

        // There is no 24:30, so at the last hour label the stop half-hour is forced to :00 and
        // locked.
        if (newVal == hourLabels.length - 1) {
            stopMinutePicker.setValue(0);
            stopMinutePicker.setEnabled(false);
        } else {
            stopMinutePicker.setEnabled(true);
        }
    }

    private void onStopMinuteChanged(NumberPicker picker, int oldVal, int newVal) {
        int startSlot = slotOf(this.startHourPicker, this.startMinutePicker);
        int stopSlot = slotOf(this.stopHourPicker, this.stopMinutePicker);

        if (startSlot >= stopSlot) {
            setTime(this.startHourPicker, this.startMinutePicker, stopSlot - 1);
        }

        // This checks the hour picker, not newVal, because newVal here is a minute index.
        if (stopHourPicker.getValue() == hourLabels.length - 1) {
            stopMinutePicker.setValue(0);
            stopMinutePicker.setEnabled(false);
        } else {
            stopMinutePicker.setEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The level is the index of the selected mode button, or 0 if none is selected.
        int level = 0;
        for (int i = 0; i < modeButtons.length; ++i)
            if (modeButtons[i].isSelected())
                level = i;
        outState.putInt("Level", level);
        // Slots are saved instead of raw picker values so that onCreateDialog can restore them
        // with setTime.
        outState.putInt("HourStartNew", this.slotOf(this.startHourPicker, this.startMinutePicker));
        outState.putInt("HourStopNew", this.slotOf(this.stopHourPicker, this.stopMinutePicker));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These are final so the OK handler can return the original slots next to the edited ones.
        final int hourStart = getArguments().getInt("HourStart");
        final int hourStop = getArguments().getInt("HourStop");
        final int level = getArguments().getInt("Level");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("Title"));
        View view = getActivity().getLayoutInflater().inflate(R.layout.weeklytable_day_popup, null, false);
        builder.setView(view);

        startHourPicker = view.findViewById(R.id.numberPicker1);
        stopHourPicker = view.findViewById(R.id.numberPicker2);
        startMinutePicker = view.findViewById(R.id.numberPicker11);
        stopMinutePicker = view.findViewById(R.id.numberPicker22);

        modeButtons = new ImageButton[]{
                (ImageButton) view.findViewById(R.id.btn_mode_0),
                (ImageButton) view.findViewById(R.id.btn_mode_1),
                (ImageButton) view.findViewById(R.id.btn_mode_2),
                (ImageButton) view.findViewById(R.id.btn_mode_3),
        };

        // Each mode button shows a full ring with one to four dots, its level colour and a text.
        // Button 0 shows the room-disabled string taken from the target fragment.
        ProgressRingDrawable2 dw0 = new ProgressRingDrawable2(getActivity());
        dw0.setColor(getResources().getColor(R.color.bero_temp_o_af));
        // Converts 2 dp to pixels, for example 6 px at density 3.
        dw0.setStrokeWidth(2.0f * getResources().getDisplayMetrics().density);
        dw0.setProgress(100);
        dw0.setDotCount(1);
        dw0.setText(getArguments().getString("temp_af"));
        dw0.setShowBackground(true);
        modeButtons[0].setImageDrawable(dw0);

        ProgressRingDrawable2 dw1 = new ProgressRingDrawable2(getActivity());
        dw1.setColor(getResources().getColor(R.color.bero_temp_o_lo));
        dw1.setStrokeWidth(2.0f * getResources().getDisplayMetrics().density);
        dw1.setProgress(100);
        dw1.setDotCount(2);
        dw1.setText(getArguments().getString("temp_lo"));
        dw1.setShowBackground(true);
        modeButtons[1].setImageDrawable(dw1);

        ProgressRingDrawable2 dw2 = new ProgressRingDrawable2(getActivity());
        dw2.setColor(getResources().getColor(R.color.bero_temp_o_norm));
        dw2.setStrokeWidth(2.0f * getResources().getDisplayMetrics().density);
        dw2.setProgress(100);
        dw2.setDotCount(3);
        dw2.setText(getArguments().getString("temp_norm"));
        dw2.setShowBackground(true);
        modeButtons[2].setImageDrawable(dw2);

        ProgressRingDrawable2 dw3 = new ProgressRingDrawable2(getActivity());
        dw3.setColor(getResources().getColor(R.color.bero_temp_o_hi));
        dw3.setStrokeWidth(2.0f * getResources().getDisplayMetrics().density);
        dw3.setProgress(100);
        dw3.setDotCount(4);
        dw3.setText(getArguments().getString("temp_hi"));
        dw3.setShowBackground(true);
        modeButtons[3].setImageDrawable(dw3);

        // Set up the hour and half-hour pickers:
        startMinutePicker.setDisplayedValues(minuteLabels);
        startMinutePicker.setMinValue(0);
        startMinutePicker.setMaxValue(minuteLabels.length - 1);
        startMinutePicker.setWrapSelectorWheel(true);
        startMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        stopMinutePicker.setDisplayedValues(minuteLabels);
        stopMinutePicker.setMinValue(0);
        stopMinutePicker.setMaxValue(minuteLabels.length - 1);
        stopMinutePicker.setWrapSelectorWheel(true);
        stopMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        startHourPicker.setDisplayedValues(hourLabels);
        startHourPicker.setMinValue(0);
        // Start hour ends at index 23, so a start can be at most 23:30, while stop can reach
        // 24:00.
        startHourPicker.setMaxValue(hourLabels.length - 2);
        startHourPicker.setWrapSelectorWheel(false);
        startHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        stopHourPicker.setDisplayedValues(hourLabels);
        stopHourPicker.setMinValue(0);
        stopHourPicker.setMaxValue(hourLabels.length - 1);
        stopHourPicker.setWrapSelectorWheel(false);
        stopHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Setting values in code with setValue does not fire these listeners, so the corrections
        // they make do not set each other off.
        startHourPicker.setOnValueChangedListener(this::onStartHourChanged);
        startMinutePicker.setOnValueChangedListener(this::onStartMinuteChanged);
        stopHourPicker.setOnValueChangedListener(this::onStopHourChanged);
        stopMinutePicker.setOnValueChangedListener(this::onStopMinuteChanged);

        // On first show, the pickers take their positions from the arguments. After recreation,
        // they use the slots and level saved in onSaveInstanceState instead.
        if (savedInstanceState == null) {
            setTime(startHourPicker, startMinutePicker, hourStart);
            // A stop value above 99 hides both stop pickers instead of positioning them.
            if (hourStop > 99) {
                stopHourPicker.setVisibility(View.GONE);
                stopMinutePicker.setVisibility(View.GONE);
            } else
                setTime(stopHourPicker, stopMinutePicker, hourStop);
            // level must be 0 to 3 to index modeButtons.
            modeButtons[level].setSelected(true);
        } else {
            setTime(startHourPicker, startMinutePicker, savedInstanceState.getInt("HourStartNew"));
            setTime(stopHourPicker, stopMinutePicker, savedInstanceState.getInt("HourStopNew"));
            modeButtons[savedInstanceState.getInt("Level")].setSelected(true);
        }

        // Applies the 24:00 lock to the initial values, since setTime does not trigger
        // onStopHourChanged.
        if (stopHourPicker.getValue() == hourLabels.length - 1) {
            stopMinutePicker.setValue(0);
            stopMinutePicker.setEnabled(false);
        } else {
            stopMinutePicker.setEnabled(true);
        }

        // Makes the four buttons a single-choice group: a click clears every button's selected
        // state, then selects the clicked one.
        for (int i = 0; i < modeButtonIds.length; ++i) {
            ImageButton btn = view.findViewById(modeButtonIds[i]);
            btn.setTag(Integer.valueOf(i));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageButton modeButton : modeButtons) {
                        modeButton.setSelected(false);
                    }
                    v.setSelected(true);
                }
            });
        }

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the same level rule as onSaveInstanceState.
                int level = 0;
                for (int i = 0; i < modeButtons.length; ++i)
                    if (modeButtons[i].isSelected())
                        level = i;
                // The extras are written onto the host activity's intent object. That intent then
                // goes to the target fragment with the day, the level, and both the original and
                // edited slots.
                Intent intent = getActivity().getIntent();
                intent.putExtra("Level", level);
                intent.putExtra("Day", getArguments().getInt("Day"));
                intent.putExtra("HourStart", hourStart);
                intent.putExtra("HourStop", hourStop);
                intent.putExtra("HourStartNew", slotOf(startHourPicker, startMinutePicker));
                intent.putExtra("HourStopNew", slotOf(stopHourPicker, stopMinutePicker));
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
        });
        AlertDialog r = builder.create();
        r.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Sizes the dialog window to wrap its content once it is shown.
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        return r;
    }
}
