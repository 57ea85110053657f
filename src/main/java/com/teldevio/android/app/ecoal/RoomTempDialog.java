/*
 * Lets the user edit three temperature setpoints, each shown as text inside a ring gauge and
 * changed in steps of 0.1 with plus and minus buttons. newInstance packs the three values, a title
 * and a program id into a Bundle. onCreateDialog reads them back under the same keys, builds the
 * gauges and wires the buttons. The parallel arrays indexed 0 to 2 tie each value to its gauge and
 * its ImageView. OK returns the values as float extras "t1" to "t3" through onActivityResult, and
 * the neutral button opens WeeklyTableActivity4 with the program id.
 */
package com.teldevio.android.app.ecoal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.helpers.WeeklyTableActivity4;
import com.teldevio.android.app.helpers.ProgressRingDrawable2;

import java.text.DecimalFormat;

import pl.esterownik.android.ecoal.R;

public class RoomTempDialog extends DialogFragment {
    /**
     * Keeps one decimal place, so 21.04 is shown as "21.0". The pattern uses the default locale's
     * symbols, so the separator may be a comma.
     */
    private DecimalFormat temperatureFormat = new DecimalFormat("0.0");
    /**
     * Lower and upper bound applied by adjustTemperature to every setpoint, including the initial
     * values read from the Bundle.
     */
    private float minTemperature = 5F;
    private float maxTemperature = 40F;

    /**
     * Parallel arrays: index i refers to the same setpoint in all three. Their size of 3 matches
     * the fixed keys t1, t2 and t3.
     */
    private float[] temperatures = new float[3];
    private ProgressRingDrawable2[] temperatureGauges = new ProgressRingDrawable2[3];
    private ImageView[] temperatureViews = new ImageView[3];

    // changes the temperature by d, clamps it to [min, max] and refreshes its gauge
    private void adjustTemperature(float d, int i) {
        // Clamping runs after the step, so 39.95 + 0.1 = 40.05 is stored as 40.0, and 5.05 - 0.1
        // becomes 5.0.
        temperatures[i] += d;
        if (temperatures[i] < minTemperature) {
            temperatures[i] = minTemperature;
        }
        if (temperatures[i] > maxTemperature) {
            temperatures[i] = maxTemperature;
        }
        // The gauges and views must already exist, so this method may only run after
        // onCreateDialog has filled both arrays; otherwise the array slots are still null.
        temperatureGauges[i].setText(temperatureFormat.format(temperatures[i]) + "°");
        temperatureGauges[i].invalidateSelf();
        temperatureViews[i].refreshDrawableState();
    }

    /**
     * The temperatures array must hold at least three values. requestCode is passed to setTargetFragment
     * together with the target, and tid is stored under "prog" for the neutral button.
     */
    public static RoomTempDialog newInstance(int requestCode, String title, float[] temperatures, String tid, Fragment targetFragment) {
        RoomTempDialog f = new RoomTempDialog();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putFloat("t1", temperatures[0]);
        args.putFloat("t2", temperatures[1]);
        args.putFloat("t3", temperatures[2]);
        args.putString("prog", tid);
        f.setTargetFragment(targetFragment, requestCode);
        f.setArguments(args);
        f.setCancelable(true);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getArguments().getString("Title"));

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the builder, not a container, hosts this view.
        View view = inflater.inflate(R.layout.dialog_ecoal_regpokojowy, null, false);

        // temperature gauges
        temperatureGauges[0] = new ProgressRingDrawable2(getActivity());
        // The three gauges differ only in colour and dot count (2, 3 and 4). Progress is fixed at
        // 100, so every ring is drawn full and only its text shows the value.
        temperatureGauges[0].setColor(getResources().getColor(R.color.bero_temp_o_lo));
        temperatureGauges[0].setStrokeWidth(getResources().getDimension(R.dimen.ring_width));
        temperatureGauges[0].setProgress(100);
        temperatureGauges[0].setDotCount(2);

        temperatureGauges[1] = new ProgressRingDrawable2(getActivity());
        temperatureGauges[1].setColor(getResources().getColor(R.color.bero_temp_o_norm));
        temperatureGauges[1].setStrokeWidth(getResources().getDimension(R.dimen.ring_width));
        temperatureGauges[1].setProgress(100);
        temperatureGauges[1].setDotCount(3);

        temperatureGauges[2] = new ProgressRingDrawable2(getActivity());
        temperatureGauges[2].setColor(getResources().getColor(R.color.bero_temp_o_hi));
        temperatureGauges[2].setStrokeWidth(getResources().getDimension(R.dimen.ring_width));
        temperatureGauges[2].setProgress(100);
        temperatureGauges[2].setDotCount(4);

        // Each gauge becomes the image of its ImageView, so the refreshDrawableState call in
        // adjustTemperature redraws the right ring.
        temperatureViews[0] = (ImageView) view.findViewById(R.id.iv_t1_temp);
        temperatureViews[0].setImageDrawable(temperatureGauges[0]);

        temperatureViews[1] = (ImageView) view.findViewById(R.id.iv_t2_temp);
        temperatureViews[1].setImageDrawable(temperatureGauges[1]);

        temperatureViews[2] = (ImageView) view.findViewById(R.id.iv_t3_temp);
        temperatureViews[2].setImageDrawable(temperatureGauges[2]);

        // Bundle.getFloat returns 0 for a missing key. The clamp below then raises such a value to
        // 5.0.
        temperatures[0] = getArguments().getFloat("t1");
        temperatures[1] = getArguments().getFloat("t2");
        temperatures[2] = getArguments().getFloat("t3");

        // A zero step writes the first label and clamps out-of-range input, for example 3.0
        // becomes 5.0 and 45.0 becomes 40.0.
        adjustTemperature(0F, 0);
        adjustTemperature(0F, 1);
        adjustTemperature(0F, 2);

        // Each plus/minus pair changes only its own index; t1 maps to 0, t2 to 1 and t3 to 2.
        view.findViewById(R.id.btn_t1_temp_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustTemperature(0.1F, 0);
            }
        });

        view.findViewById(R.id.btn_t1_temp_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustTemperature(-0.1F, 0);
            }
        });

        view.findViewById(R.id.btn_t2_temp_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustTemperature(0.1F, 1);
            }
        });

        view.findViewById(R.id.btn_t2_temp_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustTemperature(-0.1F, 1);
            }
        });

        view.findViewById(R.id.btn_t3_temp_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustTemperature(0.1F, 2);
            }
        });

        view.findViewById(R.id.btn_t3_temp_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustTemperature(-0.1F, 2);
            }
        });

        builder.setView(view);

        // Starts the weekly table with vid 0 and the program id saved under "prog", using request
        // code 0. The temperatures are not returned on this path.
        builder.setNeutralButton(R.string.time_table, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getActivity(), WeeklyTableActivity4.class);
                intent.putExtra("vid", 0);
                intent.putExtra("tid", getArguments().getString("prog"));
                startActivityForResult(intent, 0);
            }
        });

        // The empty handler only lets the dialog close, so any changes made with the buttons are
        // discarded.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.dismiss();
                    Intent i = getActivity().getIntent();

                    i.setAction("");
                    // The extras are floats, so a reader must use getFloatExtra. The intent comes
                    // from getActivity().getIntent() with its action cleared, so any extras already on it
                    // are passed along too.
                    i.putExtra("t1", temperatures[0]);
                    i.putExtra("t2", temperatures[1]);
                    i.putExtra("t3", temperatures[2]);

                    // hand the chosen temperatures back to the target fragment
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        return builder.create();
    }
}
