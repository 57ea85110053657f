/*
 * Edits one numeric register with a seek bar, plus and minus buttons, and an optional on/off
 * checkbox. onCreateDialog reads the range, step, factor and disabled value from the arguments.
 * Every change, from the buttons, the seek bar or the checkbox, goes through setCurrentValue,
 * which clamps currentValue and keeps the label and bar in step. When disabledValue is not NaN,
 * values at or above it mean off: the controls hide and OK sends disabledValue. On OK the value is
 * multiplied by the factor, formatted, and sent to the parent fragment or else the activity,
 * whichever is a ResponseListener.
 */
package com.teldevio.android.app.dialogs2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.teldevio.android.app.helpers.ResponseListener;

import java.text.DecimalFormat;

import pl.esterownik.android.ecoal.R;

public class NumberInputDialog extends DialogFragment implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private int deviceId;
    private String targetId;
    private String unit;
    private CheckBox enabledBox;
    private TextView minText;
    private TextView maxText;
    private TextView currentText;
    private SeekBar seekBar;
    private View contentView;
    private ImageButton plusButton;
    private ImageButton minusButton;
    private DecimalFormat valueFormat;

    private float minValue = Float.MIN_VALUE;
    private float maxValue = Float.MAX_VALUE;
    private float currentValue = 0.0f;
    private float step = 1.0f;
    private float scale = 1.0f;
    private float factor = 1.0f;
    private float disabledValue = Float.NaN;

    /**
     * No off state and a factor of 1, so the value is shown and sent unscaled.
     */
    public static NumberInputDialog newInstance(String title, int deviceId, String targetId, String unit, float value, float min, float max, float step) {
        NumberInputDialog dialog = new NumberInputDialog();

        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putFloat("Value", value);
        args.putFloat("Min", min);
        args.putFloat("Max", max);
        args.putFloat("Step", step);
        args.putFloat("DisabledValue", Float.NaN);
        args.putFloat("Factor", 1.0f);
        args.putInt("VID", deviceId);
        args.putString("TID", targetId);
        args.putString("Unit", unit);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * The value is divided by factor for display and multiplied back on submit; min, max and step
     * are taken as already in display units. With step 1, a value of 450 and factor 10 shows 45
     * and sends 450 again if left unchanged.
     */
    public static NumberInputDialog newInstanceWithFactor(String title, int deviceId, String targetId, String unit, float value, float min, float max, float step, float disabledValue, float factor) {
        NumberInputDialog dialog = new NumberInputDialog();

        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putFloat("Value", value / factor);
        args.putFloat("Min", min);
        args.putFloat("Max", max);
        args.putFloat("Step", step);
        args.putFloat("DisabledValue", disabledValue);
        args.putFloat("Factor", factor);
        args.putInt("VID", deviceId);
        args.putString("TID", targetId);
        args.putString("Unit", unit);
        dialog.setArguments(args);

        return dialog;
    }

    private void setCurrentValue(float value) {
        // Values at or above disabledValue show "---" and leave currentValue untouched, so the
        // number is kept while the register is off.
        if(!Float.isNaN(disabledValue) && !(value < disabledValue)) {
            currentText.setText("---");
            seekBar.setEnabled(false);
            plusButton.setVisibility(View.INVISIBLE);
            minusButton.setVisibility(View.INVISIBLE);
        } else {
            // Clamps to [minValue, maxValue]. Bar progress is the offset from minValue in scale
            // units, truncated: 32.5 with min 20 and scale 10 gives 125.
            if (value < minValue) this.currentValue = minValue;
            else if (value > maxValue) this.currentValue = maxValue;
            else this.currentValue = value;
            currentText.setText(valueFormat.format(this.currentValue) + " " + unit);
            seekBar.setProgress((int) ((this.currentValue - minValue) * scale));
            seekBar.setEnabled(true);
            plusButton.setVisibility(View.VISIBLE);
            minusButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the value is saved; everything else is rebuilt from the arguments on recreation.
        bundle.putFloat("Value", currentValue);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        unit = getArguments().getString("Unit");
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.number_input_dialog, null);
        enabledBox = contentView.findViewById(R.id.cb_active);
        minText = contentView.findViewById(R.id.txt_ValueMin);
        maxText = contentView.findViewById(R.id.txt_ValueMax);
        currentText = contentView.findViewById(R.id.txt_CurrentValue);
        seekBar = contentView.findViewById(R.id.seekBar);
        plusButton  = contentView.findViewById(R.id.btn_ValueFloatPlus);
        minusButton = contentView.findViewById(R.id.btn_ValueFloatMinus);

        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);

        deviceId = getArguments().getInt("VID");
        targetId = getArguments().getString("TID");

        minValue = getArguments().getFloat("Min");
        maxValue = getArguments().getFloat("Max");
        step = getArguments().getFloat("Step");
        factor = getArguments().getFloat("Factor");

        if(savedInstanceState != null) {
            currentValue = savedInstanceState.getFloat("Value");
        } else {
            currentValue = getArguments().getFloat("Value");
        }

        // A fractional step gets one decimal place, so a step of 0.25 is shown and sent with a
        // single decimal.
        valueFormat = new DecimalFormat(step >= 1.0f ? "0" : "0.0");
        // Seek bar works in whole units, or in tenths for fractional steps
        scale = step >= 1.0f ? 1 : 10;

        disabledValue = getArguments().getFloat("DisabledValue");
        if(!Float.isNaN(disabledValue)) {
            enabledBox.setVisibility(!Float.isNaN(disabledValue) ? View.VISIBLE : View.GONE);
            // The box starts checked (on) only when the value is below disabledValue.
            enabledBox.setChecked(currentValue < disabledValue);

            enabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Turning on asks for 0, which setCurrentValue clamps into the range, so with
                    // min 20 it becomes 20. Turning off passes disabledValue to reach the "---"
                    // state.
                    if(isChecked) {
                        setCurrentValue(0.0f);
                    } else {
                        setCurrentValue(disabledValue);
                    }
                }
            });
        }

        minText.setText(valueFormat.format(minValue) + " " + unit);
        maxText.setText(valueFormat.format(maxValue) + " " + unit);
        currentText.setText(valueFormat.format(currentValue) + " " + unit);

        // With min 20, max 80 and step 0.5, scale 10 gives a bar range of 0 to 600.
        seekBar.setMax((int)((maxValue - minValue) * scale));
        seekBar.setOnSeekBarChangeListener(this);
        // Runs after setMax, so the initial progress is not clipped by the bar's earlier maximum,
        // and applies the off state if there is one.
        setCurrentValue(currentValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("Title"));
        builder.setView(contentView);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        return builder.create();
    }

    /**
     * The checkbox, not the value, decides on or off here; with no disabledValue the current value
     * is returned.
     */
    public float getValue() {
        if (Float.isNaN(disabledValue) || enabledBox.isChecked()) {
            return currentValue;
        } else {
            return disabledValue;
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_ValueFloatMinus) {
            // Moves by one step and is clamped, so pressing plus at the maximum changes nothing.
            setCurrentValue(currentValue - step);
        } else if(view.getId() == R.id.btn_ValueFloatPlus) {
            setCurrentValue(currentValue + step);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The setProgress calls in setCurrentValue also reach this listener, and the check stops
        // them from feeding back. Progress 125 with scale 10 and min 20 gives 12.5 + 20 = 32.5.
        if(fromUser) {
            setCurrentValue( (progress / scale) + minValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Serves both dialog buttons; Cancel does nothing.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            String value;
            if (Float.isNaN(getValue())) {
                value = "nan";
            } else {
                // The decimal separator is forced to "." because DecimalFormat follows the default
                // locale, which may use ",".
                value = valueFormat.format(getValue() * factor).replace(",", ".");
            }
            if(getParentFragment() instanceof ResponseListener) {
                ((ResponseListener)getParentFragment()).onResult(deviceId, targetId, value);
            } else if(getActivity() instanceof ResponseListener) {
                ((ResponseListener)getActivity()).onResult(deviceId, targetId,  value);
            }
        }
    }
}
