/*
 * Draws one day of a room's history as charts: temperature, setpoint and humidity curves, a burner
 * percentage area and a colored status strip. onCreateView builds the series and axes once and
 * leaves the view in the loading state. onStart registers a refresh broadcast and calls
 * updateChart, which runs loadChartData on a new thread. loadChartData refills every series under
 * a lock and posts refreshCharts to the UI thread. The day comes from the "object" argument
 * counted back from today, and the host must be RoomDetailsActivity, which supplies the room and
 * the API.
 */
package com.teldevio.android.app.rooms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiKeys;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.api.HistoryLog;
import com.teldevio.android.app.api.Room;
import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.esterownik.android.ecoal.R;
import pl.dorbezo.android.chart.ChartLine;
import pl.dorbezo.android.chart.VenChart;
import pl.dorbezo.android.chart.axis.Axis;
import pl.dorbezo.android.chart.axis.VerticalAxis;
import pl.dorbezo.android.chart.series.AreaSeriesRenderer;
import pl.dorbezo.android.chart.series.LineSeries;
import pl.dorbezo.android.chart.series.RectSeries;

public class RoomChartFragment extends Fragment
{
	/**
	 * The main chart is always present; the second exists only in layouts that define room_chart2,
	 * and its presence moves humidity onto that chart instead of onto a right-hand axis of the
	 * main one.
	 */
	private VenChart mainChart;
	private VenChart secondaryChart;
	private AreaSeriesRenderer temperatureSeries;
	private AreaSeriesRenderer humiditySeries;
	private AreaSeriesRenderer setpointSeries;
	private LineSeries burnSeries;
	private RectSeries statusSeries;
	/**
	 * Midnight at the start of the displayed day; loadChartData uses it both as the archive query
	 * time and as the left end of the 24-hour time axis.
	 */
	private Calendar selectedDate;
	/**
	 * Static, so shared by every chart page; onResume honors these toggles only in landscape, and
	 * in portrait each of the three series is enabled regardless.
	 */
	public static boolean showTemperature=true;
	public static boolean showHumidity=true;
	public static boolean showSetpoint=true;
	private static SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy");
    /**
     * Number of daily pages; the last page is today and each earlier page is one day further back.
     */
    public static int dayCount = 7;
	private boolean isLandscape = false;
	private int chartTextSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_room_details_info_chart,container, false);

		// Must be computed before configureChart, which reads it for every axis; at density 2.0 it
		// is 24 px.
		chartTextSize = (int)(12 * getResources().getDisplayMetrics().density);
		chartContainer = rootView.findViewById(R.id.ll_chart);
		
		Bundle bundle = getArguments();
		// Truncated to local midnight, then shifted by object minus dayCount days: with dayCount
		// 7, object 7 stays on today and object 1 moves back six days.
		selectedDate = Calendar.getInstance();
		selectedDate.set(Calendar.MILLISECOND, 0);
		selectedDate.set(Calendar.SECOND, 0);
		selectedDate.set(Calendar.MINUTE, 0);
		selectedDate.set(Calendar.HOUR_OF_DAY, 0);
		selectedDate.add(Calendar.DAY_OF_YEAR, bundle.getInt("object") - dayCount);
		((TextView)rootView.findViewById(R.id.txt_chart_date)).setText(dateFormat.format(selectedDate.getTime()));
		AppUtils.applyTypeface(rootView.findViewById(R.id.txt_chart_date));
		loadingIcon = rootView.findViewById(R.id.iv_chartloading);
		
		isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		
		mainChart  = rootView.findViewById(R.id.room_chart);
		secondaryChart = rootView.findViewById(R.id.room_chart2);

		// When the second chart exists both charts get dualAxis true, so neither adds the extra
		// right-hand humidity axis; with a single chart that axis is added, giving the main chart
		// axes 0 and 1.
		configureChart(mainChart,  secondaryChart != null);
		if (secondaryChart != null) configureChart(secondaryChart, secondaryChart != null);

		setpointSeries = new AreaSeriesRenderer();
		setpointSeries.name = getString(R.string.txt_setpoint);
		setpointSeries.unit = getString(R.string.degress_sign2);
		setpointSeries.setColor(Color.GRAY);
		setpointSeries.strokeWidth = getResources().getDisplayMetrics().density * 2.0f;
		setpointSeries.tolerance = 10 * 60000;
        setpointSeries.setSmoothing(0);
		setpointSeries.tolerance = 0;
		// The last assignment wins, so the setpoint tolerance ends at 10 minutes in milliseconds
		// (600000), the same span the other series use.
		setpointSeries.tolerance = 10 * 60000;
		setpointSeries.fillEnabled = false;

		mainChart.series.add(setpointSeries);

		humiditySeries = new AreaSeriesRenderer();
		// Axis 0 of the second chart when it exists, otherwise the main chart's right-hand axis 1
		// added in configureChart.
		humiditySeries.yAxisIndex = secondaryChart!=null ? 0 : 1;
		humiditySeries.strokeWidth = getResources().getDisplayMetrics().density * 2.5f;
		humiditySeries.name = getString(R.string.txt_rh);
		humiditySeries.setColor(0xFF91ABC4);
		humiditySeries.unit = "%";
		humiditySeries.tolerance = 10 * 60000;
		humiditySeries.enabled = true;
		humiditySeries.fillEnabled = false;
        humiditySeries.setSmoothing(2);

        humiditySeries.shadowEnabled = true;
		humiditySeries.shadowColor = 0x80000000;
		humiditySeries.shadowRadius = 2;
		humiditySeries.shadowOffset = 0;

		if (secondaryChart != null)
			secondaryChart.series.add(humiditySeries);
		else
			mainChart.series.add(humiditySeries);

		temperatureSeries = new AreaSeriesRenderer();
		temperatureSeries.yAxisIndex = 0;
		temperatureSeries.strokeWidth = getResources().getDisplayMetrics().density*2.5f;
		temperatureSeries.name = getString(R.string.txt_t);
		temperatureSeries.setColor(0xFFE17561);
		temperatureSeries.unit = getString(R.string.degress_sign2);
		temperatureSeries.tolerance = 10*60000;
		temperatureSeries.shadowEnabled=false;
		temperatureSeries.fillEnabled=false;
		temperatureSeries.shadowColor=0xff000000;
		temperatureSeries.enabled=true;
        temperatureSeries.setSmoothing(2);

		temperatureSeries.shadowEnabled = true;
		temperatureSeries.shadowColor = 0x80000000;
		temperatureSeries.shadowRadius = 2;
		temperatureSeries.shadowOffset = 0;
		mainChart.series.add(temperatureSeries);
		
		// Hidden extra axis for the burner and status series; it lands at index 1 with two charts
		// and at index 2 with one, which is why those series pick 1 or 2. Its lower end is set
		// manually to -5, and its upper end uses manualMax 10 in HalfAuto mode.
		VerticalAxis axis = new VerticalAxis(mainChart);  
		mainChart.leftAxes.add(axis);
		axis.setMarginPercent(10);
		axis.labelPadding = 1;
		axis.visible = false;
		axis.position = Axis.Position.Right;
		axis.fixedSpan = (int) (40 * getResources().getDisplayMetrics().density);
		axis.maxMode = Axis.Mode.HalfAuto;
		axis.manualMax = 10;
		axis.minMode = Axis.Mode.Manual;
		axis.manualMin = -5;
	
		burnSeries = new LineSeries();
		burnSeries.yAxisIndex = secondaryChart!=null ? 1 : 2;
		burnSeries.strokeWidth = getResources().getDisplayMetrics().density*2.0f;
		burnSeries.name = "";
		burnSeries.setColor(0x40E7A45E);
		burnSeries.unit = "%";
		burnSeries.filled = true;
		burnSeries.fillBaseline = 0;
		burnSeries.maxGap = 10*60000;
        burnSeries.setSmoothing(0);
		burnSeries.interactive = false;
		// The burner series is left out only outside extended mode when the caller passes
		// ARG_HEADS_SERIE false; a missing key defaults to true and keeps it. When it is left out,
		// the hidden axis gets no fixed span.
		if(!MyApp.isExtendedMode() && !bundle.getBoolean("ARG_HEADS_SERIE", true))
			axis.fixedSpan = 0;
		else
			mainChart.series.add(burnSeries);

		// Every status sample is drawn at height 1 and carries its state only in its per-value
		// color, chosen in loadChartData.
		statusSeries = new RectSeries();
		statusSeries.yAxisIndex = secondaryChart!=null ? 1 : 2;
		statusSeries.name = "";
		statusSeries.setColor(0x40FFB16E);
		statusSeries.tolerance = 10*60000;
        statusSeries.setSmoothing(0);
		statusSeries.interactive = false;
		// The status strip is shown only in extended mode, though loadChartData fills it on every
		// load.
		if(MyApp.isExtendedMode())
		{
			mainChart.series.add(statusSeries);
		}
		
		// The chart stays hidden behind the spinner until the first load finishes and calls
		// refreshCharts.
		setLoading(true);
		
		return rootView;
	}



	/**
	 * Applies the shared look to one chart: transparent background, no border, no touch,
	 * temperature-colored labels on left axis 0 and hour labels on the time axis. It reads left
	 * and bottom axes at index 0, so the chart must already have them.
	 */
	private void configureChart(VenChart chart, boolean dualAxis)
	{

        Typeface typeface = AppUtils.resolveTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		
		chart.autoSave = false;
		chart.touchMode = VenChart.TouchMode.Disable;
		chart.serieListEnabled = false;
		chart.style.backgroundColor = 0x00FFFFFF;
		chart.style.chartColor = 0x00FFFFFF;
		chart.style.borderColor = 0;
		chart.style.textColor = 0xFF000000;
		chart.style.showBorder = false;
		chart.style.borderWidth = 0;
		
		chart.leftAxes.get(0).position = Axis.Position.Left;
		chart.leftAxes.get(0).setMarginPercent(10);
		chart.leftAxes.get(0).setPadding(1);
		chart.leftAxes.get(0).setMinRange(2);
		
		chart.leftAxes.get(0).labelPadding =10 * getResources().getDisplayMetrics().density;
		chart.leftAxes.get(0).textSize = chartTextSize;
		chart.leftAxes.get(0).setLabelColor(0xFFE17561);
		chart.leftAxes.get(0).setTypeface(typeface);

		// a single chart carries the humidity scale on an extra right-hand axis
		if (!dualAxis)
		{
			chart.leftAxes.add(new VerticalAxis(chart));
			chart.leftAxes.get(1).position = Axis.Position.Right;
			chart.leftAxes.get(1).setMarginPercent(10);
			chart.leftAxes.get(1).setPadding(1);
			chart.leftAxes.get(1).setMinRange(2);
			chart.leftAxes.get(1).labelPadding = 10 * getResources().getDisplayMetrics().density;
			chart.leftAxes.get(1).textSize = chartTextSize;
			chart.leftAxes.get(1).setLabelColor(0xFF91ABC4);
			chart.leftAxes.get(1).setTypeface(typeface);
		}
		
		// Half an hour in milliseconds (1,800,000) of padding on the time axis.
		chart.bottomAxes.get(0).setPadding(1 * 30 * 60 * 1000);
        // Hour labels follow the device's 12/24-hour setting, e.g. "14" or "02 PM".
        chart.bottomAxes.get(0).dateFormat = DateFormat.is24HourFormat(getActivity()) ? "HH" : "hh a";
		chart.bottomAxes.get(0).textSize = chartTextSize;
		chart.bottomAxes.get(0).labelPadding = 2 * getResources().getDisplayMetrics().density;
		chart.bottomAxes.get(0).setLabelColor(Color.DKGRAY);
		chart.bottomAxes.get(0).setTypeface(typeface);
	}

	private View chartContainer;
	private ImageView loadingIcon;

	/**
	 * Runs on the UI thread after a successful load and ends the loading state started by
	 * updateChart.
	 */
	private void refreshCharts()
	{
		setLoading(false);
		mainChart.redraw();
		if (secondaryChart != null)
			secondaryChart.redraw();
	}
	
	/**
	 * Serializes loadChartData so overlapping loads, e.g. from onStart and a refresh broadcast, do
	 * not clear and fill the same series at the same time.
	 */
	private final Object dataLock = new Object();

	/**
	 * Runs on the UI thread after a failed load and shows the exception text briefly.
	 */
	private void showError(Exception ex)
	{
		Toast.makeText(getActivity(),ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Runs on the worker thread started by updateChart. It fetches the selected day's archive and
	 * clears every series and line so a reload replaces data rather than appending to it. It then
	 * refills them sample by sample, sets both time axes to the 24-hour window and posts
	 * refreshCharts to the UI thread.
	 */
	private void loadChartData()
	{
		synchronized (dataLock)
		{
			try
			{

				// The room id is passed plus one, and the query starts at the selected midnight.
				HistoryLog data = getApi().getArchive(getActivity(),((RoomDetailsActivity)getActivity()).roomId+1, selectedDate.getTimeInMillis(),300);
				temperatureSeries.clear();
				humiditySeries.clear();
				setpointSeries.clear();
				burnSeries.clear();
				statusSeries.clear();

				mainChart.horizontalLines.clear();
				mainChart.verticalLines.clear();

				// Setpoint and burner curves are hidden while the room is switched off.
				setpointSeries.enabled = !getRoomState().isSwitchedOff();
				burnSeries.enabled = !getRoomState().isSwitchedOff();

				for (int i = 0; i < data.samples.size(); i++)
				{
					HistoryLog.Sample item = data.samples.get(i);
					setpointSeries.addValue(item.getTimestamp(), item.getSetpoint());
					temperatureSeries.addValue(item.getTimestamp(),item.getTemperature());
					humiditySeries.addValue(item.getTimestamp(),item.getHumidity());
					burnSeries.addValue(item.getTimestamp(),item.getPercent());
					// The first matching check wins: high flag, then active, flag 4, low flag,
					// flag 2, else transparent; every color uses alpha 0x40.
					final int statusColor = item.hasFlagHigh() ?0x40FF00FF : (item.isActive() ? 0x40FF0000 : (item.hasFlag4() ? 0x40000000 : (item.hasFlagLow() ? 0x4000FF00 : ( item.hasFlag2() ? 0x400000FF  : Color.TRANSPARENT))));
					statusSeries.addColoredValue(item.getTimestamp(),1,statusColor);
				}
				
				// The window runs from midnight to 86,400,000 ms later, exactly one day.
				mainChart.bottomAxes.get(0).setMin(Axis.Mode.HalfAuto, selectedDate.getTimeInMillis());
				mainChart.bottomAxes.get(0).setMax(Axis.Mode.HalfAuto, selectedDate.getTimeInMillis() + 24 * 60 * 60 * 1000);
				
				if (secondaryChart != null)
				{
					secondaryChart.horizontalLines.clear();
					secondaryChart.bottomAxes.get(0).setMin(Axis.Mode.HalfAuto, selectedDate.getTimeInMillis());
					secondaryChart.bottomAxes.get(0).setMax(Axis.Mode.HalfAuto, selectedDate.getTimeInMillis() + 24 * 60 * 60 * 1000);
				}
				
				// draw the configured temperature limits as horizontal lines
				if (getApi().hasOption(1) && getRoomState().getTrhData().isEnabled())
				{
					for(int i=0;i<4;i++)
					{
						// Values of type at10 are tenths, so raw 215 becomes 21.5; other types are
						// used as is. The NaN default fails the < 150 test, so such a limit is not
						// drawn, and neither is any value of 150 or more.
						DeviceParam p = getRoomState().getTrhData().findValue(ApiKeys.rangeKeys[i]);
						final float min = p.getRawFloat(Float.NaN)
								/ (p.getType().equals("at10") ? 10 : 1);
						if(min<150)
						{
							ChartLine limitLine = new ChartLine();
							limitLine.showLabel = false;
							limitLine.value = min;
							// Tenths-type limits go in red on the main chart's temperature axis;
							// the rest go in blue on the humidity axis, which is on the second
							// chart when it exists.
							limitLine.axisIndex = p.getType().equals("at10") ? 0 : humiditySeries.yAxisIndex;
							limitLine.color = p.getType().equals("at10") ? 0xFFFF0000 : 0xFF0000FF;
							(p.getType().equals("at10") || secondaryChart == null ? mainChart : secondaryChart).horizontalLines.add(limitLine);
						}
					}
				}
				
				// Series and axes are filled on this worker thread; only the redraw is posted to
				// the UI thread.
				getActivity().runOnUiThread(() ->
				{
					refreshCharts();
				});
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
				// The fragment may have been detached during the load, in which case no toast is
				// shown.
				if (getActivity() != null)
					getActivity().runOnUiThread(() -> showError(ex));
			}
		}
	}
	
	/**
	 * Registered only between onStart and onStop; a chart-refreshed broadcast triggers a full
	 * reload.
	 */
	private BroadcastReceiver refreshReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			RemoteLogger.logTrace("RoomDetails_Chart","myReceiver: "+intent.getAction());
			if(intent.getAction().equals("com.teldevio.android.bero.INTENT_CHART_REFRESHED"))
			{
				RemoteLogger.logTrace("RoomDetails_Chart","INTENT_CHART_REFRESHED");
				updateChart();
			}
		}
	};
	

	
	/**
	 * Loading shows the spinning icon and makes the chart container invisible, which keeps its
	 * layout space; when loading ends the icon is removed from layout and its animation is
	 * cleared.
	 */
	private void setLoading(boolean loading)
	{
		loadingIcon.setVisibility(loading ? View.VISIBLE : View.GONE);
		chartContainer.setVisibility(loading  ? View.INVISIBLE : View.VISIBLE);
		if (loading)
		{
			Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
			loadingIcon.startAnimation(rotation);
		}
		else
		{
			loadingIcon.setAnimation(null);
		}
	}
	
	/**
	 * Does nothing while the host has no room or API yet, which leaves the current loading state
	 * as it is; otherwise shows the spinner and loads on a new thread.
	 */
	private void updateChart()
	{
		RemoteLogger.logTrace("RoomDetails_Chart","updateChart()1");
		if(getRoomState()==null||getApi() ==null)
			return;
		RemoteLogger.logTrace("RoomDetails_Chart","updateChart()2");
		setLoading(true);
		new Thread(() -> loadChartData()).start();
		
    }
	
	@Override
	public void onStart()
	{
		super.onStart();


		RemoteLogger.logTrace("RoomDetails_Chart", "onStart(): Activity: " + (getActivity() != null));
		IntentFilter filter = new IntentFilter();
			filter.addAction("com.teldevio.android.bero.INTENT_CHART_REFRESHED");

		// Registration, and the matching unregister in onStop, are skipped when no activity is
		// attached.
		if (getActivity() != null)
			getActivity().registerReceiver(refreshReceiver, filter);
		
		// Every start reloads the day, so returning to the page shows fresh data.
		updateChart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		RemoteLogger.logTrace("RoomDetails_Chart","onStop()");
		if (getActivity() != null)
			getActivity().unregisterReceiver(refreshReceiver);
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		
		RemoteLogger.logTrace("RoomDetails_Chart","onResume()");
		
		// loadChartData later sets setpointSeries.enabled again from the room's switched-off
		// state, so that value can replace the one set here.
		temperatureSeries.enabled = !isLandscape || showTemperature;
		humiditySeries.enabled = !isLandscape || showHumidity;
		setpointSeries.enabled = !isLandscape || showSetpoint;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		RemoteLogger.logTrace("RoomDetails_Chart","onPause()");
		
	}
	
	/**
	 * Both accessors cast the host activity, so this fragment works only inside
	 * RoomDetailsActivity.
	 */
	public Room getRoomState()
	{
		return ((RoomDetailsActivity)getActivity()).getRoom();
	}
	
	public DeviceApi getApi()
	{
		return ((RoomDetailsActivity)getActivity()).getApi();
	}

	
}
