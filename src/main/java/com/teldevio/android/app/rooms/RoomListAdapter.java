/*
 * Backs a RecyclerView of room cards built from a DeviceTree that bindDevice creates from a
 * DeviceApi. getItemCount returns 0 until bindDevice has run. Each card shows name, temperature,
 * humidity, schedule text, a ring per valve head, a setpoint ring and an alarm icon. Tapping a
 * card opens RoomDetailsActivity for that room, while a tap or long-press on the setpoint ring
 * calls back into HomeFragment. One extra "add room" item (view type 1) can follow the rooms when
 * addItemShown is set and the room count is below maxRooms.
 */
package com.teldevio.android.app.rooms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceTree;
import com.teldevio.android.app.api.Room;
import com.teldevio.android.app.helpers.ProgressRingDrawable;
import com.teldevio.android.app.helpers.RemoteLogger;
import com.teldevio.android.app.helpers.ProgressRingDrawable2;

import java.text.DecimalFormat;

import pl.esterownik.android.ecoal.R;

public class RoomListAdapter extends HomeFragment.RoomListAdapter implements View.OnClickListener
{
    private static final DecimalFormat df = new DecimalFormat("0.0");

    private DeviceTree roomList;
    private Activity activity;
    private HomeFragment callbacks;
    private boolean headsVisible = false;
    private boolean addItemShown = false;
    /**
     * Sent to RoomDetailsActivity along with the room id; it is set in bindDevice.
     */
    private int deviceId = 0;
    /**
     * Replaced by the device's room capacity in bindDevice.
     */
    private int maxRooms = 20;

    public class RoomViewHolder extends RecyclerView.ViewHolder
    {
        private View roomClickArea;
        private ImageView alarmIcon;
        private TextView nameText;
        private TextView infoText;
        private TextView tempText;
        private TextView humidText;
        private ImageView tempIcon;
        private TextView nextChangeText;
        private LinearLayout headList;
        private View colorBar;
        private ImageView humidIcon;
        private ProgressRingDrawable2 setpointRing;
        private ImageView setpointIcon;
        /**
         * Each head ring is 28dp square. The field initializer reads the outer activity, so
         * holders can only be created once the adapter's constructor has set activity.
         */
        private LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int)(28 * activity.getResources().getDisplayMetrics().density), (int)(28 * activity.getResources().getDisplayMetrics().density));
        private ProgressRingDrawable2 nextTempRing;
        private ImageView nextTempIcon;

        private RoomViewHolder(Context ctx, View itemView)
        {
            super(itemView);

            // Adds a 2dp right margin between head rings.
            iconParams.setMargins(0, 0, (int)(2*activity.getResources().getDisplayMetrics().density), 0);

            roomClickArea = itemView.findViewById(R.id.room_on_click);
            alarmIcon = itemView.findViewById(R.id.room_alarm);
            nameText = itemView.findViewById(R.id.txt_Room_Name);
            infoText = itemView.findViewById(R.id.txt_Room_Info);
            tempText = itemView.findViewById(R.id.txt_Room_CurrentTemp);
            humidText = itemView.findViewById(R.id.txt_Room_CurrentHumid);
            tempIcon = itemView.findViewById(R.id.iv_Room_CurrentTemp);
            nextChangeText = itemView.findViewById(R.id.txt_Room_NextChange);
            headList = itemView.findViewById(R.id.ll_room_HeadList);
            colorBar = itemView.findViewById(R.id.room_color);
            humidIcon = itemView.findViewById(R.id.iv_Room_HumidIcon);

            setpointRing = new ProgressRingDrawable2(ctx);
            setpointRing.setStrokeWidth(ctx.getResources().getDimension(R.dimen.ring_width));
            setpointIcon = itemView.findViewById(R.id.setpoint_icon);
            setpointIcon.setImageDrawable(setpointRing);

            nextTempIcon = itemView.findViewById(R.id.next_temp_icon);
            // Several card views are optional in the layout; the code null-checks them here and in
            // onBindViewHolder.
            if(nextTempIcon != null)
            {
                nextTempRing = new ProgressRingDrawable2(ctx);
                nextTempRing.setStrokeWidth(2 * ctx.getResources().getDisplayMetrics().density);
                nextTempIcon.setImageDrawable(nextTempRing);
            }

            View v = itemView.findViewById(R.id.ll_rh_layout);
            // INVISIBLE rather than GONE keeps the humidity area's space in the card.
            if(v != null) v.setVisibility(ctx.getResources().getBoolean(R.bool.rh_enable) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public class AddRoomViewHolder extends RecyclerView.ViewHolder
    {
        public AddRoomViewHolder(@NonNull View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(v -> onAddClicked(v));
        }

        private void onAddClicked(View v)
        {
            callbacks.showAddRoomDialog();
        }
    }

    @Override
    public int getItemCount()
    {
        if(roomList == null) return 0;

        // The add item is appended only when both conditions hold. At or above maxRooms, only
        // rooms are listed.
        if(roomList.getRoomCount() < maxRooms) return roomList.getRoomCount() + (addItemShown ? 1 : 0);

        return roomList.getRoomCount();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The position right after the last room is the add item; all other positions use the
        // parent's type.
        if(position == roomList.getRoomCount()) return 1;

        return super.getItemViewType(position);
    }

    @Override
    public void onClick(View v)
    {
        // The tag is the adapter position stored during binding; views without a tag are ignored.
        if(v.getTag() == null) return;

        int index = (int) v.getTag();

        Room room = roomList.getRoom(index);

        Intent intent = new Intent(activity, RoomDetailsActivity.class);
        intent.putExtra("DeviceId", deviceId);
        intent.putExtra("RoomId", room.getRoomId());
        activity.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        if(holder instanceof RoomViewHolder)
        {
            final RoomViewHolder viewHolder = (RoomViewHolder) holder;
            // Only positions beyond the room count are rejected. Position equal to the count
            // belongs to AddRoomViewHolder and never reaches this branch.
            if(position > roomList.getRoomCount())
            {
                RemoteLogger.logDebug("", "ROOM LIST ERROR !");
                return;
            }

            Room room = roomList.getRoom(position);
            viewHolder.colorBar.setBackgroundColor(activity.getResources().getColor(room.getColorRes()));
            // The card's click area gets this position so onClick can find the room.
            viewHolder.roomClickArea.setTag(position);

            viewHolder.nameText.setText(room.getName());
            if(viewHolder.tempText != null)
            {
                viewHolder.tempText.setText(room.getTempText());
                viewHolder.tempIcon.setVisibility(room.getTempText() != null ? View.VISIBLE : View.GONE);
            }
            if(viewHolder.humidText != null)
            {
                viewHolder.humidText.setText(room.getHumidityText());
                viewHolder.humidText.setVisibility(room.getHumidityText() != null ? View.VISIBLE : View.GONE);
                viewHolder.humidIcon.setVisibility(room.getHumidityText() != null ? View.VISIBLE : View.GONE);
            }
            if(viewHolder.infoText != null)
            {
                if(room.getRoomData().findValue("time") != null) viewHolder.infoText.setText(room.getRoomData().findValue("time").getDisplayValue());
                else viewHolder.infoText.setText("");
            }

            // The room alarm starts true only if the room is enabled and any of the low four bits
            // of room.alarm is set. For example, 0b10000 gives no alarm.
            boolean alarm = (room.getRoomData().isEnabled() && (room.alarm & 0b01111) != 0);

            if(viewHolder.headList != null)
            {
                // Holders are recycled, so rings from a previous bind are removed before
                // rebuilding.
                viewHolder.headList.removeAllViews();
                int percentage = 0;
                for(int j = 0 ; j < room.roomDevices.size() ; j++)
                {
                    percentage += room.roomDevices.get(j).valveOpening;
                    if(headsVisible)
                    {
                        ImageView image = new ImageView(activity);
                        ProgressRingDrawable ring = new ProgressRingDrawable(activity);
                        ring.setPercent(room.roomDevices.get(j).valveOpening);
                        image.setImageDrawable(ring);
                        viewHolder.headList.addView(image, viewHolder.iconParams);

                        // A ring shows loading for device alarm bits in 0b1101011110. The wider
                        // mask below adds bit 0, so every loading condition also raises the room
                        // alarm.
                        if((room.roomDevices.get(j).alarm & 0b1101011110) != 0) ring.showLoading();
                    }
                    if((room.roomDevices.get(j).alarm & 0b1101011111) != 0) alarm = true;
                }
                // Averaging uses integer division, for example openings 40 and 81 give 121/2 = 60.
                // A room with no devices has its heads cleared instead.
                if(room.roomDevices.size() > 0)
                {
                    percentage /= room.roomDevices.size();
                    if(percentage > 100)
                    {

                    }
                }
                else room.clearHeads();
                viewHolder.headList.setVisibility(headsVisible ? View.VISIBLE : View.GONE);
            }
            // Newlines become spaces to keep the schedule on one line.
            if(viewHolder.nextChangeText != null) viewHolder.nextChangeText.setText(room.getScheduleText().replace("\n", " "));

            if(viewHolder.nextTempIcon != null)
            {
                // Only the first matching state is shown, in this order: manual force, window
                // open, +1, +2, location, then the schedule ring.
                if(room.isManualForce()) viewHolder.nextTempIcon.setImageResource(R.drawable.icon_manual_force);
                else if(room.isWindowOpen()) viewHolder.nextTempIcon.setImageResource(R.drawable.icon_window_open);
                else if(room.isManualPlus1()) viewHolder.nextTempIcon.setImageResource(R.drawable.icon_manual_plus1);
                else if(room.isManualPlus2()) viewHolder.nextTempIcon.setImageResource(R.drawable.icon_manual_plus2);
                else if(room.isManualLocation()) viewHolder.nextTempIcon.setImageResource(R.drawable.icon_manual_location);
                else
                {
                    if(room.getPeriodIndex() > -1)
                    {
                        // The ring drawable is set again because an earlier bind of this recycled
                        // holder may have replaced it with an icon resource.
                        viewHolder.nextTempIcon.setImageDrawable(viewHolder.nextTempRing);
                        viewHolder.nextTempRing.setFilled(true);
                        viewHolder.nextTempRing.setText(room.getCurrentTargetText());
                        // Period index 0 shows one dot, index 1 shows two, and so on.
                        viewHolder.nextTempRing.setDotCount(room.getPeriodIndex() + 1);
                        viewHolder.nextTempRing.setText(room.getCurrentTargetText());
                        viewHolder.nextTempRing.setColor(activity.getResources().getColor(room.getColorRes()));
                    }
                    else
                    {
                        viewHolder.nextTempRing.setFilled(false);
                        viewHolder.nextTempIcon.setImageDrawable(null);
                    }
                }
                viewHolder.nextTempIcon.refreshDrawableState();
                // Assumes layouts that have nextTempIcon also have nextChangeText.
                viewHolder.nextChangeText.setVisibility(room.isSwitchedOff() ? View.INVISIBLE : View.VISIBLE);
                viewHolder.nextTempIcon.setVisibility(room.isSwitchedOff() ? View.INVISIBLE : View.VISIBLE);
            }

            // A switched-off room hides the setpoint ring; its text, color and listeners are then
            // left as they were.
            viewHolder.setpointIcon.setVisibility((room.isSwitchedOff() ? View.INVISIBLE : View.VISIBLE));
            if(!room.isSwitchedOff())
            {
                viewHolder.setpointRing.setText(room.getSetpointText());
                viewHolder.setpointRing.setColor(activity.getResources().getColor(room.getColorRes()));
                viewHolder.setpointRing.setProgress(100);
                viewHolder.setpointRing.setDotCount(room.getModeIndex());
                viewHolder.setpointIcon.refreshDrawableState();
                // The Room goes into the view's tag so the shared listeners read the room from
                // this bind rather than from a captured variable.
                viewHolder.setpointIcon.setTag(room);
                viewHolder.setpointIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Room r = (Room) v.getTag();
                        callbacks.showTempPreEditor(r);
                    }
                });
                viewHolder.setpointIcon.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        Room r = (Room) v.getTag();
                        callbacks.showTempConfigEditor(r);
                        // Returning true consumes the long press, so the short-click editor does
                        // not also open.
                        return true;
                    }
                });
            }

            viewHolder.alarmIcon.setVisibility((alarm ? View.VISIBLE : View.GONE));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Type 1 inflates the add layout. Every other type gets a room card whose click area
        // reports to this adapter's onClick.
        if(viewType == 1)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.room_item_add_new, parent, false);
            return new AddRoomViewHolder(v);
        }
        else
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.room_card, parent, false);
            v.findViewById(R.id.room_on_click).setOnClickListener(this);

            return new RoomViewHolder(activity, v);
        }
    }

    @Override
    public void bindDevice(DeviceApi device, Context context)
    {
        // Each bind builds a fresh tree and hides the add item. Callers must refresh the
        // RecyclerView themselves.
        roomList = new DeviceTree(device);
        roomList.applyLabels(context);
        deviceId = device.getDeviceId();
        addItemShown = false;
        maxRooms = device.getRoomsSize();
    }

    @Override
    public void setHeadsVisible(boolean value)
    {
        headsVisible = value;
    }

    public RoomListAdapter(Activity act, HomeFragment fragment)
    {
        super();
        // Ids are not stable, so RecyclerView tracks items by position.
        setHasStableIds(false);
        activity = act;
        callbacks = fragment;
    }
}
