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
import androidx.fragment.app.m;
import androidx.fragment.app.t;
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
	public void showTempPresetDialog(Room room)
	{
		if (room.getParams().getParam("temp_pre").getAccess(getApi().getAccessLevel()) == AccessRight.write)
		{
			RoomTempPresetDialog dialog = RoomTempPresetDialog.newInstance(3, room, this);
			dialog.P1(A(), "dialog");
		}
	}
	public DeviceApi getApi()
	{
		return ((RoomDetailsActivity)m()).getApi();
	}

	public Room getRoomState()
	{
		return ((RoomDetailsActivity)m()).getRoom();
	}

	public void refreshActivity()
	{
		((RoomDetailsActivity)m()).startDeviceService();
	}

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

	@Override
	public void C0()
	{
		super.C0();
		
		m().unregisterReceiver(updateReceiver);
	}

	@Override
	public void H0()
	{
		super.H0();

		IntentFilter filter = new IntentFilter();
		filter.addAction("pl.esterownik.android.ecoal.INTENT_UPDATE");
		filter.addAction("com.teldevio.android.bero.INTENT_SERVICE_CONNECTED");
		filter.addAction("com.teldevio.android.bero.INTENT_CHART_REFRESHED");
		m().registerReceiver(updateReceiver,filter);
		updateView();
	}

	private void updateView()
	{
		if(getApi()==null||getRoomState()==null)
		{
			return;
		}
		RemoteLogger.logTrace("RoomDetails_Info_Fragment", "UPDATE !!!");

		currentTempView.setText(getRoomState().getTemperatureText());

		if(currentHumidView!=null)
			currentHumidView.setText(getRoomState().getHumidityText());

		stateIcon.setVisibility(getRoomState().isOff()?View.INVISIBLE:View.VISIBLE);
        setpointLabel.setVisibility(getRoomState().isOff()?View.INVISIBLE:View.VISIBLE);

        try
		{
			// rebuild the head indicators only when their number changed
			if (headList.getChildCount() != getRoomState().heads.size())
			{
				headList.removeAllViews();
				
				final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(32 * m().getResources().getDisplayMetrics().density),(int)(32 * m().getResources().getDisplayMetrics().density));
				layoutParams.setMargins((int)(1 * m().getResources().getDisplayMetrics().density),0,(int)(1 * m().getResources().getDisplayMetrics().density),0);
				
				for (int i = 0; i < getRoomState().heads.size(); i++)
				{
					CircularProgressView cpv=new CircularProgressView(m());
					headList.addView(cpv,layoutParams);
				}
				
				headList.invalidate();
			}
			
			for (int i = 0; i < getRoomState().heads.size(); i++)
			{
				CircularProgressView cpw = ((CircularProgressView) headList.getChildAt(i));
				cpw.setValue(getRoomState().heads.get(i).value);
			}
			
			
			T().findViewById(R.id.card_head_list).setVisibility(getRoomState().heads.size()>0?View.VISIBLE:View.INVISIBLE);
			burnIcon.setVisibility(getRoomState().heads.size() == 0 && getRoomState().isHeating() ? View.VISIBLE : View.GONE);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		ProgressRingDrawable2 ic = new ProgressRingDrawable2(m());
		ic.setShowBackground(true);
		ic.setText(getRoomState().getSetpointText());
		ic.setColor(J().getColor(getRoomState().getSetpointColor()));
		ic.setStrokeWidth(3 * J().getDisplayMetrics().density);
        ic.setProgress(100);
        ic.setDotCount(getRoomState().getDotCount());

        stateIcon.setImageDrawable(ic);

		if(getRoomState().isOff())
		{
			T().findViewById(R.id.room_next_change_bgd).setBackgroundColor(0x0);
			((TextView)T().findViewById(R.id.txt_roomnextchange_text)).setText("");
			((ImageView)T().findViewById(R.id.iv_room_nextchange_icon)).setImageDrawable(null);
		}
		else 
		{
			T().findViewById(R.id.room_next_change_bgd).setBackgroundColor(J().getColor(getRoomState().getNextChangeColor()));
			((TextView) T().findViewById(R.id.txt_roomnextchange_text)).setText(getRoomState().getNextChangeText());
			
			ProgressRingDrawable2 ic2 = new ProgressRingDrawable2(m());
			ic2.setText(getRoomState().getNextSetpointText());
			ic2.setColor(J().getColor(getRoomState().getNextChangeColor()));
			ic2.setStrokeWidth(2 * J().getDisplayMetrics().density);
			ic2.setDotCount(getRoomState().getNextModeIndex() + 1);
			((ImageView) T().findViewById(R.id.iv_room_nextchange_icon)).setImageDrawable(ic2);
		}
	}

	@Override
    public void h0(int requestCode, final int resultCode, final Intent data)
	{
	    RemoteLogger.logDebug("RoomDetails_Info_Fragment","onActivityResult FH: "+requestCode+" Code: "+resultCode);
	    if(requestCode==3)
        {
	        new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        int roomId=data.getIntExtra("room.id",-1);
                        int temppre=data.getIntExtra("room.temp.pre",-1);

                        RemoteLogger.logTrace("RoomDetails_Info_Fragment","Dialog result: Roomid: "+roomId+", temppre: "+temppre);

                        if(temppre>=0)
                        {
                            getApi().setRegisterValue(roomId + getApi().getRoomStartVid(), "temp_pre", temppre + "");
                            refreshActivity();
                            m().runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    updateView();
                                }
                            });
                        }
                    } catch (ApiException e)
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        else super.h0(requestCode,resultCode,data);
    }

	@Override
	public void m0(Bundle savedInstanceState)
	{
		super.m0(savedInstanceState);

		RemoteLogger.logTrace("RoomDetails_Info_Fragment", "onCreate");
		
		this.A1(true);
	}

	private ViewPager pager;
    private RoomPagerAdapter pagerAdapter;

	@Override
	public View q0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		RemoteLogger.logTrace("RoomDetails_Info_Fragment", "onCreateView");
		View rfl = inflater.inflate(R.layout.fragment_room_details_info, container, false);

		rfl.findViewById(R.id.cv_current_rh).setVisibility(J().getBoolean(R.bool.rh_enable) ? View.VISIBLE : View.GONE);

		headList = (LinearLayout) rfl.findViewById(R.id.ll_HeadList);
		burnIcon = ((ImageView) rfl.findViewById(R.id.img_room_burn));
		currentTempView = (TextView) rfl.findViewById(R.id.txt_Room_CurrentTemp);
		currentHumidView = (TextView) rfl.findViewById(R.id.txt_Room_CurrentHumid);
		setpointLabel= (TextView) rfl.findViewById(R.id.SetPointLabel);
		AppUtils.applyTypeface(currentTempView);
		AppUtils.applyTypeface(currentHumidView);
		AppUtils.applyTypeface(setpointLabel);
		AppUtils.applyTypeface(rfl.findViewById(R.id.TemperatureLabel));
		AppUtils.applyTypeface(rfl.findViewById(R.id.RelHumidityLabel));
		AppUtils.applyTypeface(rfl.findViewById(R.id.txt_roomnextchange_text));

		stateIcon = (ImageView) rfl.findViewById(R.id.setpoint_icon);


		stateIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getRoomState()!=null)
                {
                    showTempPresetDialog(getRoomState());
                }
			}
		});

		ImageView nextChangeIcon = (ImageView) rfl.findViewById(R.id.iv_room_nextchange_icon);

		pagerAdapter = new RoomPagerAdapter(t());

		pager = (ViewPager) rfl.findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(pagerAdapter.c() - 1);

		return rfl;
	}
	
	public class RoomPagerAdapter extends t
	{
		public RoomPagerAdapter(m fm)
		{
			super(fm);
		}

		@Override
		public int c()
		{
			return RoomChartFragment.dayCount;
		}

		@Override
		public CharSequence e(int position)
		{
			return "OBJECT " + (position + 1);
		}

		@Override
		public Fragment q(int position)
		{
			Fragment obj = new RoomChartFragment();
			Bundle args = new Bundle();
			args.putInt("object", position + 1);
			obj.s1(args);
			return obj;
		}

	}

	@Override
	public void r0()
	{
		super.r0();
		RemoteLogger.logTrace("RoomDetails_Info_Fragment", "onDestroy");
	}
	
}
