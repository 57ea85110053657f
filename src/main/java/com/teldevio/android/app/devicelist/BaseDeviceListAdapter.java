/*
 * Feeds a RecyclerView with remote devices grouped under privilege headers, with an optional add
 * row at the top. setDevices rebuilds allItems and inserts a header row wherever the privilege
 * level changes between consecutive devices, then calls filter, which copies the matching rows
 * into filteredItems. Every adapter callback reads only filteredItems. Each row's type (add
 * button, header or device) comes from isNew and kind, and onCreateViewHolder inflates the
 * matching layout. Taps and long presses on device rows, and presses on the add button, are
 * forwarded to the owning DeviceListActivity.
 */
package com.teldevio.android.app.devicelist;

import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.RemoteDevice;
import com.teldevio.android.app.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.esterownik.android.ecoal.R;

public class BaseDeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Full list in display order, including header rows and the optional add row built by
     * setDevices.
     */
    public ArrayList<RemoteDevice> allItems = new ArrayList<>();
    /**
     * Subset of allItems currently shown; every position RecyclerView passes in indexes into this
     * list.
     */
    protected ArrayList<RemoteDevice> filteredItems = new ArrayList<>();
    protected DeviceListActivity activity;
    /**
     * When true, setDevices puts an add row at the top of allItems; nothing in this class sets it.
     */
    protected boolean showAddButton = false;
    /**
     * Recomputed on every setDevices call; when true, device rows show their cloud id.
     */
    private boolean serviceMode = false;

    public BaseDeviceListAdapter(DeviceListActivity activity) {
        this.activity = activity;
    }

    private void onItemClick(RemoteDevice item, View clickedview) {
        activity.openDevice(item, -1);
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    private boolean onItemLongClick(RemoteDevice item, View view) {
        activity.showDeviceDetails(item);
        return true;
    }

    private void onAddClick(View view) {
        activity.addDevice();
    }

    /**
     * Clears both lists under the adapter lock; no notify call is made, so the caller has to
     * refresh the view.
     */
    public void clearItems() {
        synchronized(this) {
            allItems.clear();
            filteredItems.clear();
        }
    }

    /**
     * Picks the largest unit the age strictly exceeds and floors to it; e.g. 90000 s gives 1 day,
     * exactly 86400 s falls through to hours and gives 24, and anything over 864000 s (ten days)
     * shows as offline. A lastSeen in the future gives a negative age and reads as a moment ago.
     */
    protected String formatLastSeen(Date lastSeen) {
        String lastSeenStr = "";
        long diff = Calendar.getInstance().getTimeInMillis() - lastSeen.getTime();
        diff /= 1000;
        final int ten_days = 864000;
        final int one_day = 86400;
        final int one_hour = 3600;
        final int one_minute = 60;
        if (diff > ten_days) {
            lastSeenStr = activity.getString(R.string.offline);
        } else if (diff > one_day) {
            // The count is passed twice, once to choose the plural form and once as the format
            // argument.
            lastSeenStr = activity.getResources().getQuantityString(R.plurals.LastSeenDays, (int)(diff / one_day), (int)(diff / one_day));
        } else if (diff > one_hour) {
            lastSeenStr = activity.getResources().getQuantityString(R.plurals.LastSeenHours, (int)(diff / one_hour), (int)(diff / one_hour));
        } else if (diff > one_minute) {
            lastSeenStr = activity.getResources().getQuantityString(R.plurals.LastSeenMinutes, (int)(diff / one_minute), (int)(diff / one_minute));
        } else {
            lastSeenStr = activity.getString(R.string.LastSeenMomentAgo);
        }
        return lastSeenStr;
    }

    /**
     * Rebuilds filteredItems from allItems; a null or empty query shows everything, including
     * headers and the add row.
     */
    public void filter(String query) {
        synchronized (this) {
            filteredItems.clear();
            if ((query == null) || (query.isEmpty())) {
                filteredItems.addAll(allItems);
            } else {
                // a numeric query matches the cloud id, any other query matches the name
                int id = -1;
                // A query that does not parse as an int leaves id at -1, which selects name
                // matching.
                try {
                    id = Integer.parseInt(query);
                } catch (Exception e) {
                }
                for (int i = 0; i < allItems.size(); i++) {
                    // Positive ids match cloudId exactly; a query of 0 leaves id at 0, so neither
                    // branch adds anything. A negative number such as -5 is matched as text
                    // against names, case-insensitively, and header rows stay only if their own
                    // name matches.
                    if ((id > 0) && (allItems.get(i).cloudId == id)) {
                        filteredItems.add(allItems.get(i));
                    } else if ((id < 0) && ((query.isEmpty()) || ((allItems.get(i).name.toLowerCase().contains(query.toLowerCase()))))) {
                        filteredItems.add(allItems.get(i));
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole list, then resets filteredItems to every item, so any active query is
     * dropped. Headers mark only runs of equal level, so devices must arrive ordered by level to
     * get one header per level; e.g. levels 1,1,0,1 give three headers.
     */
    public void setDevices(ArrayList<RemoteDevice> devices) {
        // Recomputed here so it follows the current API client.
        serviceMode = MyApp.getApiClient().getClientName().contains("service");

        clearItems();
        synchronized (this) {
            if (showAddButton) {
                allItems.add(new RemoteDevice(true));
            }
            // Starts at -2, so a first device with any level other than -2 opens a header.
            int lastPrivileges = -2;
            for (RemoteDevice d : devices) {
                if (d.privileges.getLevel() != lastPrivileges) {
                    // create header for privileges
                    lastPrivileges = d.privileges.getLevel();
                    if (lastPrivileges == 0)
                        allItems.add(new RemoteDevice(activity.getString(R.string.local_mode)));
                    else {
                        // The level is used directly as the array index, so each non-zero level
                        // must be a valid index into this array.
                        String[] spinnerPrivileges = activity.getResources().getStringArray(R.array.device_list_privileges);
                        allItems.add(new RemoteDevice(spinnerPrivileges[lastPrivileges]));
                    }
                }
                allItems.add(d);
            }
        }
        // An empty query copies all of allItems into filteredItems.
        filter("");
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    // 2: add button, 0: header, 1: device
    @Override
    public int getItemViewType(int position) {
        // isNew is checked first, so an add row is type 2 whatever its kind.
        if (filteredItems.get(position).isNew) {
            return 2;
        } else if (filteredItems.get(position).kind > 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Holds the header layout inflated for type 0 rows.
     */
    protected class HeaderViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView headerName;

        public HeaderViewHolder(View v) {
            super(v);
            rootView = v;
            headerName = v.findViewById(R.id.txt_param_header_name);
        }
    }

    /**
     * Caches the device row's views; the layout holds both a header text and an item box, and
     * onBindViewHolder shows one of them.
     */
    protected class DeviceViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        protected View itemBox;
        public TextView headerText;
        public TextView nameText;
        public TextView ownerText;
        public TextView idText;
        public TextView localStateText;
        public ImageView stateIcon;

        public DeviceViewHolder(View v) {
            super(v);
            rootView = v;
            itemBox = v.findViewById(R.id.device_list_itembox);
            headerText = (TextView) v.findViewById(R.id.device_list_header);
            nameText = (TextView) v.findViewById(R.id.device_list_row_Name);
            ownerText = (TextView) v.findViewById(R.id.device_list_row_Owner);
            idText = (TextView) v.findViewById(R.id.device_list_row_Id);
            localStateText = (TextView) v.findViewById(R.id.txt_device_localstate);
            stateIcon = (ImageView) v.findViewById(R.id.iv_DeviceState);
        }
    }

    /**
     * The add row binds no data; its click handler is attached once, at inflation.
     */
    protected class AddButtonViewHolder extends RecyclerView.ViewHolder {
        public AddButtonViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Holders are recycled, so each branch sets every visibility, enabled flag, listener and
     * colour filter it uses instead of relying on layout defaults; add rows need no binding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            RemoteDevice item = filteredItems.get(position);
            HeaderViewHolder vh = (HeaderViewHolder) holder;
            vh.headerName.setText(item.name);
            // Removes any background the header layout carries.
            vh.rootView.setBackgroundResource(0);
        } else if (holder instanceof DeviceViewHolder) { // other list items
            DeviceViewHolder vh = (DeviceViewHolder) holder;

            RemoteDevice item = filteredItems.get(position);

            AppUtils.applyTypeface(vh.nameText);
            AppUtils.applyTypeface(vh.ownerText);
            AppUtils.applyTypeface(vh.localStateText);
            AppUtils.applyTypeface(vh.headerText);

            // A header bound into a device holder hides the item box and drops both listeners, so
            // the row cannot be tapped.
            if (item.kind > 0) {    // header

                vh.itemBox.setVisibility(View.GONE);
                vh.headerText.setVisibility(View.VISIBLE);
                vh.headerText.setText(item.name);

                vh.rootView.setFocusable(false);
                vh.rootView.setEnabled(false);
                vh.rootView.setOnClickListener(null);
                vh.rootView.setOnLongClickListener(null);

            } else {                // system item

                // Re-enabled because a recycled holder may have just shown a header.
                vh.rootView.setEnabled(true);
                vh.rootView.setFocusable(true);

                vh.itemBox.setVisibility(View.VISIBLE);
                vh.headerText.setVisibility(View.GONE);

                final String systemName = item.name;

                if (serviceMode) {
                    vh.idText.setText("" + item.cloudId);
                } else {
                    vh.idText.setText("");
                }

                // The name is parsed as HTML, so any markup in it is rendered rather than shown as
                // text.
                vh.nameText.setText(Html.fromHtml(systemName));
                vh.ownerText.setText(item.owner);

                vh.localStateText.setText(item.getDisplayName() + " / " + item.softwareVersion);

                // Cleared first so a tint from a previously bound device does not carry over.
                vh.stateIcon.clearColorFilter();
                // Status 2 or an active connection shows the check icon, tinted green only when
                // connectionState is 1; status 1 shows a grey check; anything else shows the
                // cancel icon.
                if (((item.onlineStatus == 2) || (item.connectionState == 1))) {
                    vh.stateIcon.setImageResource(R.drawable.ic_check_circle);
                    if (item.connectionState == 1) {
                        vh.stateIcon.setColorFilter(0xFF009900);
                    }
                } else if (item.onlineStatus == 1) {
                    vh.stateIcon.setImageResource(R.drawable.ic_check_circle);
                    vh.stateIcon.setColorFilter(0xFFD0D0D0);
                } else {
                    vh.stateIcon.setImageResource(R.drawable.ic_cancel);
                }

                // For status 3 with a known lastOnline, the name/version line is replaced by the
                // formatted age.
                if (item.onlineStatus == 3) {
                    if (item.lastOnline != null) {
                        vh.localStateText.setText(formatLastSeen(item.lastOnline));
                    }
                }

                vh.rootView.setOnClickListener(view -> onItemClick(item, view));
                vh.rootView.setOnLongClickListener(view -> onItemLongClick(item, view));
            }

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // viewType values are the ones getItemViewType returns: 2 add row, 0 header, otherwise
        // device.
        if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.room_item_add_new, parent, false);
            Button add = (Button) v.findViewById(R.id.btn_action);
            add.setText(R.string.add_another_system);
            add.setOnClickListener(view -> onAddClick(view));
            return new AddButtonViewHolder(v);
        } else if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.param_item_header, parent, false);
            return new HeaderViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_device_list_item, parent, false);
            return new DeviceViewHolder(v);
        }
    }
}
