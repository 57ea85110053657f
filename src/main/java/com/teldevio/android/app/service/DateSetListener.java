/*
 * Receives the picked date and fixes it to midnight of that day. It logs the date, then writes it
 * on a worker thread. A positive slot gets its own day set; any other value sets the day for slots
 * 1 to 70 through the fragment's api.
 */
package com.teldevio.android.app.service;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.teldevio.android.app.helpers.RemoteLogger;

import java.text.DateFormat;
import java.util.Calendar;

class DateSetListener implements DatePickerDialog.OnDateSetListener
{
	final RfDevicesFragment fragment;
	final int slotId;

	DateSetListener(RfDevicesFragment fragment, int slotId)
	{
		this.fragment = fragment;
		this.slotId = slotId;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day)
	{
		final Calendar instance = Calendar.getInstance();
		// This set call leaves the milliseconds from the current time unchanged.
		instance.set(year, month, day, 0, 0, 0);
		RemoteLogger.logTrace("Fragment_RFDevices", "Set date: " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(instance.getTime()));
		new Thread(new Runnable()
		{
			public void run()
			{
				try {
					if(slotId > 0) {
						fragment.api.setDayTime(slotId, instance);
					} else {
						fragment.api.setSlotDay(1, 70, instance);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
