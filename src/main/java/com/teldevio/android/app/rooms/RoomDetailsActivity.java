package com.teldevio.android.app.rooms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.AlarmItem;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.api.Room;
import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.CacheDatabaseHelper;
import com.teldevio.android.app.helpers.CheckableListAdapter;
import com.teldevio.android.app.helpers.CustomTabLayout;
import com.teldevio.android.app.helpers.RemoteLogger;
import com.teldevio.android.app.helpers.ResponseListener;

import pl.esterownik.android.ecoal.R;

public class RoomDetailsActivity extends AppCompatActivity implements ResponseListener {
	
	protected DeviceService deviceService;
	protected FragmentPagerAdapter pagerAdapter;
	protected ViewPager viewPager;
	protected ActionBar actionBar;
	protected Toolbar toolbar;

	protected int roomId;
	protected int deviceId = -1;

	protected Dialog currentDialog;
    protected CustomTabLayout tabLayout;
    private MenuItem alarmsMenuItem = null;

    public class RoomPagerAdapter extends FragmentPagerAdapter {
    	
    	public RoomPagerAdapter(FragmentManager fm) {
    		super(fm);
    	}
    	
    	@Override
    	public Fragment getItem(int position) {
    		switch(position) {
    		case 0: return new RoomInfoFragment();
    		case 1: return new RoomScheduleFragment();
    		case 2: return new RoomConfigFragment();
    		default: return null;
    		}
    	}
    	
    	@Override
		public int getCount() {
    		return 3;
    	}    	
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_room_details);
		
		roomId = getIntent().getExtras().getInt("RoomId", -1);
		deviceId = getIntent().getExtras().getInt("DeviceId", deviceId);
		
		if(roomId < 0) {
            finish();
        }
		
		toolbar = findViewById(R.id.toolbar);
		
		if (toolbar != null) {
			setSupportActionBar(toolbar);
						
		    actionBar = getSupportActionBar();
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			tabLayout = findViewById(R.id.tabLayout);
		}
		
		viewPager = findViewById(R.id.myViewPager);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				if (tabLayout != null) {
					tabLayout.getTabAt(pos).select();					
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		if (tabLayout != null) {
			tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
			tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
								
				@Override
				public void onTabReselected(TabLayout.Tab tab) {   					
				}
				
				@Override
				public void onTabSelected(TabLayout.Tab tab) {					
					RoomDetailsActivity.this.viewPager.setCurrentItem(tab.getPosition());
				}
				
				@Override
				public void onTabUnselected(TabLayout.Tab tab) {   					
				}
			});
			
		}
		
		setupTabs();
		
		viewPager.setAdapter(pagerAdapter);
		
		if ( getIntent().getExtras().getBoolean("NewRoom", false)) {
            if (tabLayout != null) {
                tabLayout.getTabAt(tabLayout.getTabCount() - 1).select();
                viewPager.setCurrentItem(tabLayout.getTabCount() - 1);
            }
		}
		
		new CacheDatabaseHelper(this);
	}
		
	public void setupTabs() {
		pagerAdapter = new RoomPagerAdapter(getSupportFragmentManager());

		if (tabLayout != null) {
			TabLayout.Tab information = tabLayout.newTab();
			information.setText(AppUtils.toSpannable(getString(R.string.txt_information)));
			information.setTag(1);
			tabLayout.addTab(information);

			TabLayout.Tab schedule = tabLayout.newTab();
			schedule.setText(getString(R.string.txt_schedule));
			schedule.setTag(2);
			tabLayout.addTab(schedule);

			TabLayout.Tab configuration = tabLayout.newTab();
			configuration.setText(getString(R.string.txt_configure));
			configuration.setTag(3);
			tabLayout.addTab(configuration);
		}		
	}

	public DeviceApi getApi() {
		return MyApp.deviceApi;
	}

	protected Dialog createProgressDialog() {
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
		
		currentDialog = new ProgressDialog(this);
		return currentDialog;
	}
		
    protected Dialog setDialog(Dialog dlg) {
        if (currentDialog != null) {
            currentDialog.dismiss();
        }

        currentDialog = dlg;
        return dlg;
    }

    public Room getRoom() {
        DeviceApi api = MyApp.deviceApi;

        if (api != null) {
            return api.getRoom(roomId);
        } else {
            return null;
        }
    }

    /**
     * Handles API errors.
     * @param ex device API error
     */
    protected void showApiError(ApiException ex) {
		showErrorOnUi(ex.localize(this));
	}

    @Override
    public void onResult(int regId, String regName, String regValue) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.PleaseWait));
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.show();

        new Thread(() -> sendUpdate(regId, regName, regValue, dialog)).start();
    }

    private void sendUpdate(int regId, String regName, String regValue, AlertDialog dialog) {
        try {
            if(getApi() != null) {
                getApi().setRegisterValue(regId, regName, regValue);
                getApi().syncValues(false);
            }

            runOnUiThread(() -> dismissAndRefresh(dialog));
        } catch (Exception ex) {
            dialog.dismiss();
            ex.printStackTrace();
        }
    }

    private void dismissAndRefresh(AlertDialog dialog) {
        dialog.dismiss();

        if (getRoom() != null) {
            getRoom().update(getApi());
            refreshHeader();
        }
    }

	protected void showErrorOnUi(final String errorText) {
		runOnUiThread(() -> showError(errorText));
	}

	private void showError(String errorText) {
        if(currentDialog != null) {
            currentDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.app_name);
        builder.setTitle(getRoom().getName()).setMessage(errorText).setCancelable(true)
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> { /* nothing */ });

        currentDialog = builder.create();
        currentDialog.show();
    }

	protected void refreshHeader() {
		if (getRoom() == null) {
			return;
		}
		
		if (actionBar != null) {
			actionBar.setTitle(AppUtils.toSpannable(getRoom().getName()));
		}
		
		if (alarmsMenuItem != null) {
			View view = alarmsMenuItem.getActionView();
			alarmsMenuItem.setVisible(getRoom() != null && getRoom().getAlarms().size() > 0);
			TextView hot = view.findViewById(R.id.hotlist_hot);
			
			hot.setText(getRoom() != null ? getRoom().getAlarms().size() + "" : "");
			view.setOnClickListener((View v) -> onAlarmsClicked(v));
		}
	}

    public void startDeviceService () {
        DeviceService.sendUpdateBroadcast(this);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_room_info, menu);
        alarmsMenuItem = menu.findItem(R.id.action_room_alarms_count);
		refreshHeader();
        return super.onCreateOptionsMenu(menu);
    }

    private void onAlarmsClicked(View v) {
        showAlarmList();
    }

    private void showAlarmList() {
        ArrayAdapter<CheckableListAdapter.CheckableItem> adapter = new CheckableListAdapter(this, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.txt_AlarmList);

        for(AlarmItem alarmItem : getRoom().getAlarms()) {
            adapter.add(new CheckableListAdapter.CheckableItem(0, alarmItem.getIcon(), alarmItem.getText()));
        }

        builder.setSingleChoiceItems(adapter, -1, null);
        builder.setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
            dialog.dismiss();
        });

        builder.create().show();
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
         }

        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {
		super.onPause();

		if(deviceService != null) {
			deviceService.stopThread();
		}
		
		unbindService(serviceConnection);
		RemoteLogger.logTrace("RoomDetailsActivity", "onPause()");
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		bindService(new Intent(this, DeviceService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		RemoteLogger.logTrace("RoomDetailsActivity", "onResume()");
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)  {
			deviceService = ((DeviceService.LocalBinder) service).getService();
			deviceService.startThread();
			refreshHeader();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			deviceService = null;
		}
	};
}
