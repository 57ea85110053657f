/*
 * Feeds a ListView with two row kinds. Items with an empty group become header rows, and all
 * others become parameter rows. ParamItem holds display-ready strings and resources; its device
 * constructor derives them from the device's values. Callers fill the adapter with add and clear,
 * and getView renders each item, hiding any part whose text is empty or whose resource id is not
 * positive.
 */
package com.teldevio.android.app.rooms;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.android.app.api.AccessRight;
import com.teldevio.android.app.api.Device;
import com.teldevio.android.app.helpers.AppUtils;

import java.util.ArrayList;

import pl.esterownik.android.ecoal.R;

public class ParamListAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private ArrayList<ParamItem> items = new ArrayList<>();

    public static class ParamItem
    {
        public Device device;
        public String title;
        /**
         * An empty string here makes getView hide the matching TextView.
         */
        public String value = "";
        public String alarms = "";
        public String group = "";

        public Drawable icon = null;
        /**
         * -1 means no icon; getView shows the battery and signal images only for ids above 0.
         */
        public int signalRes = -1;
        public int batteryRes = -1;

        /**
         * The write default makes the edit icon appear unless a constructor sets another right.
         */
        public AccessRight access = AccessRight.write;

        /**
         * A header item: the empty group gives view type 0, and access is none.
         */
        public ParamItem(String title)
        {
            this.group = "";
            this.title = title;
            this.access = AccessRight.none;
        }

        public ParamItem(String group, String title)
        {
            this.group = group;
            this.title = title;
        }

        public ParamItem(String group, String title, String value, AccessRight access)
        {
            this.group = group;
            this.title = title;
            this.value = value;
            this.access = access;
        }

        public ParamItem(String group, String title, String value, Drawable icon, AccessRight access)
        {
            this.group = group;
            this.title = title;
            this.icon = icon;
            this.value = value;
            this.access = access;
        }

        public ParamItem(Context context, String group, String title, Device device)
        {
            this.device = device;
            this.group = group;
            this.title = title;

            // Only the "bero.sensor" model gets the sensor icon; every other model gets the head
            // icon.
            if(device.model.equals("bero.sensor")) icon = context.getResources().getDrawable(R.drawable.icon_trh);
            else icon = context.getResources().getDrawable(R.drawable.icon_head);

            // A missing reading becomes -1, which falls into the lowest icon bucket below.
            int battery = device.findValue("bat").getRawInt(-1);
            int signal = device.findValue("sig").getRawInt(-1);

            // Battery 61 or more gives level 3, 31 to 60 gives level 2, and anything else,
            // including -1, gives level 1. For example, 45 selects icon_battery_2.
            if(battery > 60) batteryRes = R.drawable.icon_battery_3;
            else if(battery > 30) batteryRes = R.drawable.icon_battery_2;
            else batteryRes = R.drawable.icon_battery_1;

            // Signal above 75 gives level 3, 41 to 75 gives level 2, and the rest give level 1.
            if(signal > 75) signalRes = R.drawable.icon_signal_3;
            else if(signal > 40) signalRes = R.drawable.icon_signal_2;
            else signalRes = R.drawable.icon_signal_1;

            String version = device.findValue("v").getDisplayValue();
            String temp = device.findValue("t").getDisplayValue();

            String[] alarms = device.findValue("alarm").getAlarmNames();

            String alarmsText = "";
            // Joins the alarm names with newlines and no leading separator, so ["A","B"] becomes
            // "A\nB". An empty array yields "", which hides the alarms view.
            for(int i = 0 ; i < alarms.length ; i++)
            {
                alarmsText += (alarmsText.isEmpty() ? "" : "\n") + alarms[i];
            }

            // Produces text of the form "temp (version)".
            this.value = temp + " (" + version + ")";
            this.alarms = alarmsText;
        }
    }

    public ParamListAdapter(Context c)
    {
        inflater = LayoutInflater.from(c);
    }

    public void add(ParamItem item)
    {
        items.add(item);
    }

    public void clear()
    {
        items.clear();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        // An empty group means header (type 0), anything else means a row (type 1).
        // getViewTypeCount returning 2 lets the ListView hand back a convertView of the same type
        // only.
        return ((ParamItem)getItem(position)).group.isEmpty() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        ParamItem p = (ParamItem) getItem(position);

        int type = getItemViewType(position);
        if(type == 0)
        {
            // Reusing convertView without checking its layout relies on that per-type recycling.
            // Inflating with a null parent lets the list supply the layout params.
            view = convertView == null? inflater.inflate(R.layout.param_item_header, null) : convertView;
            TextView txtHeader = view.findViewById(R.id.txt_param_header_name);
            txtHeader.setText(p.title);
        }
        else
        {
            view = convertView == null? inflater.inflate(R.layout.activity_room_config_rf_device_row, null) : convertView;
            View icon = view.findViewById(R.id.param_icon);
            icon.setVisibility(View.VISIBLE);

            AppUtils.applyTypeface(view.findViewById(R.id.param_name));
            AppUtils.applyTypeface(view.findViewById(R.id.param_value));

            TextView tvTitle = view.findViewById(R.id.param_name);
            tvTitle.setText(p.title);
            tvTitle.setVisibility(p.title.equals("") ? View.GONE : View.VISIBLE);

            TextView tvValue = view.findViewById(R.id.param_value);
            tvValue.setText(p.value);
            tvValue.setVisibility(p.value.equals("") ? View.GONE : View.VISIBLE);

            TextView tvAlarms = view.findViewById(R.id.param_alarms);
            tvAlarms.setText(p.alarms);
            tvAlarms.setVisibility(p.alarms.equals("") ? View.GONE : View.VISIBLE);

            // The image is cleared explicitly for a null icon, so a recycled row does not keep the
            // previous item's drawable.
            if(p.icon != null)
            {
                ImageView iv = view.findViewById(R.id.param_icon);
                iv.setImageDrawable(p.icon);
            }
            else
            {
                ImageView iv = view.findViewById(R.id.param_icon);
                iv.setImageDrawable(null);
            }

            ImageView iv = view.findViewById(R.id.param_edit);
            // The edit marker is shown only for write access.
            iv.setVisibility((p.access == AccessRight.write ? View.VISIBLE : View.GONE));

            // Visibility is set on every bind for the same recycling reason; the image is loaded
            // only when a real resource id is present.
            view.findViewById(R.id.param_battery).setVisibility((p.batteryRes > 0 ? View.VISIBLE : View.GONE));
            if(p.batteryRes > 0)
            {
                iv = view.findViewById(R.id.param_battery);
                iv.setImageResource(p.batteryRes);
            }

            view.findViewById(R.id.param_signal).setVisibility((p.signalRes > 0 ? View.VISIBLE : View.GONE));
            if(p.signalRes > 0)
            {
                iv = view.findViewById(R.id.param_signal);
                iv.setImageResource(p.signalRes);
            }
        }

        return view;
    }
}
