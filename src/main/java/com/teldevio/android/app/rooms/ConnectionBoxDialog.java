/*
 * Shows a dialog of up to four heating bars, each a row of toggle buttons, and turns the toggled
 * buttons into bit masks. onCreateDialog inflates the layout and takes the starting masks from
 * savedInstanceState, or else from the bundle returned by getArguments(). It then binds each bar through
 * bindHeatingBar, and onClick flips a button's selected flag. getSelectedMask packs the current
 * state for both onSaveInstanceState and the OK handler, which sends it back under "ARG_HEATINGBAR" through getTargetFragment()'s
 * onActivityResult.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import pl.esterownik.android.ecoal.R;

public class ConnectionBoxDialog extends DialogFragment implements View.OnClickListener {

	// a 0 entry marks an input without a button
	private int buttonIds[] = {R.id.btn_heatingbar_in1,
			R.id.btn_heatingbar_in2,
			R.id.btn_heatingbar_in3,
			R.id.btn_heatingbar_in4,
			R.id.btn_heatingbar_in5,
			R.id.btn_heatingbar_in6,
			R.id.btn_heatingbar_in7,
			R.id.btn_heatingbar_in8,
			R.id.btn_heatingbar_in9,
			R.id.btn_heatingbar_in10,
			R.id.btn_heatingbar_in11,
			R.id.btn_heatingbar_in12,
			0,0,0,
			R.id.btn_heatingbar_in16};

	/**
	 * Filled in onCreateDialog in the order heatingbar1 to heatingbar4; getSelectedMask relies on
	 * that order and cannot run before it is filled.
	 */
	private View[] heatingBarViews;

	// two heating bars share one long: 16 bits each
	private long[] getSelectedMask() {
		// Index hb/2 picks the long and hb%2 picks its half, so bar 3 with button index 4 sets bit
		// 4 + 16 = 20 of out[1].
		long[] out = new long[] { 0, 0};
		for(int hb=0;hb<heatingBarViews.length;hb++) {
			for(int i=0; i<buttonIds.length; i++) {
				// Zero ids are skipped, so their bit positions always stay 0.
				if(buttonIds[i] <= 0) continue;
				if (heatingBarViews[hb].findViewById(buttonIds[i]).isSelected()) {
					// The 1L keeps shifts of 16 to 31 inside the long.
					out[hb/2] |= 1L << (i+(hb%2)*16);
				}
			}
		}
		return out;
	}

	private void saveSelection(DialogInterface dialog, int which)
	{
		// Cancel registers an empty handler, so a result is sent only from this OK path.
		Intent intent = getActivity().getIntent();
		intent.putExtra("ARG_HEATINGBAR", getSelectedMask());
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
	}

	/**
	 * The keys written here must match those read in bindHeatingBar and onCreateDialog; types and
	 * names need an entry for each of the four bars, and the mask array needs two longs.
	 */
	public static ConnectionBoxDialog newInstance(Fragment parent, int requestCode, long[] selectedHeatingBars, String[] types, String[] heatingBarNames) {
		ConnectionBoxDialog fragment = new ConnectionBoxDialog();

		Bundle args = new Bundle();
		args.putLongArray("ARG_HEATINGBAR", selectedHeatingBars);
		args.putStringArray("ARG_HEATING_BAR_TYPE", types);
		args.putStringArray("ARG_HEATINGBAR_NAMES", heatingBarNames);

		fragment.setArguments(args);
		fragment.setCancelable(false);
		fragment.setTargetFragment(parent, requestCode);
		return fragment;
	}

	private void bindHeatingBar(View heatingBarView, int number, long mask)
	{
		String names[] = getArguments().getStringArray("ARG_HEATINGBAR_NAMES");
		String type[] = getArguments().getStringArray("ARG_HEATING_BAR_TYPE");
		// An empty type hides the whole bar and returns early, so its buttons get no click
		// listener.
		if(!type[number].isEmpty()) {
			heatingBarView.setVisibility(View.VISIBLE);
		}
		else {
			heatingBarView.setVisibility(View.GONE);
			return;
		}

		((TextView) heatingBarView.findViewById(R.id.txt_heatingbar_name)).setText(names[number]);

		for(int i=0; i<buttonIds.length; i++) {
			boolean selected = (mask & (1 << i+16*number)) != 0;
			Button btn = heatingBarView.findViewById(buttonIds[i]);
			if(btn != null) {
				btn.setSelected(selected);
				btn.setOnClickListener(this);

				// For HB1, buttons from index 9 on are INVISIBLE and keep their space; they still
				// get a selected state, and getSelectedMask still reads it.
				if(type[number].equals("HB1") && i > 8) {
					btn.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the key that onCreateDialog prefers from savedInstanceState, so toggles
		// survive recreation.
		outState.putLongArray("ARG_HEATINGBAR", getSelectedMask());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View body;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        body = inflater.inflate(R.layout.dialog_configure_heatingbar, null, false);

		long[] initialState = getArguments().getLongArray("ARG_HEATINGBAR");
		if(savedInstanceState != null) initialState = savedInstanceState.getLongArray("ARG_HEATINGBAR");

		heatingBarViews = new View[] {
				body.findViewById(R.id.heatingbar1),
				body.findViewById(R.id.heatingbar2),
				body.findViewById(R.id.heatingbar3),
				body.findViewById(R.id.heatingbar4)
		};

		for(int i=0; i<heatingBarViews.length; i++) {
			// Bars 0 and 1 read initialState[0], and bars 2 and 3 read initialState[1].
			bindHeatingBar(heatingBarViews[i], i, initialState[i/2]);
		}

		builder.setView(body);

		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {

		});
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> saveSelection(dialog, which));

		return builder.create();
	}

	@Override
	public void onClick(View v) {
		// Only buttons bound in bindHeatingBar get this listener, so the cast holds.
		Button b = (Button) v;
		b.setSelected(!b.isSelected());
	}
}
