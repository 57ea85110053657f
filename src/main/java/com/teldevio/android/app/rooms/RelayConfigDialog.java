/*
 * Dialog with eight relay check boxes that edits a relay bit mask. onCreateDialog shows only the
 * relays set in the allowed or the initial mask and labels them. It restores the check states from
 * savedInstanceState, or else from the initial mask. On OK, saveSelection packs the boxes into an
 * int and also sends the raw boolean array, and onSaveInstanceState saves that same array so the state survives
 * recreation.
 */
package com.teldevio.android.app.rooms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import pl.esterownik.android.ecoal.R;

public class RelayConfigDialog extends DialogFragment {
	/**
	 * Holds cb_relay1 to cb_relay8 in order, so index i matches bit i of every mask; it is null
	 * until onCreateDialog runs.
	 */
	private CheckBox relayCheckBoxes[];

	private boolean[] getCheckedStates() {
		// Fixed at eight to match relayCheckBoxes; hidden boxes are included with whatever checked
		// state they hold.
		boolean out[] = new boolean[8];
		for(int i=0; i<out.length; i++) {
			out[i] = relayCheckBoxes[i].isChecked();
		}

        return out;
	}

	private void saveSelection(DialogInterface dialog, int which)
	{
        // For example, boxes 0 and 2 checked give 1 + 4 = 5.
        int newRelayMask = 0;
        for(int i=0; i<relayCheckBoxes.length; i++) {
            if(relayCheckBoxes[i].isChecked()) {
                newRelayMask |= 1 << i;
            }
        }

		Intent intent = getActivity().getIntent();
        intent.putExtra("relays", newRelayMask);
        intent.putExtra("cb", getCheckedStates());
		// The result goes out only when getTargetFragment() is non-null; otherwise OK just closes the dialog.
		if(getTargetFragment() != null) getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
	}

	/**
	 * Bit i of initialMask and allowedMask stands for relay i + 1.
	 */
	public static RelayConfigDialog newInstance(Fragment parent, int requestCode, int initialMask, int allowedMask, String relaysName[]) {
		RelayConfigDialog fragment = new RelayConfigDialog();

		Bundle args = new Bundle();
		args.putInt("relays", initialMask);
		args.putInt("availablerelays", allowedMask);
		args.putStringArray("relaysname", relaysName);

		fragment.setArguments(args);
		fragment.setCancelable(false);
		fragment.setTargetFragment(parent, requestCode);
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBooleanArray("cb", getCheckedStates());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View body;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		int initialRelayMask = getArguments().getInt("relays");
		int allowedRelays = getArguments().getInt("availablerelays");
		String relaysName[] = getArguments().getStringArray("relaysname");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        body = inflater.inflate(R.layout.dialog_configure_relays, null, false);
        builder.setView(body);
		relayCheckBoxes = new CheckBox[8];

		relayCheckBoxes[0] = body.findViewById(R.id.cb_relay1);
		relayCheckBoxes[1] = body.findViewById(R.id.cb_relay2);
		relayCheckBoxes[2] = body.findViewById(R.id.cb_relay3);
		relayCheckBoxes[3] = body.findViewById(R.id.cb_relay4);
		relayCheckBoxes[4] = body.findViewById(R.id.cb_relay5);
		relayCheckBoxes[5] = body.findViewById(R.id.cb_relay6);
		relayCheckBoxes[6] = body.findViewById(R.id.cb_relay7);
		relayCheckBoxes[7] = body.findViewById(R.id.cb_relay8);

		// Relays that start checked stay visible even if not allowed: allowed 0x03 with initial
		// 0x04 shows relays 1 to 3.
		int visibleRelayMask = allowedRelays | initialRelayMask;
		for(int i=0; i<relayCheckBoxes.length; i++) {
			relayCheckBoxes[i].setVisibility((visibleRelayMask & (1 << i)) != 0 ? View.VISIBLE : View.GONE);
			// A names array shorter than eight leaves the remaining boxes with their layout text.
			if(i < relaysName.length) {
				relayCheckBoxes[i].setText(relaysName[i]);
			}
		}

		// A saved bundle takes precedence over the initial mask.
		if(savedInstanceState == null) {
			for (int i = 0; i < relayCheckBoxes.length; i++) {
				relayCheckBoxes[i].setChecked((initialRelayMask & (1 << i)) != 0);
			}
		}
		else {
			boolean data[] = savedInstanceState.getBooleanArray("cb");
			for(int i=0; i<data.length; i++) {
				relayCheckBoxes[i].setChecked(data[i]);
			}
		}

		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
		});
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> saveSelection(dialog, which));

		return builder.create();
	}
}
