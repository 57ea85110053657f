/*
 * Lets the user edit a room's three temperature setpoints, read from the room device's t_lo,
 * t_norm and t_hi parameters, in 0.1 degree steps within per-setpoint limits. newInstance packs
 * start values and limits into the fragment arguments, and onCreateDialog reads them back, builds
 * one ring per setpoint and wires six plus/minus buttons. Every step, whether from a tap or from
 * the repeat timer of a held button, goes through adjustTemp, which clamps, keeps the three values
 * ordered and redraws. OK hands the values to the target fragment through onActivityResult.
 */
package com.teldevio.android.app.rooms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.api.Device;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.api.Room;
import com.teldevio.android.app.helpers.ProgressRingDrawable2;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import pl.esterownik.android.ecoal.R;

/**
 * Okno dialogu ustawiania temperatur strefy.
 */
public class RoomTempConfigDialog extends DialogFragment {
	
	/**
	 * Rounds to one decimal, so float error from repeated 0.1 steps does not show: 20.000002 still
	 * reads 20.0.
	 */
	private DecimalFormat formatter = new DecimalFormat ("0.0");
	 
	// uchwyty do obiektów kontrolek formularza
	private float temps[] = new float[3];
	/**
	 * Limits indexed like temps, taken from the arguments in onCreateDialog before the first
	 * adjustTemp call, which reads them.
	 */
	private float minTemps[];
	private float maxTemps[];
	
	/**
	 * Index 0, 1 and 2 of rings, views and temps always name the same setpoint: low, normal, high.
	 */
	private ProgressRingDrawable2 tempRings[] = new ProgressRingDrawable2[3];
	private ImageView tempViews[] = new ImageView[3];
	
	/**
	 * Non-null only while a step button is held.
	 */
	private Timer repeatTimer = null;
	
	/**
	 * The click listener gives the single step of a tap, and the touch listener drives auto-repeat
	 * while the button is held.
	 */
	private void bindStepButton(ImageButton button, final float delta, final int ring) {
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RoomTempConfigDialog.this.onStepClick(delta, ring, v);				
			}
		});
		
		button.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return RoomTempConfigDialog.this.onStepTouch(delta, ring, v, event);
			}
		});
	}
	
	/**
	 * Steps one setpoint, clamps it to its own limits, then moves the neighbours so that temps[0]
	 * <= temps[1] <= temps[2] holds. With delta 0 only the clamp runs. All three rings are redrawn
	 * because a step can change more than one value.
	 */
	private void adjustTemp(float delta, int ring) {
		temps[ring] += delta;
				
		if (temps[ring] < minTemps[ring]) {
			temps[ring] = minTemps[ring];
		}
		
		if (temps[ring] > maxTemps[ring]) {
			temps[ring] = maxTemps[ring];
		}
		
		// korekta wzajemna temperatur
		if (delta < 0) {
			if (temps[2] < temps[1]) { 
				temps[1] = temps[2];
			}
			
			if (temps[1] < temps[0]) {
				temps[0] = temps[1];
			}
			
		} else if (delta > 0) {
			if (temps[0] > temps[1]) { 
				temps[1] = temps[0];
			}
			
			if (temps[1] > temps[2]) {
				temps[2] = temps[1];
			}			
		}
		
		for (int i = 0; i < 3; i++) {
			tempRings[i].setText(formatter.format(temps[i]) + "\u00B0");
			
			// wymuszenie prezentacji
			tempRings[i].invalidateSelf();
			tempViews[i].refreshDrawableState();
		}
	}
	
	private void onStepClick(float delta, int ring, View v) {		
		adjustTemp(delta, ring);
	}
	
	/**
	 * Returns false so the click listener still fires on release: a tap gives one step, a hold
	 * gives the repeats plus one step on release. The timer waits 500 ms, then repeats every 100
	 * ms, so a 1 s hold gives about six timer steps.
	 */
	private boolean onStepTouch(final float delta, final int ring, View v, MotionEvent event)  {
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			// zatrzymanie poprzedniego kliknięcia
			if (repeatTimer != null) {
				repeatTimer.cancel();
			}
			
			// Timer tasks run on a background thread, hence the hop to the UI thread before temps
			// and views are touched.
			repeatTimer = new Timer(true);
			
			repeatTimer.schedule(new TimerTask() {
				
				private void adjust(float delta, int ring) {
					adjustTemp(delta, ring);
				}
				
				@Override
				public void run() {
	                getActivity().runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        adjust(delta, ring);
	                    }
	                });				
				}
			}, 500, 100);
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (repeatTimer != null) {
				repeatTimer.cancel();
			}
			
			repeatTimer = null;
		}
		
		return false;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Stops a repeat still running when the view goes away mid-press.
		if (repeatTimer != null) {
			repeatTimer.cancel();
		}
	}
	
	/**
	 * Reuses the host activity's intent to carry the result and calls the target fragment's
	 * onActivityResult directly, with RESULT_OK and the request code given to newInstance; the
	 * room id from the arguments tells the receiver which room the values belong to.
	 */
	private void onConfirm(DialogInterface dialog, int which) {
		try {
			dialog.dismiss();
			
			Intent intent = getActivity().getIntent();
			
			intent.putExtra("room.id", getArguments().getInt("room.id"));
			intent.putExtra("room.t1", temps[0]);
			intent.putExtra("room.t2", temps[1]);
			intent.putExtra("room.t3", temps[2]);
			
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		}
		catch(NumberFormatException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Setpoints are read in low, normal, high order, which fixes the ring indices used everywhere
	 * else. onCreateDialog rebuilds from this bundle only, so a recreated dialog shows the start
	 * values again.
	 */
	public static RoomTempConfigDialog newInstance(int targetRequestCode, Room room, Fragment fragment) {
		// pobranie obiektu urządzenia
		Device device = room.getRoomData();
		DeviceParam params[] = new DeviceParam[]{device.findValue("t_lo"),
				                       			 device.findValue("t_norm"),
				                       			 device.findValue("t_hi")};
		

		RoomTempConfigDialog frag = new RoomTempConfigDialog();
		
		Bundle args = new Bundle();
		
		
		
		args.putString("Title", room.getName());
		args.putInt("room.id", room.getRoomId());
		args.putFloat("room.t1", params[0].getRawFloat(0));
		args.putFloat("room.t2", params[1].getRawFloat(0));
		args.putFloat("room.t3", params[2].getRawFloat(0));
		args.putFloatArray("ARG_ROOM_MIN", new float[]{                       				
			                                           params[0].getValueMinFloat(10f),
			                                           params[1].getValueMinFloat(10f),
			                                           params[2].getValueMinFloat(10f)
		                                               });
		args.putFloatArray("ARG_ROOM_MAX", new float[]{
		                                               params[0].getValueMaxFloat(35f),
		                                               params[1].getValueMaxFloat(35f),
		                                               params[2].getValueMaxFloat(35f)});
						
		frag.setTargetFragment(fragment, targetRequestCode);		
		frag.setArguments(args);
		frag.setCancelable(true);
		
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog( Bundle bundle) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString("Title"));		
		minTemps = getArguments().getFloatArray("ARG_ROOM_MIN");
		maxTemps = getArguments().getFloatArray("ARG_ROOM_MAX");

		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		View view = layoutInflater.inflate(R.layout.room_temp_config, null, false);
		
		tempRings[0] = new ProgressRingDrawable2(getActivity());
		tempRings[0].setColor(getResources().getColor(R.color.bero_temp_o_lo));
		tempRings[0].setStrokeWidth(getResources().getDimension(R.dimen.ring_width_widget));
		tempRings[0].setProgress(100);
		tempRings[0].setDotCount(2);
		
		tempRings[1] = new ProgressRingDrawable2(getActivity());
		tempRings[1].setColor(getResources().getColor(R.color.bero_temp_o_norm));
		tempRings[1].setStrokeWidth(getResources().getDimension(R.dimen.ring_width_widget));
		tempRings[1].setProgress(100);
		tempRings[1].setDotCount(3);
		
		tempRings[2] = new ProgressRingDrawable2(getActivity());
		tempRings[2].setColor(getResources().getColor(R.color.bero_temp_o_hi));
		tempRings[2].setStrokeWidth(getResources().getDimension(R.dimen.ring_width_widget));
		tempRings[2].setProgress(100);
		tempRings[2].setDotCount(4);
		
		tempViews[0] = view.findViewById(R.id.iv_t1_temp);
		tempViews[0].setImageDrawable(tempRings[0]);

		tempViews[1] = view.findViewById(R.id.iv_t2_temp);
		tempViews[1].setImageDrawable(tempRings[1]);

		tempViews[2] = view.findViewById(R.id.iv_t3_temp);
		tempViews[2].setImageDrawable(tempRings[2]);

		
		// ustawienie temperatur
		temps[0] = getArguments().getFloat("room.t1");
		temps[1] = getArguments().getFloat("room.t2");
		temps[2] = getArguments().getFloat("room.t3");
		
		// Clamps each start value into its limits and draws the first text; ordering is skipped
		// for a zero delta, so out-of-order start values are shown as they are.
		adjustTemp(0, 0);
		adjustTemp(0, 1);
		adjustTemp(0, 2);
				
		// obsługa zdarzeń
		bindStepButton((ImageButton) view.findViewById(R.id.btn_t1_temp_plus), 0.1f, 0);
		bindStepButton((ImageButton) view.findViewById(R.id.btn_t1_temp_minus), -0.1f, 0);
		
		bindStepButton((ImageButton) view.findViewById(R.id.btn_t2_temp_plus), 0.1f, 1);
		bindStepButton((ImageButton) view.findViewById(R.id.btn_t2_temp_minus), -0.1f, 1);

		bindStepButton((ImageButton) view.findViewById(R.id.btn_t3_temp_plus), 0.1f, 2);
		bindStepButton((ImageButton) view.findViewById(R.id.btn_t3_temp_minus), -0.1f, 2);
		
		// budowanie okna dialogowego
		builder.setView(view);
		
		builder.setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int which) -> {  });
		builder.setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> { onConfirm(dialog, which); });
		
		return builder.create();
	}
}
