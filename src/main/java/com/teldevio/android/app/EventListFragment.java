/*
 * Shows one day of alarm changes for the current device. onResume binds DeviceService, and when it
 * connects, the fragment takes the DeviceApi and calls loadEvents. loadEvents sends the day's UTC
 * range to the API on a worker thread and turns each archive row's bit changes into EventRows. It
 * then hands the list to the adapter on the UI thread. currentDate is the shared state: the menu
 * actions, the date picker and saved state all change it. onCreateView must have set currentDate,
 * the adapter and refreshLayout before the service connects and loading begins.
 */
package com.teldevio.android.app;

import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.teldevio.android.app.api.ApiClient;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.api.DeviceService;

import java.net.URLEncoder;
import java.text.DateFormat;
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

public class EventListFragment extends Fragment {
    /**
     * One list line, built by loadEvents from one choice bit of one archive row.
     */
    class EventRow {
        public Date date;
        public String deviceName;
        public String message;
        // true when the alarm occurred, false when it was relieved
        public boolean occurred = true;
        /**
         * Copied from the choice's levelIndex and used as an index into alarmIcons, so only values
         * 0 to 5 have an icon.
         */
        public int level = 0;
    }

    /**
     * Holds whatever list setItems last received. It does not notify itself, so the caller must
     * call notifyDataSetChanged afterwards, as loadEvents does on the UI thread.
     */
    class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventRowHolder> {
        private ArrayList<EventRow> items = new ArrayList<EventRow>();

        public class EventRowHolder extends RecyclerView.ViewHolder {
            public TextView dateView, deviceNameView, registerNameView, valueView;
            public ImageView iconView;

            public EventRowHolder(View itemView) {
                super(itemView);
                dateView = (TextView) itemView.findViewById(R.id.event_list_row_Date);
                deviceNameView = (TextView) itemView.findViewById(R.id.event_list_row_DeviceName);
                registerNameView = (TextView) itemView.findViewById(R.id.event_list_row_RegisterName);
                // The register name is hidden in every row; only time, device and message are
                // shown.
                registerNameView.setVisibility(View.GONE);
                valueView = (TextView) itemView.findViewById(R.id.event_list_row_Value);
                iconView = (ImageView) itemView.findViewById(R.id.img_AlarmLevel);
            }
        }

        /**
         * Drawables indexed by EventRow.level, from level 0 to level 5.
         */
        int[] alarmIcons = {
                R.drawable.img_alarm_level_0,
                R.drawable.img_alarm_level_1,
                R.drawable.img_alarm_level_2,
                R.drawable.img_alarm_level_3,
                R.drawable.img_alarm_level_4,
                R.drawable.img_alarm_level_5
        };


        @Override
        public void onBindViewHolder(EventRowHolder holder, int position) {
            EventRow row = items.get(position);
            // timeFormat belongs to the fragment and is set in onCreateView. Only the time is
            // printed, because every row lies within the one selected day.
            holder.dateView.setText(timeFormat.format(row.date));
            holder.deviceNameView.setText(row.deviceName);
            holder.valueView.setText(row.message);
            // Opaque ARGB colours: dark red for an alarm that occurred, dark green for one that
            // was relieved.
            holder.valueView.setTextColor(row.occurred ? 0xFF880000 : 0xFF008800);
            // A level outside 0 to 5 throws ArrayIndexOutOfBoundsException. The exception is
            // caught and printed, and the row is bound without setting the icon.
            try {
                holder.iconView.setImageResource(alarmIcons[row.level]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public EventRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the item view itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_event_list_row, parent, false);
            ((ImageView) v.findViewById(R.id.img_AlarmLevel)).setVisibility(View.VISIBLE);
            return new EventRowHolder(v);
        }

        public void setItems(ArrayList<EventRow> items) {
            this.items = items;
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    private LinearLayoutManager layoutManager;
    private RecyclerView eventList;
    private EventListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private Snackbar snackbar;
    private Calendar currentDate;
    private DeviceApi deviceApi;
    private java.text.DateFormat timeFormat;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast holds only for DeviceService's in-process LocalBinder.
            DeviceService.LocalBinder binder = (DeviceService.LocalBinder) service;
            deviceApi = binder.getService().getDevice();

            // Loading starts as soon as the device is known. Because onResume binds again after
            // every pause, each return to the screen reloads the list.
            loadEvents();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            deviceApi = null;
        }

    };

    private void loadEvents() {
        // Copies are taken so the worker thread keeps fixed bounds even if a menu action moves
        // currentDate while the request runs.
        final Calendar nextDay = (Calendar) currentDate.clone();
        final Calendar dayStart = (Calendar) currentDate.clone();
        // The range runs from the start of the selected day to the same time on the next day. Both
        // ends are sent in UTC, so local midnight at UTC+2 goes out as 22:00 of the previous day.
        nextDay.add(Calendar.DAY_OF_YEAR, 1);
        java.text.DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        ((TextView) getView().findViewById(R.id.txt_event_current_date)).setText(dateFormat.format(currentDate.getTime()));

        // The spinner stays on until the UI-thread callback or showError turns it off. Any earlier
        // no-data snackbar is dismissed so it does not describe another day.
        refreshLayout.setRefreshing(true);
        if (snackbar != null) snackbar.dismiss();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The same UTC format writes the range bounds and later parses each row's date
                    // attribute, so both sides are read as UTC.
                    SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    apiDateFormat.setTimeZone(TimeZone.getTimeZone("utc"));
                    String query = "getalarmsarchive&id=" + deviceApi.getDeviceId() +
                            "&start=" + URLEncoder.encode(apiDateFormat.format(dayStart.getTime())) +
                            "&stop=" + URLEncoder.encode(apiDateFormat.format(nextDay.getTime()));
                    // Any failure here, or while parsing below, ends the whole load in the catch
                    // block, which reports it through showError.
                    Document doc = MyApp.getApiClient().fetchXml(ApiClient.apiUrl + query);
                    NodeList nl = doc.getDocumentElement().getElementsByTagName("row");
                    final ArrayList<EventRow> events = new ArrayList<>();
                    for (int i = 0; i < nl.getLength(); ++i) {
                        // A non-numeric vid, nvalue or ovalue makes parseInt throw, which abandons
                        // the whole day rather than one row. Rows whose register getRegister
                        // cannot find are skipped.
                        Element row = (Element) nl.item(i);
                        DeviceParam param = deviceApi.getRegister(
                                Integer.parseInt(row.getAttribute("vid")),
                                row.getAttribute("tid")
                        );
                        if (param == null) continue;

                        int newValue = Integer.parseInt(row.getAttribute("nvalue"));
                        int oldValue = Integer.parseInt(row.getAttribute("ovalue"));
                        // A bit set in the new value only marks an occurrence, set in the old value only a relief
                        for (DeviceParam.ChoiceEntry choice : param.getChoices()) {
                            EventRow er = new EventRow();
                            er.date = apiDateFormat.parse(row.getAttribute("date"));
                            er.deviceName = param.node.name + " / " + param.node.description;
                            er.level = choice.levelIndex;
                            if ((choice.getIntValue() & newValue) != 0 && (choice.getIntValue() & oldValue) == 0) {
                                er.occurred = true;
                                er.message = getString(R.string.alarm_occurrence, choice.label);
                                events.add(er);
                            } else if ((choice.getIntValue() & newValue) == 0 && (choice.getIntValue() & oldValue) != 0) {
                                er.occurred = false;
                                er.message = getString(R.string.alarm_relief, choice.label);
                                events.add(er);
                            }
                        }
                    }
                    // The adapter and views are touched only on the UI thread. If the fragment has
                    // been detached, getActivity returns null, and the resulting exception falls
                    // into the catch below.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setItems(events);
                            adapter.notifyDataSetChanged();
                            refreshLayout.setRefreshing(false);
                            // An empty result still replaces the old list, so the screen clears
                            // and the snackbar explains why.
                            if (events.size() == 0) {
                                snackbar = Snackbar
                                        .make(getView(), R.string.msg_NoDataInAGivenPeriod, Snackbar.LENGTH_SHORT);
                                // A non-null listener is needed for the OK action to appear;
                                // tapping it only dismisses the snackbar.
                                snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                });
                                snackbar.show();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showError(ex.getMessage());
                }
            }

        }).start();
    }

    private void showError(final String message) {
        try {
            // Returns without showing anything when the fragment is no longer attached, because
            // there is no activity to post to.
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                    final Snackbar aSnackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
                    aSnackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    aSnackbar.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Prev and next move currentDate by one day in place. loadEvents works on its own copies,
        // so a request already running is not disturbed.
        switch (item.getItemId()) {
            case R.id.action_ae_prev:
                currentDate.add(Calendar.DATE, -1);
                loadEvents();
                break;
            case R.id.action_ae_next:
                currentDate.add(Calendar.DATE, 1);
                loadEvents();
                break;
            case R.id.action_ae_refresh:
                loadEvents();
                break;
            case R.id.action_ae_calendar:
                // The dialog's date listener is null; the overridden positive button reads the
                // picker directly instead.
                final DatePickerDialog picker = new DatePickerDialog(getActivity(), null,
                        currentDate.get(Calendar.YEAR),
                        currentDate.get(Calendar.MONTH),
                        currentDate.get(Calendar.DATE)
                );
                picker.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The three-argument GregorianCalendar starts at local midnight, which
                        // keeps currentDate at the start of a day. DatePicker months are
                        // zero-based like Calendar months, so no adjustment is needed.
                        currentDate = new GregorianCalendar(
                                picker.getDatePicker().getYear(),
                                picker.getDatePicker().getMonth(),
                                picker.getDatePicker().getDayOfMonth()
                        );
                        loadEvents();
                    }
                });
                picker.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Canceled.
                    }
                });
                picker.setCancelable(true);
                picker.setCanceledOnTouchOutside(true);
                picker.show();
                break;
        }
        // Every item, handled or not, is still passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinding here pairs with the bind in onResume, so the fragment holds the service only
        // while it is resumed.
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = new Intent(getActivity(), DeviceService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as epoch millis and restored in onCreateView, so recreating the fragment keeps the
        // selected day.
        outState.putLong("date", currentDate.getTimeInMillis());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_alarms_events, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a DeviceActivity, because the action-bar setup below casts to it.
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);

        ((DeviceActivity) getActivity()).setupActionBar(
                (Toolbar) view.findViewById(R.id.toolbar),
                getString(R.string.devmenu_alarms)
        );

        eventList = (RecyclerView) view.findViewById(R.id.rv_eventlist);
        eventList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        eventList.setLayoutManager(layoutManager);
        adapter = new EventListAdapter();
        eventList.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.contentView);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEvents();
            }
        });
        // Without this call, onCreateOptionsMenu is not invoked and the day-navigation actions do
        // not appear.
        setHasOptionsMenu(true);

        // Defaults to local midnight today; a saved state, when present, overrides it.
        currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);

        if (savedInstanceState != null) {
            currentDate.setTimeInMillis(savedInstanceState.getLong("date"));
        }

        // The format follows the device's 12- or 24-hour setting.
        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        return view;
    }

}
