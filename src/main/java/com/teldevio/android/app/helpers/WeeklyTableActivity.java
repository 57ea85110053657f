/*
 * Edits a two-state weekly schedule held in one device register, identified by the vid and tid
 * intent extras. While resumed, it binds to DeviceService. On connection it takes the device API,
 * loads the schedule from the device parameter once and gives it to the table view. The on and off
 * buttons choose whether the view paints 0 or 1. Save encodes the view's data and writes it to the
 * register on a new thread. The activity finishes only if that write returns without an exception.
 */
package com.teldevio.android.app.helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.api.WeekSchedule;

import pl.esterownik.android.ecoal.R;

public class WeeklyTableActivity extends Activity implements View.OnClickListener {

	private String tableId;
	private int deviceId;
	private WeeklyTableView tableView;
	private DeviceApi controller;
	private WeekSchedule tableData = null;

	/**
	 * Encoding and the write run off the UI thread, and finish is posted back to it. Any
	 * exception, including one from a controller not yet set by the connection, is only printed,
	 * and the screen stays open.
	 */
	private void saveTable() {
		RemoteLogger.logTrace("", "Zapis...");

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String data = tableView.getData().encodeSchedule();
					controller.setRegisterValue(deviceId, tableId, data);
					RemoteLogger.logTrace("", "Zapisano: " + data);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							finish();

						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	@Override
	public void onClick(View v) {
		RemoteLogger.logTrace("", "Button: " + v.getId());
		// Both toggles are cleared first, so a value button leaves exactly one selected. Save
		// leaves neither selected.
		findViewById(R.id.btn_on).setSelected(false);
		findViewById(R.id.btn_off).setSelected(false);
		switch (v.getId()) {
		case R.id.btn_off:
			tableView.setSelectedValue(0);
			findViewById(R.id.btn_off).setSelected(true);
			break;
		case R.id.btn_on:
			tableView.setSelectedValue(1);
			findViewById(R.id.btn_on).setSelected(true);
			break;
		case R.id.btn_Save:
			saveTable();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weeklytableactivity);
		tableView = (WeeklyTableView) findViewById(R.id.weeklytabletest);
		findViewById(R.id.btn_off).setOnClickListener(this);
		findViewById(R.id.btn_on).setOnClickListener(this);
		findViewById(R.id.btn_Save).setOnClickListener(this);
		// Marks on as selected at start. The view's selected value changes only when a button is
		// clicked.
		findViewById(R.id.btn_on).setSelected(true);
		// The extras must be present: vid as an int and tid as a string.
		deviceId = getIntent().getExtras().getInt("vid");
		tableId = getIntent().getExtras().getString("tid");

	}

	
	private ServiceConnection connection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			 
			DeviceService.LocalBinder binder = (DeviceService.LocalBinder)service;
			controller = binder.getService().getDevice();

			DeviceParam table = controller.getDevice(deviceId).findValue(tableId);
			// loaded from the device once: a rebind after a pause keeps the edits
			if (tableData == null) {
				tableData = new WeekSchedule();
				tableData.loadFromRecord(table);
			}
			tableView.setData(tableData);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			controller = null;
			
		}
	};
	
	@Override
	protected void onPause() {		
		super.onPause();
		// Unbinding here pairs with binding in onResume, so each resume makes onServiceConnected
		// run again.
		unbindService(connection);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		bindService(new Intent(this, DeviceService.class), connection, BIND_AUTO_CREATE);
	}

}
