/*
 * Shows one day of archived device readings as a line chart, laid out by the chosen ChartSchema.
 * Device access comes from binding DeviceService: onResume binds and onPause unbinds. Once connected, the
 * fragment draws the chart and reloads the schema list from the API on a worker thread. A side
 * drawer lists local and remote schemas, and picking one loads it and calls refreshChart.
 * refreshChart sets up both vertical axes, adds one line per schema register, fetches the day's
 * archive in UTC, fills the lines and redraws on the UI thread. Menu actions change the day, open
 * the editor activity or share a rendered image.
 */
package com.teldevio.android.app.chart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiClient;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.esterownik.android.ecoal.R;
import pl.dorbezo.android.chart.ChartStyle;
import pl.dorbezo.android.chart.VenChart;
import pl.dorbezo.android.chart.axis.Axis;
import pl.dorbezo.android.chart.axis.VerticalAxis;
import pl.dorbezo.android.chart.series.DataSeries;
import pl.dorbezo.android.chart.series.LineSeriesRenderer;

public class ChartFragment extends Fragment {

	/**
	 * Local midnight of the displayed day. It is the start of the one-day window that refreshChart
	 * fetches.
	 */
	private Calendar selectedDate;
	private TextView dateLabel;
	private VenChart chart;
	/**
	 * Set when the service binds and set to null in onPause. refreshChart and the drawer's remote load
	 * read it, so they need a live binding.
	 */
	private DeviceApi connection;
	/**
	 * Stays null until a schema is picked or restored. While it is null, refreshChart does nothing
	 * and the edit action is disabled.
	 */
	private ChartSchema schema = null;
	private final static String ARG_CHART_SCHEMA = "ARG_CHART_SCHEMA";
	private final static String ARG_SELECTED_DATE = "ARG_SELECTED_DATE";


	private DrawerLayout drawer;
	private ListView schemaList;
	/**
	 * Created near the end of onCreateView with the device index from the hosting activity.
	 */
	private SchemaDatabase schemaStore;
	/**
	 * Filled from the database when the view is created, then from the API once the service
	 * connects.
	 */
	private ChartSchemaAdapter sourceAdapter;
	/**
	 * Counts the refreshes started on the UI thread. Only the latest one puts its lines on the chart.
	 */
	private int refreshCount = 0;


	public ChartFragment() {
	}

	/**
	 * connection must be assigned before refreshChart and the background list load, because both
	 * read it. The adapter is notified on the UI thread because the load runs on a worker thread.
	 */
	private ServiceConnection sConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			DeviceService.LocalBinder localBinder = (DeviceService.LocalBinder) binder;
			connection = localBinder.getService().getDevice();
			refreshChart();
			new Thread(new Runnable() {
				@Override public void run() {
					try {
						sourceAdapter.loadFromApi(MyApp.getApiClient(), connection.getDeviceId());
						getActivity().runOnUiThread(new Runnable() {
							@Override public void run() {
								sourceAdapter.notifyDataSetChanged();
							}
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).start();
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};



	/**
	 * Builds a renderer and returns it. tolerance works out to
	 * 600000, which is ten minutes against the millisecond timestamps that refreshChart passes to
	 * addValue.
	 */
	private LineSeriesRenderer createLine( String id, String title, int color, int width, int axis ) {
		LineSeriesRenderer line = new LineSeriesRenderer();
		line.setTag(id);
		line.yAxisIndex = axis;
		line.strokeWidth = width;
		line.name = title;
		line.setColor(color);
		line.unit = "";
		line.tolerance = 10 * 60 * 1000.0f;
		line.shadowEnabled = false;
		line.shadowColor = Color.BLACK;
		line.visible = true;
		return line;
	}

	/**
	 * Reads the id from the hosting DeviceActivity, so this fragment must be hosted by that
	 * activity.
	 */
	private int getDeviceIndex() {
	    return ((DeviceActivity)getActivity()).getDeviceId();
	}

	/**
	 * Rebuilds the whole chart for the current schema and selectedDate. The network fetch and
	 * parsing run on a new thread into a list of new lines, while swapping them onto the chart,
	 * the redraw and the dialog dismissal are posted back to the UI thread.
	 */
	private void refreshChart() {
		if (schema == null) return;
 
		DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
		dateLabel.setText(df.format(selectedDate.getTime()) + " / " + schema.chartName);


		// The dialog cannot be cancelled and stays up until the worker posts the redraw or fails.
		final AlertDialog progressDialog = ((DeviceActivity) getActivity()).createProgressDialog();
		progressDialog.setTitle(schema.chartName);
		progressDialog.setMessage(getString(R.string.PleaseWait));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		final int refresh = ++refreshCount;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The new lines replace the old ones only once they are filled, so lines
					// from the previous schema or day do not remain.
					final ArrayList<DataSeries> lines = new ArrayList<DataSeries>();
					// A NaN limit in the schema means auto-scaling. Any other value is applied as
					// a fixed manual limit.
					if (Double.isNaN(schema.leftAxis.minValue)) {
						chart.leftAxes.get(0).minMode = Axis.Mode.Auto;
					} else {
						chart.leftAxes.get(0).minMode = Axis.Mode.Manual;
						chart.leftAxes.get(0).manualMin = schema.leftAxis.minValue;
					}
					if (Double.isNaN(schema.leftAxis.maxValue)) {
						chart.leftAxes.get(0).maxMode = Axis.Mode.Auto;
					} else {
						chart.leftAxes.get(0).maxMode = Axis.Mode.Manual;
						chart.leftAxes.get(0).manualMax = schema.leftAxis.maxValue;
					}
					chart.leftAxes.get(0).color = schema.leftAxis.axisColor;
					chart.leftAxes.get(0).showTitle = true;
					chart.leftAxes.get(0).title = schema.leftAxis.axisName;
					// leftAxes index 1 is the second vertical axis, which onCreateView adds and
					// places on the right. For that reason it takes schema.rightAxis.
					if (Double.isNaN(schema.rightAxis.minValue)) {
						chart.leftAxes.get(1).minMode = Axis.Mode.Auto;
					} else {
						chart.leftAxes.get(1).minMode = Axis.Mode.Manual;
						chart.leftAxes.get(1).manualMin = schema.rightAxis.minValue;
					}
					if (Double.isNaN(schema.rightAxis.maxValue)) {
						chart.leftAxes.get(1).maxMode = Axis.Mode.Auto;
					} else {
						chart.leftAxes.get(1).maxMode = Axis.Mode.Manual;
						chart.leftAxes.get(1).manualMax = schema.rightAxis.maxValue;
					}
					chart.leftAxes.get(1).color = schema.rightAxis.axisColor;
					chart.leftAxes.get(1).showTitle = true;
					chart.leftAxes.get(1).title = schema.rightAxis.axisName;

					// Registers whose value the device does not report are skipped. The series id
					// has the form paramId_subId, so paramId 3 with subId "t1" becomes "3_t1" and
					// is read later from the attribute "c_3_t1". Thickness is scaled by screen
					// density: thickness 2 at density 3.0 gives 6 pixels.
					for (int i = 0; i < schema.params.size(); i++) {
						ChartSchema.ChartSchemaRegister si = schema.params.get(i);
						DeviceParam param = connection.getDevice(si.paramId).findValue(si.subId);
						if (param == null) continue;
						lines.add(createLine(
							 si.paramId + "_" + si.subId,
							 param.label + "[" + param.unit + "]",
							 si.color,
							 (int) (si.thickness * getResources().getDisplayMetrics().density),
							 si.axis
						));
					}

					// The window runs from selectedDate to exactly one day later.
					Calendar endTime = (Calendar) selectedDate.clone();
					endTime.add(Calendar.DAY_OF_YEAR, 1);



					// Bounds are sent in UTC. Local midnight in a UTC+2 zone is therefore sent as
					// 22:00:00 on the previous date.
					SimpleDateFormat queryFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					queryFormat.setTimeZone(TimeZone.getTimeZone("utc"));

					String query = "getfloatarchive&id=" + connection.getDeviceId() + "&list=" + schema.getParamIdsString() +
							"&start=" + URLEncoder.encode(queryFormat.format(selectedDate.getTime())) + "&stop=" + URLEncoder.encode(queryFormat.format(endTime.getTime()));
					Document doc = MyApp.getApiClient().fetchXml(ApiClient.apiUrl + query);
					NodeList rows = doc.getDocumentElement().getElementsByTagName("row");
					RemoteLogger.logTrace("", "NodeList: " + rows.getLength());

					// Row dates are parsed in UTC as well, so the timestamps line up with the
					// requested window.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					df.setTimeZone(TimeZone.getTimeZone("utc"));
					Date date;
					for (int i = 0; i < rows.getLength(); i++) {
						Element row = (Element) rows.item(i);
						try {
							// A row whose date does not parse is skipped whole by the
							// ParseException handler.
							date = df.parse(row.getAttribute("date"));
							for (int j = 0; j < lines.size(); j++) {
								// A missing or non-numeric column leaves NaN, so every series
								// still gets one point per row.
								float val = Float.NaN;
								try {
									val = Float.parseFloat(row.getAttribute("c_" + lines.get(j).getTag().toString()));
								} catch (Exception ex) { }
								lines.get(j).addValue(date.getTime(), val);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
									

					// The line swap, the chart redraw and the dialog dismissal must run on the UI
					// thread. A refresh started later makes this one's lines stale.
					getActivity().runOnUiThread(new Runnable() { @Override public void run() {
						if (refresh == refreshCount) { chart.series.clear(); chart.series.addAll(lines); chart.redraw(); }
						progressDialog.dismiss(); } });
				} catch (Exception ex) {
					// A screen left meanwhile has no activity, and its dialog went with it.
					Activity activity = getActivity();
					if (activity != null)
						activity.runOnUiThread(new Runnable() { @Override public void run() { progressDialog.dismiss(); } });
				}
			}
		}).start();
		
	}

	private void showDatePicker() {
		// No date listener is passed. The new date is applied only through the OK button below.
		final DatePickerDialog datePicker = new DatePickerDialog(this.getActivity(), null, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
		datePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// Built from year, month and day only, so the time fields are zero and
				// selectedDate stays at midnight.
				selectedDate = new GregorianCalendar(datePicker.getDatePicker().getYear(), datePicker.getDatePicker().getMonth(), datePicker.getDatePicker().getDayOfMonth());
				refreshChart();
			}
		});
		datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
			}
		});
		datePicker.setCancelable(true);
		datePicker.setCanceledOnTouchOutside(true);
		datePicker.show();
	}

	/**
	 * Renders the chart into a 2000 by 1000 bitmap, writes it to the app's cache folder and
	 * offers the file through an ACTION_SEND chooser (a content URI of the app's FileProvider).
	 * Any failure is only printed.
	 */
	private void shareChart() {
		try {
			File f = new File(getActivity().getCacheDir(), "frog.png");
			RemoteLogger.logTrace("", "Save to: " + f.getPath());
			FileOutputStream fos = new FileOutputStream(f);
			Bitmap bitmap = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
			chart.renderChart(bitmap, false);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();

			Intent share = new Intent(Intent.ACTION_SEND);

			share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			share.setType("image/*");

			// Add data to the intent, the receiving app will decide
			// what to do with it.
			share.putExtra(Intent.EXTRA_TEXT, "");

			share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".files", f));
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(share);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_chart_schema_prev) {
			// Previous and next move selectedDate by one day and reload the chart.
			selectedDate.add(Calendar.DAY_OF_MONTH, -1);
			refreshChart();
		} else if (id == R.id.action_chart_schema_next) {
			selectedDate.add(Calendar.DAY_OF_MONTH, 1);
			refreshChart();
		} else if (id == R.id.action_chart_schema_calendar) {
			showDatePicker();
		} else if (id == R.id.action_chart_schema_load) {
			drawer.openDrawer(schemaList);
		} else if (id == R.id.action_chart_share) {
			shareChart();
			return true;
		}  else if (id == R.id.action_chart_add) {
			Intent intent = new Intent(getActivity(), ChartSchemaActivity.class);
			// Adding and editing both use request code 0. onActivityResult handles that code when
			// the editor returns.
			intent.putExtra("ChartSchema", (Parcelable) new ChartSchema());
			startActivityForResult(intent, 0);
			return true;
		} else if (id == R.id.action_chart_edit) {
			Intent intent = new Intent(getActivity(), ChartSchemaActivity.class);
			intent.putExtra("ChartSchema", (Parcelable) schema);
			startActivityForResult(intent, 0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() { 
		super.onPause();
		// Undoes the binding made in onResume and drops the device reference.
		getActivity().unbindService(sConn);
		connection = null;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Editing needs a loaded schema.
		menu.findItem(R.id.action_chart_edit).setEnabled(schema != null);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent intent = new Intent(getActivity(), DeviceService.class);
		getActivity().bindService(intent, sConn, Context.BIND_AUTO_CREATE);
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) {
		// Saves the schema and day so that onCreateView can restore them instead of opening the
		// drawer.
		outState.putParcelable(ARG_CHART_SCHEMA, schema);
		outState.putLong(ARG_SELECTED_DATE, selectedDate.getTimeInMillis());
		super.onSaveInstanceState(outState); 
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) { // if result is OK
				// The edited schema is stored, the drawer list is reloaded from the database, and
				// the chart is redrawn.
				schema = data.getParcelableExtra("ChartSchema");
				schemaStore.saveSchema(schema);
				sourceAdapter.loadFromDatabase(getDeviceIndex());
				sourceAdapter.notifyDataSetChanged();

				refreshChart();
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.chart_fragment, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_chart, container, false);

		//Set up toolbar
		((DeviceActivity)getActivity()).setupActionBar((Toolbar) rootView.findViewById(R.id.toolbarChart), getString(R.string.devmenu_chart));

		dateLabel = (TextView) rootView.findViewById(R.id.txt_chart_current_date);
		chart = (VenChart) rootView.findViewById(R.id.chartMain);
		// The second vertical axis added below is placed on the right. refreshChart relies on
		// leftAxes having exactly these two entries.
		chart.touchMode = VenChart.TouchMode.SingleTouch;
		chart.serieListEnabled = false;

		ChartStyle style = chart.style;
		// These colours have zero alpha, so axis lines, grid, label backgrounds and legend are not
		// visible.
		style.axisColor = 0x00FFFFFF;
		style.gridColor = 0x00FFFFFF;
		style.labelColor = Color.TRANSPARENT;
		style.textColor = Color.BLACK;
		style.showLabels = true;
		style.legendColor = Color.TRANSPARENT;

		chart.leftAxes.get(0).setMarginPercent(20);
		chart.leftAxes.get(0).setPadding(1d);
		chart.leftAxes.add(new VerticalAxis(chart));
		chart.leftAxes.get(1).setMarginPercent(20);
		chart.leftAxes.get(1).setPadding(1d);
		chart.leftAxes.get(1).position = Axis.Position.Right;

		chart.bottomAxes.get(0).setMarginPercent(2);
		chart.bottomAxes.get(0).dateFormat = "HH:mm";
		chart.bottomAxes.get(0).secondDateFormat = "dd MMM";

		chart.redraw();


		// Starts on today, truncated to local midnight.
		selectedDate = Calendar.getInstance();
		selectedDate.set(Calendar.HOUR_OF_DAY, 0);
		selectedDate.set(Calendar.MINUTE, 0);
		selectedDate.set(Calendar.SECOND, 0);
		selectedDate.set(Calendar.MILLISECOND, 0);
		setHasOptionsMenu(true);

		drawer = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
		schemaList = (ListView) rootView.findViewById(R.id.chart_right_menu);

		sourceAdapter = new ChartSchemaAdapter(getActivity());
		sourceAdapter.loadFromDatabase(getDeviceIndex());
		schemaList.setAdapter(sourceAdapter);
		// A local schema is parsed from its stored XML. A remote one is fetched with
		// getuserdataxml on a worker thread, and then refreshChart runs on the UI thread.
		schemaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				drawer.closeDrawers();
				try {
					final ChartSchemaAdapter.SchemaItem si = (ChartSchemaAdapter.SchemaItem) sourceAdapter.getItem(position);
					if (si.isLocal) {
						schema = new ChartSchema();
						schema.id = si.schemaId;
						schema.fromXml(si.data);
						refreshChart();
					} else {
						final AlertDialog progressDialog = ((DeviceActivity) getActivity()).createProgressDialog();
						progressDialog.setTitle(R.string.app_name);
						progressDialog.setMessage(getString(R.string.PleaseWait));
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();

						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									String q = "getuserdataxml&id=" + connection.getDeviceId() + "&udid=" + si.schemaId;
									Document doc = MyApp.getApiClient().fetchXml(ApiClient.apiUrl + q);
									schema = new ChartSchema();
									schema.fromDocument(doc);
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											refreshChart();
										}
									});
								} catch (Exception ex) {
									ex.printStackTrace();
									Activity activity = getActivity();
									if (activity != null)
										activity.runOnUiThread(new Runnable() { @Override public void run() { progressDialog.dismiss(); } });
								}
							}
						}).start();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// Only local schemas can be deleted, after a confirmation. If the displayed schema is
		// deleted, it stays on screen with id -1. The long press is always consumed.
		schemaList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
				final ChartSchemaAdapter.SchemaItem si = (ChartSchemaAdapter.SchemaItem) sourceAdapter.getItem(position);
				if (si.isLocal) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(si.name);
					builder.setTitle("Are you sure to delete: " + si.name + "?");

					builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (schema != null && schema.id == si.schemaId)
								schema.id = -1;
							schemaStore.deleteSchema(si.schemaId);
							sourceAdapter.loadFromDatabase(getDeviceIndex());
							sourceAdapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					});
					builder.show();
				}
				return true;
			}
		});

		// Created before any list callback can fire, since those callbacks use it.
		schemaStore = new SchemaDatabase(getDeviceIndex(), getActivity());

		// On a fresh start the drawer opens so the user can pick a schema. On restore, the saved
		// schema and day are used.
		if (savedInstanceState != null) {
			schema = savedInstanceState.getParcelable(ARG_CHART_SCHEMA);
			selectedDate.setTimeInMillis(savedInstanceState.getLong(ARG_SELECTED_DATE));
		} else drawer.openDrawer(schemaList);

		return rootView;
	}

}
