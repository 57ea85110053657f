/*
 * Shows one local calendar day of archived device events in a list, fetched as XML over the API.
 * The fragment binds to DeviceService while resumed. Once connected, it takes the device's
 * DeviceApi and loads events. Pull-to-refresh and the menu actions (date picker, previous day,
 * next day, refresh) change or keep the calendar day and call loadEvents again. loadEvents builds
 * a one-day window, fetches and maps the rows on a worker thread, hands them to EventAdapter, then
 * clears the spinner on the UI thread. The selected day survives recreation through the
 * saved-state bundle.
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

public class EventLogFragment extends Fragment {
    private RecyclerView eventList;
    private EventAdapter adapter;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Midnight at the start of the displayed day, in the default time zone. It is saved under
     * "date" and is the base of every load window.
     */
    private Calendar calendar;
    private TextView dateText;
    /**
     * Medium locale date format, used only for the header text above the list.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Null until the service connects and again after it disconnects. loadEvents returns early
     * while it is null.
     */
    private DeviceApi deviceApi;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DeviceService.LocalBinder binder = (DeviceService.LocalBinder)service;
            deviceApi = binder.getService().getDevice();

            // Loading starts here rather than in onCreateView because deviceApi only exists after
            // binding. Each resume binds again, so each return to the screen reloads the current
            // day.
            loadEvents();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            deviceApi = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_event_list, container, false);

        ((DeviceActivity)getActivity()).setupActionBar((Toolbar)result.findViewById(R.id.toolbar), getString(R.string.devmenu_events));

        eventList = result.findViewById(R.id.rv_eventlist);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        eventList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        eventList.setLayoutManager(layoutManager);

        adapter = new EventAdapter();
        eventList.setAdapter((adapter));

        refreshLayout = result.findViewById(R.id.contentView);
        // A pull gesture reloads the same day without moving the calendar.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEvents();
            }
        });

        setHasOptionsMenu(true);

        // Truncating to midnight makes the window start at the beginning of the day; for example,
        // a current time of 14:37 becomes 00:00:00.000.
        calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // A restored value replaces the truncated now. Stored values are midnights, because only
        // truncation, the picker and whole-day steps ever set the calendar.
        if(savedInstanceState != null) {
            calendar.setTimeInMillis(savedInstanceState.getLong("date"));
        }

        dateText = result.findViewById(R.id.txt_event_current_date);

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_alarms_events, menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored as epoch millis so onCreateView can restore the exact day after recreation.
        outState.putLong("date", calendar.getTimeInMillis());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binding in onResume pairs with unbinding in onPause, so the service connection exists
        // only while the fragment is visible.
        Intent intent = new Intent(getActivity(), DeviceService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onPause() {
        super.onPause();

        getActivity().unbindService(serviceConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ae_calendar: {
                // The listener argument is null; the chosen date is read from the DatePicker when
                // the positive button is clicked. The picker starts at the current day.
                final DatePickerDialog dialog = new DatePickerDialog(getActivity(), null,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A new GregorianCalendar built from year, zero-based month and day is
                        // midnight in the default zone, matching the truncation done in
                        // onCreateView.
                        calendar = new GregorianCalendar(dialog.getDatePicker().getYear(),
                                dialog.getDatePicker().getMonth(),
                                dialog.getDatePicker().getDayOfMonth());

                        loadEvents();
                    }
                });

                // Cancelling does nothing, so the previous day stays selected and nothing is
                // reloaded.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                dialog.show();

                break;
            }

            case R.id.action_ae_refresh:
                loadEvents();
                break;

            case R.id.action_ae_prev: {
                // Adding to DAY_OF_MONTH rolls across month and year boundaries; for example, 1
                // March minus one day becomes the last day of February.
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                loadEvents();

                break;
            }

            case R.id.action_ae_next: {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                loadEvents();

                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests the events between the selected midnight and the next one, then swaps them into the
     * list. Calls made before the service connects are ignored.
     */
    private void loadEvents() {
        if(deviceApi == null) {
            return;
        }

        // The clones fix the window for the worker thread, even if the menu moves calendar
        // meanwhile. Adding one day gives the next local midnight, so a daylight-saving change day
        // spans 23 or 25 hours.
        final Calendar dayStart = (Calendar) calendar.clone();
        final Calendar dayEnd = (Calendar) calendar.clone();
        dayEnd.add(Calendar.DAY_OF_YEAR, 1);

        // The header shows the new day at once, before the fetch finishes.
        dateText.setText(dateFormat.format(calendar.getTime()));

        adapter.notifyDataSetChanged();
        // The spinner stays on until the runnable below or showError turns it off.
        refreshLayout.setRefreshing(true);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Window bounds are sent in UTC. For example, local midnight in a UTC+2 zone
                    // is sent as 22:00:00 of the previous date. The space in the pattern is
                    // URL-encoded.
                    SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    apiDateFormat.setTimeZone(TimeZone.getTimeZone("utc"));

                    String apiCall = "geteventsarchive&id=" + deviceApi.getDeviceId() +
                            "&start=" + URLEncoder.encode(apiDateFormat.format(dayStart.getTime())) +
                            "&stop=" + URLEncoder.encode(apiDateFormat.format(dayEnd.getTime()));

                    ApiClient api = MyApp.getApiClient();

                    Document doc = api.fetchXml(ApiClient.apiUrl + apiCall);
                    NodeList events = doc.getDocumentElement().getElementsByTagName("row");

                    final ArrayList<EventRow> rows = new ArrayList<>();

                    for(int i = 0; i < events.getLength(); i++) {
                        Element node = (Element) events.item(i);
                        EventRow row = new EventRow();

                        // Row dates are parsed with the same UTC pattern. A malformed date throws
                        // and abandons the whole load, not just that row.
                        row.date = apiDateFormat.parse(node.getAttribute("date"));

                        // A non-numeric vid likewise throws NumberFormatException and abandons the
                        // load.
                        DeviceParam register = deviceApi.getRegister(Integer.parseInt(node.getAttribute("vid")), node.getAttribute("tid"));

                        // Rows whose vid/tid pair has no register in deviceApi are skipped through
                        // the else branch, so they never appear in the list.
                        if(register != null ) {
                            row.deviceName = register.node.name + " / " + register.node.description;
                            row.registerName = register.label;

                            // For enum and alarm registers, the value becomes the label of the
                            // choice whose value equals nvalue. If none matches, value stays null.
                            // If several match, the last one wins.
                            if(register.getType().equals("enum") || register.getType().equals("alarm")) {
                                for(DeviceParam.ChoiceEntry entry : register.getChoices()) {
                                    if(entry.value.equals(node.getAttribute("nvalue"))) {
                                        row.value = entry.label;
                                    }
                                }
                            } else {
                                // Other types show the raw value and the unit; for example, nvalue
                                // "55" with unit "°C" gives "55 °C".
                                row.value = node.getAttribute("nvalue") + " " + register.unit;
                            }
                        } else {
                            continue;
                        }

                        rows.add(row);
                    }

                    // The UI runnable below replaces the adapter's list reference with setEvents and
                    // refreshes the list, unless another day was picked meanwhile: that day's load
                    // fills the list.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(dayStart.getTimeInMillis() != calendar.getTimeInMillis()) {
                                return;
                            }

                            adapter.setEvents(rows);
                            adapter.notifyDataSetChanged();
                            refreshLayout.setRefreshing(false);

                            View view = getView();

                            // The message appears only for an empty result. The view check covers
                            // a fragment whose view is already gone.
                            if(rows.size() == 0 && view != null) {
                                Snackbar snackbar = Snackbar.make(view, R.string.msg_NoDataInAGivenPeriod, Snackbar.LENGTH_LONG);

                                snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });

                                snackbar.show();
                            }
                        }
                    });

                } catch (Exception e) {
                    // Network, XML, number and date errors all end here. The exception text is
                    // shown in a snackbar.
                    e.printStackTrace();

                    showError(e.getMessage());
                }
            }
        })).start();

    }

    /**
     * Turns the spinner off and posts a snackbar with the message to the UI thread, so it can be
     * called from the worker thread. The try catches failures thrown while scheduling; a view
     * already gone gets no snackbar.
     */
    private void showError(final String message) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);

                    View view = getView();

                    if(view == null) {
                        return;
                    }

                    Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);

                    snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    snackbar.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds EventRow objects to row views. The list is replaced wholesale by setEvents rather than
     * edited in place.
     */
    class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {
        private ArrayList<EventRow> events = new ArrayList<>();
        /**
         * Uses the device's 12- or 24-hour setting. Only the time is shown, since every row falls
         * on the displayed day.
         */
        private DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        public class EventViewHolder extends RecyclerView.ViewHolder {
            public TextView dateView;
            public TextView deviceView;
            public TextView registerView;
            public TextView valueView;

            public EventViewHolder(View v) {
                super(v);

                dateView = v.findViewById(R.id.event_list_row_Date);
                deviceView = v.findViewById(R.id.event_list_row_DeviceName);
                registerView = v.findViewById(R.id.event_list_row_RegisterName);
                valueView = v.findViewById(R.id.event_list_row_Value);
            }
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_event_list_row, parent, false);
            return new EventViewHolder(v);
        }

        public void setEvents(ArrayList<EventRow> events) {
            this.events = events;
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position){
            EventRow row = events.get(position);

            // The UTC-parsed instant is formatted in the default zone, so times show as local
            // time.
            holder.dateView.setText(timeFormat.format(row.date));
            holder.deviceView.setText(row.deviceName);
            holder.registerView.setText(row.registerName);
            holder.valueView.setText(row.value);
        }

        @Override
        public int getItemCount(){
            return events.size();
        }
    }

    /**
     * One display line of the list. value may be null when an enum or alarm value matches no
     * choice.
     */
    class EventRow {
        public Date date;
        public String deviceName;
        public String registerName;
        public String value;
    }
}
