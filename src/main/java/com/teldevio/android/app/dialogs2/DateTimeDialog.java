/*
 * Lets the user pick a date and time for a register that holds a timestamp in seconds, and returns
 * the new timestamp. A single Calendar is the shared state. It starts from the argument value; the
 * date picker listener and onTimeChanged write into it, the today button replaces it, and
 * updateTabTexts mirrors it into the two tab titles. The tabs switch which picker is visible. On
 * OK the calendar is converted back to whole seconds and sent with the device and target ids to
 * the parent fragment, or else the activity, whichever is a ResponseListener.
 */
package com.teldevio.android.app.dialogs2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.helpers.CustomTabLayout;
import com.teldevio.android.app.helpers.ResponseListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.esterownik.android.ecoal.R;

public class DateTimeDialog extends DialogFragment {
    private DatePicker datePicker;
    private TimePicker timePicker;
    private CustomTabLayout tabLayout;
    private View contentView;
    private Calendar calendar;

    /**
     * Both formatters use the default locale, so the month abbreviation in the date tab follows
     * the device language.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMM dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    // Set while the time picker is updated programmatically, so its listener ignores the change
    private boolean updatingTime = false;

    /**
     * Only hour and minute are replaced; the date and seconds in the calendar stay as they were.
     */
    private void onTimeChanged(TimePicker view, int hour, int minutes) {
        if (!updatingTime) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minutes);
            updateTabTexts();
        }
    }

    /**
     * getRawLong(0) is stored as is; onCreateDialog treats it as seconds since the epoch.
     */
    public static DateTimeDialog newInstance(DeviceParam register) {
        DateTimeDialog dialog = new DateTimeDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", register.label);
        bundle.putString("tid", register.tid);
        bundle.putInt("vid", register.node.deviceId);
        bundle.putLong("value", register.getRawLong(0));
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Tab 0 shows the date and tab 1 the time. This needs both tabs added and the calendar set, so
     * it runs only after onCreateDialog has built them.
     */
    private void updateTabTexts() {
        tabLayout.getTabAt(0).setText(dateFormat.format(calendar.getTime()));
        tabLayout.getTabAt(1).setText(timeFormat.format(calendar.getTime()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        calendar = Calendar.getInstance();
        // A value of 0 or below keeps the current time from getInstance; otherwise seconds become
        // milliseconds, so 90 becomes 90000.
        if(getArguments().getLong("value") > 0) {
            calendar.setTimeInMillis(getArguments().getLong("value") * 1000);
        }

        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_datetime, null);
        tabLayout = contentView.findViewById(R.id.tabLayout);

        TabLayout.Tab tab;
        tab = tabLayout.newTab();
        tab.setText("DATA");
        tab.setTag(0);
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setText("GODZINA");
        tab.setTag(1);
        tabLayout.addTab(tab);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // INVISIBLE rather than GONE keeps both pickers in their place in the layout while
                // only one is shown.
                datePicker.setVisibility(tab.getPosition() == 0 ? View.VISIBLE : View.INVISIBLE);
                timePicker.setVisibility(tab.getPosition() == 1 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });


        datePicker = contentView.findViewById(R.id.ddt_calendar);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // init sets the date again and attaches the listener. Each later change copies year, month
        // and day into the calendar and leaves the time of day alone.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateTabTexts();
            }
        });

        timePicker = contentView.findViewById(R.id.ddt_timepicker);
        // Set before the listener is attached, so these initial calls cannot write back into the
        // calendar.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener((view, hour, minutes) -> onTimeChanged(view, hour, minutes));

        contentView.findViewById(R.id.ddt_btn_today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the calendar with the current time cut to the whole minute, so a result
                // sent after this has zero seconds.
                calendar = Calendar.getInstance();
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);

                datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                updatingTime = true;
                timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                updatingTime = false;
                updateTabTexts();
            }
        });

        updateTabTexts();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"));
        builder.setView(contentView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(getParentFragment() instanceof ResponseListener) {
                    ((ResponseListener)getParentFragment()).onResult(getArguments().getInt("vid"), getArguments().getString("tid"), Long.toString(calendar.getTimeInMillis() / 1000));
                } else if(getActivity() instanceof ResponseListener) {
                    ((ResponseListener)getActivity()).onResult(getArguments().getInt("vid"), getArguments().getString("tid"), Long.toString(calendar.getTimeInMillis() / 1000));
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return builder.create();
    }
}
