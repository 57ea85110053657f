/*
 * Lets the user choose one of four temperature rings and at most one of three mode buttons for a
 * room, packed into the integer from the room device's temp_pre parameter. The two low bits hold
 * the ring index (current target temperature, then t_lo, t_norm, t_hi); 4 marks the
 * ignore-weekly-table button, 16 and 32 the two plus buttons. onCreateDialog decodes the value
 * from the arguments or saved state into ring and button state, and buildPresetBits encodes that
 * state again for OK and for state saving.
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
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.api.Device;
import com.teldevio.android.app.api.Room;
import com.teldevio.android.app.helpers.ProgressRingDrawable2;

import pl.esterownik.android.ecoal.R;

/**
 * Okno dialogu wyboru harmonogramów zamiennych.
 */
public class RoomTempPresetDialog extends DialogFragment implements View.OnClickListener {
	
	// uchwyty do obiektów formularza
	private ProgressRingDrawable2[] tempRings = new ProgressRingDrawable2[4];
	/**
	 * Once the dialog is built, the selected state of these buttons is the only record of bits 4,
	 * 16 and 32.
	 */
	private ImageButton ignoreButton;
	private ImageButton plus1Button;
	private ImageButton plus2Button;
	
	// aktualny stan checkboksów
	private int presetBits = 0;
	/**
	 * Index 0 to 2 of the selected mode button, or -1 for none; lets selectButton clear a button
	 * pressed twice.
	 */
	private int selectedButton = -1;
	
	/**
	 * Ring texts are formatted here with a degree sign, so the dialog only displays them; the room
	 * id is echoed back on OK.
	 */
	public static RoomTempPresetDialog newInstance(int targetRequestCode, Room room, Fragment fragment) {
		// pobranie obiektu urządzenia
		Device device = room.getRoomData();
		
		RoomTempPresetDialog frag = new RoomTempPresetDialog();
		Bundle args = new Bundle();
		
		args.putString("Title", room.getName());
		args.putInt("room.id", room.getRoomId());
		args.putInt("room.temp.pre", room.getRoomData().findValue("temp_pre").getRawInt(0));
		
		args.putString("room.t0", room.getTargetTemps()[0] + "\u00B0");
		args.putString("room.t1", device.findValue("t_lo").getDisplayValue() + "\u00B0");
		args.putString("room.t2", device.findValue("t_norm").getDisplayValue() + "\u00B0");
		args.putString("room.t3", device.findValue("t_hi").getDisplayValue() + "\u00B0");
		
		frag.setTargetFragment(fragment, targetRequestCode);		
		frag.setArguments(args);
		frag.setCancelable(true);
		
		return frag;
	}
	
	/**
	 * Metoda tworząca liczbę reprezentującą bitowo aktualny stan 
	 * trybów pracy
	 * @return liczba bitowa
	 */
	private int buildPresetBits()  {
		
		// After selectRing, presetBits holds only the ring index 0 to 3, so adding the flags
		// cannot carry into another field, and other bits of the incoming value are not returned.
		// Example: ring 2 with the first plus button gives 2 + 16 = 18.
		int bits =  presetBits + (ignoreButton.isSelected() ? 4 : 0) +
						         (plus1Button.isSelected()  ? 16: 0) + 
						         (plus2Button.isSelected()  ? 32: 0);
		return bits;		
	}
	
	/**
	 * Works as a radio group that can be emptied: choosing a button clears the other two, choosing
	 * the selected one clears all three.
	 */
	private void selectButton(int id) {
		if (id == selectedButton) {
			id = -1;
		}
		ignoreButton.setSelected(id == 0);
		plus1Button.setSelected(id == 1);
		plus2Button.setSelected(id == 2);
		selectedButton = id;
	}
		
	/**
	 * Fills only the chosen ring and replaces presetBits with its index.
	 */
	private void selectRing(int ring) {
		
		for(int i = 0; i < tempRings.length; i++) {
			tempRings[i].setFilled(i == ring);
			tempRings[i].invalidateSelf();
		}
		presetBits = ring;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		// Lets a recreated dialog rebuild from the current choice instead of the argument value.
		outState.putInt("room.temp.pre", buildPresetBits());
	}
	
	@Override
	public Dialog onCreateDialog( Bundle bundle) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString("Title"));

		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		View view = layoutInflater.inflate(R.layout.room_change_temp_pre, null, false);		

		ImageView temp_hi_plus = view.findViewById(R.id.btn_TempHiPlus);
		ImageView temp_hi = view.findViewById(R.id.btn_TempHi);
		ImageView temp_lo = view.findViewById(R.id.btn_TempLo);
		ImageView temp_af = view.findViewById(R.id.btn_TempAF);
		
		
		presetBits = getArguments().getInt("room.temp.pre");
		
		if (bundle != null) {
			presetBits = bundle.getInt("room.temp.pre");
		}
		
		// obsługa trybów pracy
		ignoreButton = view.findViewById(R.id.btn_IgnoreWeeklyTable);
		plus1Button  = view.findViewById(R.id.btn_Plus1);
		plus2Button  = view.findViewById(R.id.btn_Plus2);
		
		// If several flags are set, each call replaces the last selection: 4 + 16 leaves only the
		// first plus button selected.
		if ((presetBits & 4) != 0) // ignore
			selectButton(0);
		
		if ((presetBits & 16) != 0) // plus1
			selectButton(1);
		
		if ((presetBits & 32) != 0) // plus2
			selectButton(2);
		
		ignoreButton.setOnClickListener(this);
		plus1Button.setOnClickListener(this);
		plus2Button.setOnClickListener(this);
				
		tempRings[0] = new ProgressRingDrawable2(getActivity());
		tempRings[0].setText(getArguments().getString("room.t0"));
		tempRings[0].setColor(getResources().getColor(R.color.bero_temp_o_af));
		tempRings[0].setStrokeWidth(getResources().getDimension(R.dimen.ring_width));
		tempRings[0].setProgress(100);
		tempRings[0].setDotCount(1);
		temp_af.setImageDrawable(tempRings[0]);		
		
		tempRings[1] = new ProgressRingDrawable2(getActivity());
		tempRings[1].setText(getArguments().getString("room.t1"));
		tempRings[1].setColor(getResources().getColor(R.color.bero_temp_o_lo));
		tempRings[1].setStrokeWidth(getResources().getDimension(R.dimen.ring_width));
		tempRings[1].setProgress(100);
		tempRings[1].setDotCount(2);
		temp_lo.setImageDrawable(tempRings[1]);		
		
		tempRings[2] = new ProgressRingDrawable2(getActivity());
		tempRings[2].setText(getArguments().getString("room.t2"));
		tempRings[2].setColor(getResources().getColor(R.color.bero_temp_o_norm));
		tempRings[2].setStrokeWidth(getResources().getDimension(R.dimen.ring_width));
		tempRings[2].setProgress(100);
		tempRings[2].setDotCount(3);
		temp_hi.setImageDrawable(tempRings[2]);		
		
		tempRings[3] = new ProgressRingDrawable2(getActivity());
		tempRings[3].setText(getArguments().getString("room.t3"));
		tempRings[3].setColor(getResources().getColor(R.color.bero_temp_o_hi));
		tempRings[3].setStrokeWidth(getResources().getDimension(R.dimen.ring_width));
		tempRings[3].setProgress(100);
		tempRings[3].setDotCount(4);
		temp_hi_plus.setImageDrawable(tempRings[3]);
				
		// Masking with 3 keeps the ring index and drops the flags from presetBits; they now live
		// only in the buttons.
		selectRing(presetBits & 3);
		
		builder.setView(view);
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
			
		});
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// The host activity's intent carries the result straight to the target fragment's
				// onActivityResult with the request code given to newInstance.
				Intent intent = getActivity().getIntent();
				
				intent.putExtra("room.id", getArguments().getInt("room.id"));
				intent.putExtra("room.temp.pre", buildPresetBits());
				
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
			}
			
		});
		
		final AlertDialog dlg =  builder.create();
		
		// Each ring view maps to its own index; the mode buttons are dispatched through onClick.
		temp_hi_plus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectRing(3);
			}
			
		});
		
		temp_hi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectRing(2);
			}
			
		});

		temp_lo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectRing(1);
			}
			
		});

		temp_af.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectRing(0);
			}
			
		});
		
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface di) {
				// Resizes the window to its content once shown.
				RoomTempPresetDialog.this.getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});
		
		return dlg;
	}

	@Override
	public void onClick(View view) {
		// Only the three mode buttons are dispatched by view id; any other view is ignored.
		switch(view.getId()) {
		case R.id.btn_IgnoreWeeklyTable: selectButton(0); break;
		case R.id.btn_Plus1: selectButton(1); break;
		case R.id.btn_Plus2: selectButton(2); break;		
		}
		
	}

}
