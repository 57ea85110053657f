/*
 * Shows a room's weekly schedule as seven day strips, Monday first, each split into 48 slots
 * holding a level, and writes edits back to the device. The schedule is loaded from the room's
 * "tbl" parameter in updateView. A tap opens a dialog to set a run of equal slots, a long press
 * opens one to copy a day, and both return through onActivityResult with request codes 1 and 2.
 * Each accepted result changes the in-memory WeekSchedule, refreshes the affected strips and saves
 * the whole encoded schedule on a background thread. Editing requires write access to the table at
 * the API's current access level.
 */
package com.teldevio.android.app.rooms;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.teldevio.android.app.api.AccessRight;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.api.Room;
import com.teldevio.android.app.api.WeekSchedule;
import com.teldevio.android.app.helpers.DayView;

import pl.esterownik.android.ecoal.R;

public class RoomScheduleFragment extends Fragment
{
	private static final int[] dayNames = new int[]{R.string.day_monday, R.string.day_tuesday, R.string.day_wednesday,
			R.string.day_thursday, R.string.day_friday, R.string.day_saturday, R.string.day_sunday};

	private LinearLayout dayList;
	private DayView[] dayViews = new DayView[7];
	/**
	 * Holds the last touch x position per day, written by the touch listener and read by the click
	 * that follows.
	 */
	private float[] touchX = new float[7];
	private WeekSchedule schedule = new WeekSchedule();

	public DeviceApi getApi()
	{
		return ((RoomDetailsActivity)getActivity()).getApi();
	}

	public Room getRoomState()
	{
		return ((RoomDetailsActivity)getActivity()).getRoom();
	}

	private DeviceParam getTable()
	{
		return getRoomState().getRoomData().findValue("tbl");
	}

	private boolean canEdit()
	{
		// Missing data blocks edits silently; only a missing write right shows a toast.
		if (getApi() == null || getRoomState() == null || getTable() == null)
			return false;

		if (getTable().getAccessRight(getApi().getAccessLevel()) != AccessRight.write)
		{
			Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private String tempText(String key)
	{
		return getRoomState().getRoomData().findValue(key).getDisplayValue() + "\u00B0";
	}

	private void onDayClicked(int day)
	{
		if (!canEdit())
			return;

		// the tapped half-hour picks the run of equal slots to edit
		int[] row = schedule.getRow(day);
		// Maps the touch x to a slot by strip width: with a width of 480 px, x 250 gives 250 * 48
		// / 480 = 25. The width counts as at least 1 and the result is clamped to 0..47, so a
		// touch at x equal to the width, giving 48, lands in slot 47.
		int slot = (int) (touchX[day] * 48 / Math.max(1, dayViews[day].getWidth()));
		slot = Math.max(0, Math.min(47, slot));
		int start = slot;
		// Extends both ways while neighbours hold the tapped slot's level; with slots 20 to 29 at
		// one level and a tap on 25, start becomes 20 and stop 30, an exclusive end.
		while (start > 0 && row[start - 1] == row[slot])
			start--;
		int stop = slot + 1;
		while (stop < 48 && row[stop] == row[slot])
			stop++;

		TimeRangeDialogFragment.newInstance(this, 1, getString(dayNames[day]), day, start, stop, row[slot],
				tempText("t_lo"), tempText("t_norm"), tempText("t_hi"))
				.show(getFragmentManager(), "");
	}

	private boolean onDayLongClicked(int day)
	{
		// Returns true even when editing is refused, so the long press is consumed and no click
		// follows it.
		if (!canEdit())
			return true;

		CopyDayDialogFragment.newInstance(this, 2, getString(R.string.txt_copy_day, getString(dayNames[day])), day)
				.show(getFragmentManager(), "");
		return true;
	}

	private void saveSchedule()
	{
		// The dialog must be a ProgressDialog for the setMessage cast below, and the user cannot
		// dismiss it while the write runs.
		final Dialog progress = ((RoomDetailsActivity)getActivity()).createProgressDialog();
		progress.setTitle(getRoomState().getName());
		((ProgressDialog)progress).setMessage(getString(R.string.txt_saving_changes));
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.show();

		// Both values are taken on the UI thread before the worker starts, so later edits don't
		// change what this save sends.
		final int vid = getRoomState().getRoomData().deviceId;
		final String data = schedule.encodeSchedule();
		new Thread(() -> {
			try {
				getApi().setRegisterValue(vid, "tbl", data);
				((RoomDetailsActivity)getActivity()).startDeviceService();
				progress.dismiss();
			} catch (Exception e) {
				progress.dismiss();
				e.printStackTrace();
				((RoomDetailsActivity)getActivity()).showErrorOnUi(e.getLocalizedMessage());
			}
		}).start();
	}

	private void updateView()
	{
		if (getApi() == null || getRoomState() == null || getTable() == null)
			return;

		// A fresh WeekSchedule replaces the old one entirely, and each strip is given its new row.
		schedule = new WeekSchedule();
		schedule.loadFromRecord(getTable());

		for (int i = 0; i < 7; i++)
		{
			dayViews[i].setData(schedule.getRow(i));
			dayViews[i].refresh();
		}
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("pl.esterownik.android.ecoal.INTENT_UPDATE"))
				updateView();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK && requestCode == 1)
		{
			int day = data.getIntExtra("Day", 0);
			int level = data.getIntExtra("Level", 0);
			int start = data.getIntExtra("HourStartNew", 0);
			int stop = data.getIntExtra("HourStopNew", 0);

			// Sets slots from start up to stop minus one, matching the exclusive stop chosen in
			// onDayClicked.
			for (int i = start; i < stop; i++)
				schedule.setValue(day, i, level);

			dayViews[day].refresh();
			saveSchedule();
		}
		else if (resultCode == Activity.RESULT_OK && requestCode == 2)
		{
			int sourceDay = data.getIntExtra("src_day", 0);
			boolean[] days = data.getBooleanArrayExtra("cb");

			for (int i = 0; i < days.length; i++)
			{
				// Array indexes follow dayNames. The source is copied onto every other checked day
				// and skipped itself.
				if (days[i] && i != sourceDay)
				{
					schedule.copyRow(sourceDay, i);
					dayViews[i].refresh();
				}
			}

			saveSchedule();
		}
		else super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Loads the current schedule before listening, so the strips are filled even if no update
		// broadcast comes.
		updateView();
		getActivity().registerReceiver(updateReceiver, new IntentFilter("pl.esterownik.android.ecoal.INTENT_UPDATE"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_room_details_schedule, container, false);
		dayList = v.findViewById(R.id.ll_schedule_days);

		for (int i = 0; i < 7; i++)
		{
			final int day = i;
			View row = inflater.inflate(R.layout.room_schedule_day, dayList, false);
			((TextView) row.findViewById(R.id.txt_schedule_day)).setText(dayNames[i]);
			dayViews[i] = row.findViewById(R.id.dv_schedule_day);
			// Returns false so the event still reaches the click and long-click listeners, which
			// read the stored x.
			dayViews[i].setOnTouchListener((View view, MotionEvent event) -> {
				touchX[day] = event.getX();
				return false;
			});
			dayViews[i].setOnClickListener(view -> onDayClicked(day));
			dayViews[i].setOnLongClickListener(view -> onDayLongClicked(day));
			dayList.addView(row);
		}

		return v;
	}
}
