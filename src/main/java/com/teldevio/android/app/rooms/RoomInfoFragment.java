/*
 * Shows a room's live state: current temperature and humidity, a setpoint ring that opens the
 * preset dialog when tapped, one valve-opening ring per room device and the next schedule change,
 * above a pager of daily charts. updateView pulls fresh room data from the API each time it runs.
 * It is called from onResume and from update or service-connected broadcasts received between
 * onResume and onPause. A chosen preset comes back through onActivityResult with code 3, is
 * written to the device on a worker thread, and then the view is rebuilt. Room and API come from
 * the host RoomDetailsActivity.
 */
package com.teldevio.android.app.rooms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.teldevio.android.app.api.AccessRight;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.Room;
import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.CircularProgressView;
import com.teldevio.android.app.helpers.ProgressRingDrawable2;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.text.SimpleDateFormat;

import pl.esterownik.android.ecoal.R;

public class RoomInfoFragment extends Fragment
{
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy");
	private TextView currentTempView;
	private TextView currentHumidView;
	private ImageView stateIcon;
	private LinearLayout headList;
    private TextView setpointLabel;
	private ImageView burnIcon;
	/**
	 * Opens the dialog only when the current access level may write the temp_pre value; 3 is also
	 * the request code onActivityResult acts on.
	 */
	public void showTempPresetDialog(Room room)
	{
		if (room.getRoomData().findValue("temp_pre").getAccessRight(getApi().getAccessLevel()) == AccessRight.write)
		{
			RoomTempPresetDialog dialog = RoomTempPresetDialog.newInstance(3, room, this);
			dialog.show(getFragmentManager(), "dialog");
		}
	}
	public DeviceApi getApi()
	{
		return ((RoomDetailsActivity)getActivity()).getApi();
	}

	public Room getRoomState()
	{
		return ((RoomDetailsActivity)getActivity()).getRoom();
	}

	/**
	 * Asks the host to start its device service again; used after a preset has been written.
	 */
	public void refreshActivity()
	{
		((RoomDetailsActivity)getActivity()).startDeviceService();
	}

	/**
	 * Update and service-connected broadcasts both redraw the view; the chart-refreshed action is
	 * in the filter but does nothing here.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("pl.esterownik.android.ecoal.INTENT_UPDATE"))
			{
				RemoteLogger.logTrace("RoomDetails_Info_Fragment", "Fragment info receiver update");
				updateView();
			}
			else if(intent.getAction().equals("com.teldevio.android.bero.INTENT_SERVICE_CONNECTED"))
			{
				RemoteLogger.logTrace("RoomDetails_Info_Fragment", "Fragment info receiver service connected");
				updateView();
			}
			else if(intent.getAction().equals("com.teldevio.android.bero.INTENT_CHART_REFRESHED"))
			{
			}
		}
	};

	/**
	 * Pairs with the registration in onResume, so broadcasts reach updateView only while the
	 * fragment is resumed.
	 */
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

		IntentFilter filter = new IntentFilter();
		filter.addAction("pl.esterownik.android.ecoal.INTENT_UPDATE");
		filter.addAction("com.teldevio.android.bero.INTENT_SERVICE_CONNECTED");
		filter.addAction("com.teldevio.android.bero.INTENT_CHART_REFRESHED");
		getActivity().registerReceiver(updateReceiver,filter);
		// Redraws at once so the view is current without waiting for a broadcast.
		updateView();
	}

	/**
	 * Refreshes the room from the API, then writes its values into the views found in
	 * onCreateView; returns without changes while the host has no API or room. Errors in the
	 * device-ring section are printed, and the rest of the method still runs.
	 */
	private void updateView()
	{
		if(getApi()==null||getRoomState()==null)
		{
			return;
		}
		RemoteLogger.logTrace("RoomDetails_Info_Fragment", "UPDATE !!!");
		// Must come before every read below so that texts, flags and devices reflect the latest
		// data.
		getRoomState().update(getApi());

		currentTempView.setText(getRoomState().getTempText());

		// The humidity view may be absent from the layout.
		if(currentHumidView!=null)
			currentHumidView.setText(getRoomState().getHumidityText());

		stateIcon.setVisibility(getRoomState().isSwitchedOff()?View.INVISIBLE:View.VISIBLE);
        setpointLabel.setVisibility(getRoomState().isSwitchedOff()?View.INVISIBLE:View.VISIBLE);

        try
		{
			// rebuild the head indicators only when their number changed
			if (headList.getChildCount() != getRoomState().roomDevices.size())
			{
				headList.removeAllViews();
				
				// Each ring is 32 dp square with 1 dp side margins: at density 3 that is 96 px
				// with 3 px margins.
				final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(32 * getActivity().getResources().getDisplayMetrics().density),(int)(32 * getActivity().getResources().getDisplayMetrics().density));
				layoutParams.setMargins((int)(1 * getActivity().getResources().getDisplayMetrics().density),0,(int)(1 * getActivity().getResources().getDisplayMetrics().density),0);
				
				for (int i = 0; i < getRoomState().roomDevices.size(); i++)
				{
					CircularProgressView cpv=new CircularProgressView(getActivity());
					headList.addView(cpv,layoutParams);
				}
				
				headList.invalidate();
			}
			
			// After the rebuild above, children and devices match by index, so ring i shows device
			// i's valve opening.
			for (int i = 0; i < getRoomState().roomDevices.size(); i++)
			{
				CircularProgressView cpw = ((CircularProgressView) headList.getChildAt(i));
				cpw.setValue(getRoomState().roomDevices.get(i).valveOpening);
			}
			
			
			getView().findViewById(R.id.card_head_list).setVisibility(getRoomState().roomDevices.size()>0?View.VISIBLE:View.INVISIBLE);
			// The burn icon appears only when the room has no devices and reports the heat flag.
			burnIcon.setVisibility(getRoomState().roomDevices.size() == 0 && getRoomState().hasHeatFlag() ? View.VISIBLE : View.GONE);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// A new ring is built on every update: full progress, the setpoint as its text, the room's
		// color and one dot per mode index.
		ProgressRingDrawable2 ic = new ProgressRingDrawable2(getActivity());
		ic.setShowBackground(true);
		ic.setText(getRoomState().getSetpointText());
		ic.setColor(getResources().getColor(getRoomState().getColorRes()));
		ic.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        ic.setProgress(100);
        ic.setDotCount(getRoomState().getModeIndex());

        stateIcon.setImageDrawable(ic);

		// A switched-off room clears the next-change area to a transparent background with no text
		// or icon.
		if(getRoomState().isSwitchedOff())
		{
			getView().findViewById(R.id.room_next_change_bgd).setBackgroundColor(0x0);
			((TextView)getView().findViewById(R.id.txt_roomnextchange_text)).setText("");
			((ImageView)getView().findViewById(R.id.iv_room_nextchange_icon)).setImageDrawable(null);
		}
		else 
		{
			getView().findViewById(R.id.room_next_change_bgd).setBackgroundColor(getResources().getColor(getRoomState().getPeriodColor()));
			((TextView) getView().findViewById(R.id.txt_roomnextchange_text)).setText(getRoomState().getScheduleText());
			
			ProgressRingDrawable2 ic2 = new ProgressRingDrawable2(getActivity());
			ic2.setShowBackground(true);
			ic2.setText(getRoomState().getCurrentTargetText());
			ic2.setColor(getResources().getColor(getRoomState().getPeriodColor()));
			ic2.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			// The dot count is the period index plus one, so period 0 shows one dot.
			ic2.setDotCount(getRoomState().getPeriodIndex() + 1);
			((ImageView) getView().findViewById(R.id.iv_room_nextchange_icon)).setImageDrawable(ic2);
		}
	}

	@Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data)
	{
	    RemoteLogger.logDebug("RoomDetails_Info_Fragment","onActivityResult FH: "+requestCode+" Code: "+resultCode);
	    // Only code 3, the preset dialog, is handled here; other codes go to the parent.
	    if(requestCode==3)
        {
	        new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        // Both extras default to -1, and a preset is written only when it is 0 or
                        // more.
                        int roomId=data.getIntExtra("room.id",-1);
                        int temppre=data.getIntExtra("room.temp.pre",-1);

                        RemoteLogger.logTrace("RoomDetails_Info_Fragment","Dialog result: Roomid: "+roomId+", temppre: "+temppre);

                        if(temppre>=0)
                        {
                            // The register address is the room id offset by the API's room start
                            // value, and the preset is sent as text.
                            getApi().setRegisterValue(roomId + getApi().getRoomStartVid(), "temp_pre", temppre + "");
                            refreshActivity();
                            // The write runs off the UI thread, so the redraw is posted back to
                            // it.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    updateView();
                                }
                            });
                        }
                    } catch (ApiException e)
                    {
                        // API failures are only printed, and the view is not redrawn.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        else super.onActivityResult(requestCode,resultCode,data);
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		RemoteLogger.logTrace("RoomDetails_Info_Fragment", "onCreate");
		
		// Keeps this instance across configuration changes; the views are looked up again in each
		// onCreateView.
		this.setRetainInstance(true);
	}

	private ViewPager pager;
    private RoomPagerAdapter pagerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		RemoteLogger.logTrace("RoomDetails_Info_Fragment", "onCreateView");
		View rfl = inflater.inflate(R.layout.fragment_room_details_info, container, false);

		// The humidity card is shown only when the rh_enable resource is true.
		rfl.findViewById(R.id.cv_current_rh).setVisibility(getResources().getBoolean(R.bool.rh_enable) ? View.VISIBLE : View.GONE);

		headList = rfl.findViewById(R.id.ll_HeadList);
		burnIcon = rfl.findViewById(R.id.img_room_burn);
		currentTempView = rfl.findViewById(R.id.txt_Room_CurrentTemp);
		currentHumidView = rfl.findViewById(R.id.txt_Room_CurrentHumid);
		setpointLabel= rfl.findViewById(R.id.SetPointLabel);
		AppUtils.applyTypeface(currentTempView);
		AppUtils.applyTypeface(currentHumidView);
		AppUtils.applyTypeface(setpointLabel);
		AppUtils.applyTypeface(rfl.findViewById(R.id.TemperatureLabel));
		AppUtils.applyTypeface(rfl.findViewById(R.id.RelHumidityLabel));
		AppUtils.applyTypeface(rfl.findViewById(R.id.txt_roomnextchange_text));

		stateIcon = rfl.findViewById(R.id.setpoint_icon);


		stateIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getRoomState()!=null)
                {
                    showTempPresetDialog(getRoomState());
                }
			}
		});

		ImageView nextChangeIcon = rfl.findViewById(R.id.iv_room_nextchange_icon);

		// Uses the child fragment manager, so the chart pages belong to this fragment.
		pagerAdapter = new RoomPagerAdapter(getChildFragmentManager());

		pager = rfl.findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		// Opens on the last page, which is today's chart.
		pager.setCurrentItem(pagerAdapter.getCount() - 1);

		return rfl;
	}
	
	/**
	 * Serves one RoomChartFragment per day with a 1-based "object" argument: with dayCount 7,
	 * position 0 gives object 1 (six days back) and position 6 gives today.
	 */
	public class RoomPagerAdapter extends FragmentStatePagerAdapter
	{
		public RoomPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return RoomChartFragment.dayCount;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Titles are 1-based, like the object argument.
			return "OBJECT " + (position + 1);
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment obj = new RoomChartFragment();
			Bundle args = new Bundle();
			args.putInt("object", position + 1);
			obj.setArguments(args);
			return obj;
		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		RemoteLogger.logTrace("RoomDetails_Info_Fragment", "onDestroy");
	}
	
}
