/*
 * Edits a bit-flag register as a list of checkboxes, where each choice's integer value is a bit
 * position. fromDeviceParam reads the raw flags to decide which boxes start checked. It hands
 * names, bit positions and states to newInstance, which stores them as parallel arrays in the
 * arguments. onCreateDialog tracks clicks in the states array. On OK it ORs the checked bits into
 * a long and sends it as a decimal string to the parent fragment, or else the activity, if either
 * is a ResponseListener.
 */
package com.teldevio.android.app.dialogs2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.helpers.ResponseListener;

public class MultiChoiceDialog extends DialogFragment {

    public static MultiChoiceDialog fromDeviceParam(DeviceParam register, int maxOptions) {
        // Only the first maxOptions choices are shown; any later ones are left out of both the
        // display and the result.
        int size = Math.min(register.getChoices().size(), maxOptions);
        String[] names = new String[size];
        int[] values = new int[size];
        boolean[] states = new boolean[size];
        DeviceParam.ChoiceEntry choice;

        for(int i = 0; i < size; ++i) {
            choice = register.getChoices().get(i);
            names[i] = choice.label;
            values[i] = choice.getIntValue();
            int flags = register.getRawInt(0);
            // A box starts checked when its bit is set: raw flags 5 (binary 101) check the choices
            // with values 0 and 2.
            states[i] = ( (1 << choice.getIntValue()) & flags) != 0;
        }

        return newInstance(register.label, register.node.deviceId, register.tid, names, values, states);
    }

    /**
     * The three arrays are matched by index, so differing lengths are rejected before anything is
     * stored.
     */
    public static MultiChoiceDialog newInstance(String title, int deviceId, String targetId, String[] names, int[] values, boolean[] state) {
        if(names.length != values.length || values.length != state.length) {
            throw new IllegalArgumentException("name, values, states should be the same array size");
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog();

        Bundle args = new Bundle();

        args.putString("title", title);
        args.putInt("vid", deviceId);
        args.putString("tid", targetId);
        args.putStringArray("names", names);
        args.putIntArray("values", values);
        args.putBooleanArray("states", state);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int deviceId = args.getInt("vid");
        String targetId = args.getString("tid");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(args.getString("title"));

        String[] names = args.getStringArray("names");
        int [] values = args.getIntArray("values");
        boolean [] states = args.getBooleanArray("states");

        builder.setMultiChoiceItems(names, states, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The OK handler reads this same local array, so it sees the current ticks.
                states[which] = isChecked;
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Built only from the checked boxes, so bits of unchecked or unlisted choices come
                // out 0. With values 0 and 3 checked this is 1 | 8 = 9, sent as "9".
                long flags = 0;
                for(int i = 0; i < states.length; ++i) {
                    if(states[i]) {
                        // Bit 31 is kept as an unsigned flag instead of extending the sign
                        flags |= (1 << values[i]) & 0xffffffffL;
                    }
                }
                dialog.dismiss();
                if(getParentFragment() instanceof ResponseListener) {
                    ((ResponseListener) getParentFragment()).onResult(deviceId, targetId, Long.toString(flags));
                } else if(getActivity() instanceof ResponseListener) {
                    ((ResponseListener) getActivity()).onResult(deviceId, targetId, Long.toString(flags));
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return builder.create();
    }
}
