/*
 * Toolbar variant of the weekly schedule editor, with one tab button per choice defined on the
 * device parameter (at most four). Binding to DeviceService in onResume supplies the device API.
 * On connection, the title is set from the parameter label and the buttons are labelled, tinted
 * and shown. The schedule survives recreation by being encoded into the saved state and reloaded
 * in onCreate, which stops the device copy from overwriting the edits. The OK menu item writes the
 * schedule on a new thread and finishes after a successful write.
 */
package com.teldevio.android.app.helpers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.teldevio.android.app.activities.ToolbarActivity;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.api.WeekSchedule;

import java.util.ArrayList;

import pl.esterownik.android.ecoal.R;

public class WeeklyTableActivity4 extends ToolbarActivity implements View.OnClickListener {

	private String tableId;
	private int deviceId;
	private WeeklyTableView tableView;
	private DeviceApi controller;
	private Button[] tabButtons=new Button[4];
	private WeekSchedule tableData=null;

	/**
	 * Runs on the thread from saveTableAsync. finish is posted to the UI thread only if
	 * setRegisterValue returned. Exceptions, including one from a null controller, are only
	 * printed.
	 */
	private void saveTable() {
		try {
			String data = tableView.getData().encodeSchedule();
			controller.setRegisterValue(deviceId, tableId, data);
			runOnUiThread(this::finish);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void saveTableAsync() {
		new Thread(this::saveTable).start();
	}

	@Override
	public void onClick(View v) {
		// All tabs are cleared, then the clicked tab is selected and its index becomes the painted
		// value; for example, btn_2 selects 2.
		for(Button b:tabButtons){
			b.setSelected(false);
		}
		switch (v.getId()) {
			case R.id.btn_0:
				tableView.setSelectedValue(0);
				v.setSelected(true);
				break;
			case R.id.btn_1:
				tableView.setSelectedValue(1);
				v.setSelected(true);
				break;
			case R.id.btn_2:
				tableView.setSelectedValue(2);
				v.setSelected(true);
				break;
			case R.id.btn_3:
				tableView.setSelectedValue(3);
				v.setSelected(true);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weeklytableactivity4);


		androidx.appcompat.app.ActionBar ab = getSupportActionBar();

		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		tableView = (WeeklyTableView) findViewById(R.id.weeklytabletest);
		// Value 0 matches the first tab, which onServiceConnected marks as selected.
		tableView.setSelectedValue(0);
		tabButtons[0]=(Button)findViewById(R.id.btn_0);
		tabButtons[1]=(Button)findViewById(R.id.btn_1);
		tabButtons[2]=(Button)findViewById(R.id.btn_2);
		tabButtons[3]=(Button)findViewById(R.id.btn_3);

		for(Button b:tabButtons){
			b.setOnClickListener(this);
			// Buttons start hidden; onServiceConnected shows one per available choice.
			b.setVisibility(View.GONE);
		}
		deviceId = getIntent().getExtras().getInt("vid");
		tableId = getIntent().getExtras().getString("tid");

		// A restored schedule sets tableData, so onServiceConnected skips loading from the device.
		if(savedInstanceState!=null){
			tableData = new WeekSchedule();
			tableData.loadSchedule(savedInstanceState.getString("data"));
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_weeklytable, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();


		// Up navigation finishes without saving. OK saves first and finishes after the write
		// completes.
		if(id==android.R.id.home){
			finish();
		}
		if (id == R.id.action_wt_ok) {
			saveTableAsync();
		}

		return super.onOptionsItemSelected(item);
	}

	private ServiceConnection connection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			 
			DeviceService.LocalBinder binder = (DeviceService.LocalBinder)service;
			controller = binder.getService().getDevice();
			DeviceParam table = controller.getDevice(deviceId).findValue(tableId);

			setActionBarTitle(table.label);

			// Ustawienie opcji

			ArrayList<DeviceParam.ChoiceEntry> choices = table.getChoices();
			// Choice i maps to button i and to the state colour getColors()[i][0].
			for(int i=0;i<choices.size();i++){
				tabButtons[i].setText(choices.get(i).label);
				tabButtons[i].setTextColor(tableView.getColors()[i][0]);
				tabButtons[i].setVisibility(View.VISIBLE);
				tabButtons[i].setSelected(i==0);
				Drawable circle = getResources().getDrawable(R.drawable.wt_circle_white); // TODO : użyć innych kolorów z palety...
				circle.setColorFilter(tableView.getColors()[i][0], PorterDuff.Mode.SRC_IN);
				// setCompoundDrawables needs bounds already set; 40x40 px sizes the tinted circle
				// drawn left of the text.
				circle.setBounds(0,0,40,40);
				tabButtons[i].setCompoundDrawables(circle,null,null,null);
			}


			if(tableData==null){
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
		// Each resume rebinds, and onServiceConnected re-labels the buttons; tableData keeps the
		// edits through it.
		unbindService(connection);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		bindService(new Intent(this, DeviceService.class), connection, BIND_AUTO_CREATE);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the edits under data, the key that onCreate reads back.
		outState.putString("data",tableView.getData().encodeSchedule());
		super.onSaveInstanceState(outState);
	}
}
