/*
 * Shows a device's battery and signal levels as bar graphs with percentage labels. When
 * configuration is requested, it also offers a seek bar for picking one value from a fixed level
 * table. newInstance copies everything the dialog needs into the fragment arguments, and
 * onCreateDialog builds the view only from those arguments or from saved state.
 * onSaveInstanceState stores the current selection under the same key as the argument, so a
 * recreated dialog resumes with the user's choice. On OK, the selected table value and the device
 * id go straight to the target fragment's onActivityResult.
 */
package com.teldevio.android.app.rooms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.api.Device;
import com.teldevio.android.app.helpers.VenBarGraphMaterialDesign;

import java.text.DecimalFormat;

import pl.esterownik.android.ecoal.R;

public class DeviceConfigDialog extends DialogFragment
{
    private static final DecimalFormat df = new DecimalFormat("0.0");
    private static final DecimalFormat integerFormat = new DecimalFormat("0");

    private SeekBar powerSeekBar;
    private TextView downforceText;
    /**
     * Seek bar positions index this table in descending order, so position 0 means 20 and position
     * 5 means 0. Its length also sets the seek bar maximum and the "max" label.
     */
    private int[] levels = new int[]{20, 15, 10, 5, 1, 0};

    /**
     * Turns the seek bar position into a table value, for example progress 2 gives 10. It only
     * works after powerSeekBar has been assigned, which happens only when the config section is
     * shown.
     */
    private int getSelectedLevel()
    {
        return levels[powerSeekBar.getProgress()];
    }

    /**
     * Clears earlier colors first, because the same method styles both graphs. It then sets colors
     * at bar indexes 0, 2 and 6.
     */
    private void setupBars(VenBarGraphMaterialDesign bc)
    {
        bc.clearBarColors();
        bc.setBarColor(0, 0xFFE21E26);
        int cumulativeBarIndex = 2;
        bc.setBarColor(cumulativeBarIndex, 0xFFF9AF4C);
        bc.setBarColor(cumulativeBarIndex + 4, 0xFF40B44F);//Green
    }

    /**
     * The dialog is made non-cancelable, so it closes only through its buttons. The result is
     * routed through the target fragment and request code set here.
     */
    public static DeviceConfigDialog newInstance(Fragment fragment, int requestCode, String title, Device device, boolean showConfig)
    {
        DeviceConfigDialog dialog = new DeviceConfigDialog();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putInt("VID", device.deviceId);
        args.putBoolean("ARG_SHOW_CONFIG", showConfig);
        // If the device has no "vpos_min" value, the argument is never written and onCreateDialog
        // reads 0. Zero matches the last table entry, so the seek bar starts at position 5.
        if(device.hasValue("vpos_min")) args.putInt("vpos_min", device.findValue("vpos_min").getRawInt(0));
        // getRawInt(0) makes a missing reading show as 0 on the graph and in the text.
        args.putInt("ARG_DEVICE_BATTERY", device.findValue("bat").getRawInt(0));
        args.putInt("ARG_DEVICE_SIGNAL", device.findValue("sig").getRawInt(0));
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setTargetFragment(fragment, requestCode);
        return dialog;
    }

    private void updateLevelText()
    {
        // Shows a 1-based position, not the table value: progress 0 shows "1" even though the
        // selected level is 20. This matches the "1" and levels.length labels at the seek bar
        // ends.
        downforceText.setText(integerFormat.format(powerSeekBar.getProgress() + 1));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // powerSeekBar is null when the config section was hidden, so nothing is saved in that
        // case.
        if(powerSeekBar != null) outState.putInt("vpos_min", getSelectedLevel());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getArguments().getString("Title"));

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_radio_device_config, null, false);

        VenBarGraphMaterialDesign batteryGraph = v.findViewById(R.id.bg_battery_level);
        VenBarGraphMaterialDesign signalGraph = v.findViewById(R.id.bg_signal_level);

        setupBars(batteryGraph);
        setupBars(signalGraph);

        batteryGraph.setValue(getArguments().getInt("ARG_DEVICE_BATTERY"));
        signalGraph.setValue(getArguments().getInt("ARG_DEVICE_SIGNAL"));

        TextView t = v.findViewById(R.id.txt_battery_level);
        t.setText("" + getArguments().getInt("ARG_DEVICE_BATTERY") + "%");
        t = v.findViewById(R.id.txt_signal_level);
        t.setText("" + getArguments().getInt("ARG_DEVICE_SIGNAL") + "%");

        t = v.findViewById(R.id.txt_hc_min);
        t.setText("1");
        t = v.findViewById(R.id.txt_hc_max);
        t.setText("" + levels.length);

        downforceText = v.findViewById(R.id.txt_downforce_level);

        // The configuration section appears only when the caller asked for it and the device id is
        // above 20.
        boolean showVposMin = getArguments().getBoolean("ARG_SHOW_CONFIG") && (getArguments().getInt("VID") > 20);
        v.findViewById(R.id.ll_head_options).setVisibility((showVposMin ? View.VISIBLE : View.GONE));
        if(showVposMin)
        {
            powerSeekBar = v.findViewById(R.id.sb_head_power);
            powerSeekBar.setMax(levels.length - 1);
            powerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    updateLevelText();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            int vposMin = getArguments().getInt("vpos_min");

            // A saved selection from before recreation overrides the value passed in the
            // arguments.
            if (savedInstanceState != null) vposMin = savedInstanceState.getInt("vpos_min");

            // Picks the first, and therefore highest, level that does not exceed vposMin. For
            // vposMin 12, the entries 20 and 15 are too large and 10 matches, so progress becomes
            // 2. A negative value matches nothing and leaves the default position.
            for(int i = 0 ; i < levels.length ; i++)
            {
                if(vposMin >= levels[i])
                {
                    powerSeekBar.setProgress(i);
                    break;
                }
            }
            // Called directly because the change listener does not run when the position stays
            // where it already is, for example at 0.
            updateLevelText();
            // Cancel does nothing beyond the dialog's own dismissal, so no result reaches the
            // target fragment.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent i = new Intent();
                    i.putExtra("VID", getArguments().getInt("VID"));
                    i.putExtra("vpos_min", getSelectedLevel());
                    // Delivers the result by calling the target fragment directly, not through the
                    // activity.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                }
            });
        }
        else
        {
            // Without the config section, the dialog is read-only and OK only closes it.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });
        }

        builder.setView(v);

        return builder.create();
    }
}
