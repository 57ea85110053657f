/*
 * Shows heating statistics for a date range as five summary texts and three line charts: average
 * boiler power, average cost and average consumption. The range is set by menu presets or by two
 * date pickers, all sharing the startDate and endDate fields. loadStatistics builds a getstat
 * query with UTC timestamps and fetches XML on a worker thread. It posts the summary and then one
 * point per row for each chart to the UI thread. onSaveInstanceState saves the texts and range, and onCreateView
 * restores them. onCreateView must run first because it creates every view and the default
 * seven-day range.
 */
package com.teldevio.android.app.ecoal;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiClient;
import com.teldevio.android.app.api.DeviceApi;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.esterownik.android.ecoal.R;
import pl.dorbezo.android.chart.VenChart;
import pl.dorbezo.android.chart.axis.Axis;
import pl.dorbezo.android.chart.series.DataSeries;
import pl.dorbezo.android.chart.series.LineSeries;

public class StatisticsFragment extends Fragment implements View.OnClickListener {
    private static DecimalFormat valueFormat = new DecimalFormat("0.0");
    /**
     * Long, locale-dependent date used only for the two range button labels.
     */
    private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

    /**
     * Replaced in onCreateView. Index 0 shows power, 1 cost and 2 consumption, and loadStatistics
     * fills them in that order.
     */
    private VenChart[] charts = new VenChart[3];
    /**
     * Five views in a fixed order shared by loadStatistics, onSaveInstanceState and the restore path in
     * onCreateView.
     */
    private TextView[] summaryViews;
    private Button startButton;
    private Button stopButton;

    /**
     * startDate is local midnight. endDate is either the moment setDateRange ran or midnight of a
     * picked day.
     */
    private Calendar startDate;
    private Calendar endDate;

    /**
     * Counts the loads started on the UI thread. A load shows its summary and points only while it
     * is the last one, so a range picked meanwhile never mixes with it.
     */
    private int loadCount;

    /**
     * Missing DOM attributes come back as "", which fails to parse and yields NaN instead of an
     * exception. A NaN then flows through the summary arithmetic rather than stopping it.
     */
    private double parseDouble(String in) {
        double v;
        try {
            v = Double.parseDouble(in);
        } catch (Exception e) {
            v = Double.NaN;
        }
        return v;
    }

    /**
     * Same fallback for chart values: a bad attribute still adds a point, with NaN as its value.
     */
    private float parseFloat(String in) {
        float v;
        try {
            v = Float.parseFloat(in);
        } catch (Exception e) {
            v = Float.NaN;
        }
        return v;
    }

    private void setupChart(VenChart chart, int color, String label) {
        chart.touchMode = VenChart.TouchMode.Disable;
        chart.serieListEnabled = false;
        // An alpha of 0x00 makes the axis and grid lines fully transparent, so only the labels, in
        // the series colour, stay visible.
        chart.style.axisColor = 0x00FFFFFF;
        chart.style.gridColor = 0x00FFFFFF;
        chart.style.labelColor = color;
        chart.style.textColor = color;
        chart.style.showLabels = true;
        chart.style.legendColor = Color.TRANSPARENT;
        chart.style.valueTextSize = getActivity().getResources().getDimension(R.dimen.ecoal_Stat_chart_text_label);
        chart.leftAxes.get(0).setMinRange(20f);
        chart.leftAxes.get(0).setMin(Axis.Mode.Manual, 0);
        chart.leftAxes.get(0).textSize = (int) getActivity().getResources().getDimension(R.dimen.ecoal_Stat_chart_text_axes);
        chart.bottomAxes.get(0).textSize = (int) getActivity().getResources().getDimension(R.dimen.ecoal_Stat_chart_text_axes);
        chart.bottomAxes.get(0).setMinRange(2);
        chart.bottomAxes.get(0).dateFormat = " dd ";
        chart.bottomAxes.get(0).secondDateFormat = "MMM";
        chart.bottomAxes.get(0).labelPadding = 20;

        // One filled line per chart with its baseline at 0. loadStatistics always writes to series
        // index 0, which is this series.
        LineSeries series = new LineSeries();
        series.strokeWidth = 2.0f;
        series.name = label;
        series.setColor(color);
        series.unit = "";
        series.shadowEnabled = false;
        series.shadowColor = Color.BLACK;
        series.enabled = true;
        series.fillBaseline = 0;
        series.filled = true;

        chart.series.add(series);
    }

    private void loadStatistics() {
        // Without a device, nothing is fetched and the button labels are not updated either.
        if (getDevice() == null) {
            return;
        }

        startButton.setText(dateFormat.format(startDate.getTime()));
        stopButton.setText(dateFormat.format(endDate.getTime()));

        final int load = ++loadCount;

        // Old points are cleared before the fetch. Otherwise the new rows would be added on top of
        // the previous range.
        for (VenChart chart : charts) {
            for (DataSeries series : chart.series) {
                series.clear();
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Local times are sent in UTC. Local midnight in a UTC+2 zone is sent as
                    // 22:00:00 of the previous day, and URLEncoder turns " 22:00:00" into
                    // "+22%3A00%3A00".
                    SimpleDateFormat queryDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    queryDateFormat.setTimeZone(TimeZone.getTimeZone("utc"));
                    final String query = "getstat&id=" + getDevice().getDeviceId() + "&start=" + URLEncoder.encode(queryDateFormat.format(startDate.getTime())) + "&stop=" + URLEncoder.encode(queryDateFormat.format(endDate.getTime()));
                    final Document document = MyApp.getApiClient().fetchXml(ApiClient.apiUrl + query);

                    // The summary is only queued here, before the rows' points.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (load != loadCount) {
                                return;
                            }
                            try {
                                // A missing stat element or an unparseable hdiff throws here, and
                                // the catch shows no_data in all five views.
                                Element stat = (Element) document.getElementsByTagName("stat").item(0);
                                double tdiff = Double.parseDouble(stat.getAttribute("hdiff"));
                                // A positive hdiff is required because it is the divisor of the
                                // per-day rates. Zero or negative values show no_data instead.
                                if (tdiff > 0) {
                                    double sumfuel = parseDouble(stat.getAttribute("sumconsumption"));
                                    double avgpwr = parseDouble(stat.getAttribute("avgpower"));
                                    double sumcosts = parseDouble(stat.getAttribute("sumcosts"));
                                    // Per-day rate = total / hdiff * 24. For example,
                                    // sumconsumption 84 with hdiff 168 gives 84 / 168 * 24 = 12.0.
                                    // Average power is shown as received.
                                    summaryViews[0].setText(Html.fromHtml(getString(R.string.stat_summary_average_consumption, valueFormat.format(sumfuel / tdiff * 24.0))));
                                    summaryViews[1].setText(Html.fromHtml(getString(R.string.stat_summary_average_boiler_power, valueFormat.format(avgpwr))));
                                    summaryViews[2].setText(Html.fromHtml(getString(R.string.stat_summary_average_cost, valueFormat.format(sumcosts / tdiff * 24.0))));
                                    // Totals are shown unscaled. The strings are passed through
                                    // Html.fromHtml, so their resources may contain markup.
                                    summaryViews[3].setText(Html.fromHtml(getString(R.string.stat_summary_total_fuel, valueFormat.format(sumfuel))));
                                    summaryViews[4].setText(Html.fromHtml(getString(R.string.stat_summary_total_cost, valueFormat.format(sumcosts))));
                                } else {
                                    for (TextView view : summaryViews) {
                                        view.setText(R.string.no_data);
                                    }
                                }
                            } catch (Exception e) {
                                for (TextView view : summaryViews) {
                                    view.setText(R.string.no_data);
                                }
                            }
                        }
                    });

                    // The points are added on the UI thread, which clears and draws the same series.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (load != loadCount) {
                                return;
                            }
                            // Each row's rdate is parsed as UTC with the same pattern used in the query. A
                            // row whose date fails to parse is skipped without stopping the loop.
                            NodeList rows = document.getDocumentElement().getElementsByTagName("row");
                            SimpleDateFormat rowDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            rowDateFormat.setTimeZone(TimeZone.getTimeZone("utc"));
                            for (int i = 0; i < rows.getLength(); i++) {
                                Element row = (Element) rows.item(i);
                                try {
                                    Date d = rowDateFormat.parse(row.getAttribute("rdate"));
                                    // X is epoch milliseconds. The attribute order (avgpower, avgcosts,
                                    // avgconsumption) must match the chart order set in onCreateView.
                                    charts[0].series.get(0).addValue(d.getTime(), parseFloat(row.getAttribute("avgpower")));
                                    charts[1].series.get(0).addValue(d.getTime(), parseFloat(row.getAttribute("avgcosts")));
                                    charts[2].series.get(0).addValue(d.getTime(), parseFloat(row.getAttribute("avgconsumption")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The charts are redrawn once, after all rows have been added.
                            for (VenChart chart : charts) {
                                chart.redraw();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed fetch shows no_data, as an answer without statistics does. A detached
                    // fragment has no activity and shows nothing.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (load == loadCount) {
                                    for (TextView view : summaryViews) {
                                        view.setText(R.string.no_data);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    // range of the last `count` days, starting at midnight
    private void setDateRange(int count) {
        // For count 7, the start is midnight six days ago and the end is now, so today counts as
        // the seventh day. DAY_OF_YEAR arithmetic also crosses year boundaries.
        startDate = Calendar.getInstance();
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        startDate.add(Calendar.DAY_OF_YEAR, -count + 1);
        endDate = Calendar.getInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each preset sets the range and reloads at once. Returning true marks the item as
        // handled, and other items go to super.
        switch (item.getItemId()) {
            case R.id.action_stat_0:
                setDateRange(7);
                loadStatistics();
                return true;
            case R.id.action_stat_1:
                setDateRange(15);
                loadStatistics();
                return true;
            case R.id.action_stat_2:
                setDateRange(30);
                loadStatistics();
                return true;
            case R.id.action_stat_3:
                setDateRange(180);
                loadStatistics();
                return true;
            case R.id.action_stat_4:
                setDateRange(365);
                loadStatistics();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadStatistics();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Seven strings in a fixed order: two button labels, then the five summaries. onCreateView
        // reads them back by the same indices, so both lists must change together.
        savedInstanceState.putStringArray("ARG_TXT", new String[]{
                startButton.getText().toString(),
                stopButton.getText().toString(),
                summaryViews[0].getText().toString(),
                summaryViews[1].getText().toString(),
                summaryViews[2].getText().toString(),
                summaryViews[3].getText().toString(),
                summaryViews[4].getText().toString()
        });
        savedInstanceState.putLong("ARG_D1", startDate.getTimeInMillis());
        savedInstanceState.putLong("ARG_D2", endDate.getTimeInMillis());
        super.onSaveInstanceState(savedInstanceState);
    }

    public DeviceApi getDevice() {
        // Requires the host to be a DeviceActivity; any other host fails the cast.
        return ((DeviceActivity) getActivity()).getDeviceApi();
    }

    @Override
    public void onClick(final View view) {
        // The picker opens on the date currently held by the calendar that was tapped.
        Calendar c;
        if (view.getId() == R.id.btn_stat_start) {
            c = startDate;
        } else if (view.getId() == R.id.btn_stat_stop) {
            c = endDate;
        } else {
            return;
        }

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Builds local midnight of the picked day. set(year, month, day, 0, 0) takes the
                // picker's zero-based month, and the seconds and milliseconds were zeroed before
                // it.
                Calendar newDate = Calendar.getInstance();
                newDate.set(Calendar.HOUR_OF_DAY, 0);
                newDate.set(Calendar.MINUTE, 0);
                newDate.set(Calendar.SECOND, 0);
                newDate.set(Calendar.MILLISECOND, 0);
                newDate.set(year, month, day, 0, 0);

                // Keeps start before end. If start is set to day 12 while end is midnight of day
                // 10, end moves to midnight of day 13. A stop date before start pulls start back
                // to one day before it. A picked end is midnight, so that day's own hours fall
                // outside the range.
                if (view.getId() == R.id.btn_stat_start) {
                    startDate = newDate;
                    if (endDate.getTimeInMillis() < startDate.getTimeInMillis()) {
                        endDate.setTimeInMillis(startDate.getTimeInMillis());
                        endDate.add(Calendar.DAY_OF_YEAR, 1);
                    }
                } else if (view.getId() == R.id.btn_stat_stop) {
                    endDate = newDate;
                    if (endDate.getTimeInMillis() < startDate.getTimeInMillis()) {
                        startDate.setTimeInMillis(endDate.getTimeInMillis());
                        startDate.add(Calendar.DAY_OF_YEAR, -1);
                    }
                }
                // Reloads after either change, even when the adjacent date was moved as well.
                loadStatistics();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_statistics, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecoal_stat, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbarChart);
        ((DeviceActivity) getActivity()).setupActionBar(toolbar, getString(R.string.statistics));

        startButton = view.findViewById(R.id.btn_stat_start);
        startButton.setOnClickListener(this);
        stopButton = view.findViewById(R.id.btn_stat_stop);
        stopButton.setOnClickListener(this);

        // All five included layouts use the same id, txt_StatSummary, so each is looked up inside
        // its own include container.
        summaryViews = new TextView[]{
                view.findViewById(R.id.inc_summary1).findViewById(R.id.txt_StatSummary),
                view.findViewById(R.id.inc_summary2).findViewById(R.id.txt_StatSummary),
                view.findViewById(R.id.inc_summary3).findViewById(R.id.txt_StatSummary),
                view.findViewById(R.id.inc_summary4).findViewById(R.id.txt_StatSummary),
                view.findViewById(R.id.inc_summary5).findViewById(R.id.txt_StatSummary)
        };
        charts = new VenChart[]{
                view.findViewById(R.id.chartStat1),
                view.findViewById(R.id.chartStat2),
                view.findViewById(R.id.chartStat3)
        };
        // These calls fix the colour and label for each chart index used by loadStatistics.
        setupChart(charts[0], getResources().getColor(R.color.ecoal_stat_average_boiler_power), getString(R.string.average_boiler_power));
        setupChart(charts[1], getResources().getColor(R.color.ecoal_stat_average_cost), getString(R.string.average_cost));
        setupChart(charts[2], getResources().getColor(R.color.ecoal_stat_average_consumption), getString(R.string.average_consumption));

        setHasOptionsMenu(true);

        // Restored texts show the previous values until the next loadStatistics call replaces
        // them. With no saved state, the default is the last seven days.
        if (savedInstanceState != null) {
            String[] values = savedInstanceState.getStringArray("ARG_TXT");
            startButton.setText(values[0]);
            stopButton.setText(values[1]);
            summaryViews[0].setText(values[2]);
            summaryViews[1].setText(values[3]);
            summaryViews[2].setText(values[4]);
            summaryViews[3].setText(values[5]);
            summaryViews[4].setText(values[6]);

            startDate = Calendar.getInstance();
            startDate.setTimeInMillis(savedInstanceState.getLong("ARG_D1"));
            endDate = Calendar.getInstance();
            endDate.setTimeInMillis(savedInstanceState.getLong("ARG_D2"));
        } else {
            setDateRange(7);
        }
        return view;
    }
}
