/*
 * Shows a register's choices as a single-choice list and reports the tapped choice's value at
 * once, with no OK button. The DeviceParam travels as a Parcelable argument and is read back in
 * onCreateDialog. That method fills the adapter and preselects the entry whose value equals the
 * URL-decoded raw value. onItemChosen dismisses the dialog and forwards the value to the parent
 * fragment, or failing that the activity, if either is a ResponseListener.
 */
package com.teldevio.android.app.dialogs2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;

import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.helpers.ResponseListener;

import java.net.URLDecoder;

public class ChoiceDialog extends DialogFragment {
    private DeviceParam register;
    private int deviceId = 0;

    /**
     * Pairs the value to report with the label to show; toString returns the label because
     * ArrayAdapter displays each item's toString.
     */
    class ChoiceItem {
        public String value;
        public String label;
        public ChoiceItem(String value, String label)
        {
            this.value = value;
            this.label = label;
        }
        @Override
        public String toString()
        {
            return label;
        }
    }

    /**
     * index is a row position in the adapter, which holds the choices in register order.
     */
    private void onItemChosen(ArrayAdapter adapter, DialogInterface dialog, int index) {
        dialog.dismiss();

        ChoiceItem item = (ChoiceItem)adapter.getItem(index);
        if(getParentFragment() instanceof ResponseListener) {
            ((ResponseListener)getParentFragment()).onResult(deviceId, register.tid, item.value);
        } else if(getActivity() instanceof ResponseListener) {
            ((ResponseListener)getActivity()).onResult(deviceId, register.tid, item.value);
        }
    }

    public static ChoiceDialog newInstance(DeviceParam register)
    {
        ChoiceDialog dialog = new ChoiceDialog();

        Bundle args = new Bundle();
        args.putParcelable("register", register);
        args.putInt("vid", register.node.deviceId);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        register = args.getParcelable("register");
        deviceId = args.getInt("vid");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(register.label);


        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_single_choice);

        // Stays -1 when nothing matches, which leaves every row unchecked; if several choices
        // share the value, the last match wins.
        int selectedValue = -1;
        for(int i = 0; i < register.getChoices().size(); ++i)
        {
            adapter.add(new ChoiceItem(register.getChoices().get(i).value, register.getChoices().get(i).label));

            if(register.getChoices().get(i).value.equals(URLDecoder.decode(register.getRawValue()))) {
                selectedValue = i;
            }
        }

        builder.setSingleChoiceItems(adapter, selectedValue, (dialog, index) -> onItemChosen(adapter, dialog, index));

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {

        });

        return builder.create();
    }
}
