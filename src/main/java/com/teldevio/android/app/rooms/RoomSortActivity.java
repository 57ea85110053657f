/*
 * Lets the user reorder rooms, plus a hot-water entry when the developer menu is on, by dragging
 * rows, then saves each item's position to the device as a register value. onResume builds the
 * adapter from the device list. A touch on a row's grip starts a drag carrying its RoomItem; the
 * drop target's listener moves that item's order just past the target and re-sorts. The save
 * action shows progress and writes all positions in one batch on a background thread before
 * finishing.
 */
package com.teldevio.android.app.rooms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.activities.ToolbarActivity;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.api.DeviceTree;
import com.teldevio.android.app.api.Room;
import com.teldevio.android.app.dialogs.MessageDialog;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.util.ArrayList;
import java.util.Collections;

import pl.esterownik.android.ecoal.R;

public class RoomSortActivity extends ToolbarActivity {

    private ListView roomListView;
    private RoomAdapter roomAdapter;
    private AlertDialog progressDialog;
    private View dragView;


    /**
     * Row model: order is the sort key, registerKey the register key written on save, and roomId the
     * index the value is written to.
     */
    class RoomItem implements Comparable<RoomItem> {
        int order;
        String name;
        String registerKey;
        int roomId;

        /**
         * A room starts with room.state as its order and saves under the register key "enable" at
         * its data index.
         */
        public RoomItem(Room room) {
            this.order = room.state;
            this.name = room.getName();
            this.registerKey = "enable";
            this.roomId = room.getDataIndex();
        }

        public RoomItem(int order, String name, int id, String registerKey) {
            this.order = order;
            this.name = name;
            this.registerKey = registerKey;
            this.roomId = id;
        }

        @Override
        public int compareTo(RoomItem roomItem) {
            return Integer.compare(this.order, roomItem.order);
        }
    }


    /**
     * Runs on a worker thread; each row's list position becomes its value, e.g. the third row
     * writes "2". On success the screen closes; on failure the exception message goes into a
     * MessageDialog.
     */
    private void saveRoomOrder() {
        try {
            DeviceApi.RegisterUpdateBatch batch = new DeviceApi.RegisterUpdateBatch();
            for (int i=0; i<roomAdapter.getCount(); i++) {
                RoomItem item = (RoomItem) roomAdapter.getItem(i);
                batch.add(item.roomId, item.registerKey, Integer.toString(i));
            }

            MyApp.deviceApi.setRegisterValues(batch);
            progressDialog.dismiss();
            finish();
        } catch (Exception e) {
            progressDialog.dismiss();
            e.printStackTrace();

            runOnUiThread(() -> MessageDialog
                .newInstance(getString(R.string.app_name), "Błąd: " + e.getMessage())
                .show(getSupportFragmentManager(), ""));
        }
    }

    public class RoomAdapter extends BaseAdapter {

        private ArrayList<RoomItem> rooms = new ArrayList<>();
        private final LayoutInflater inflater;

        /**
         * One item per device-tree entry after labels are applied, then the optional hot-water
         * item, then one sort so orders start normalised.
         */
        public RoomAdapter(Context context, DeviceApi device){
            // Cache the LayoutInflate to avoid asking for a new one each time.
            inflater = LayoutInflater.from(context);

            DeviceTree tree = new DeviceTree(device);
            tree.applyLabels(context);
            for (int i = 0; i < tree.getRoomCount(); i++) {
                rooms.add(new RoomItem(tree.getRoom(i)));
            }

            DeviceParam r = device.getRegister(0, "hw_app_cfg");
            if (r != null && MyApp.navigation.isSupported()) {
                // The hot-water item uses its register's raw value as its order, id 0 and key
                // hw_app_cfg, and is added only when the register exists and the developer menu is
                // enabled.
                rooms.add(new RoomItem(r.getRawInt(-1), getString(R.string.devmenu_hotwater), 0, "hw_app_cfg"));
            }

            sortRooms();
        }

        @Override
        public int getCount() {
            return rooms.size();
        }

        @Override
        public Object getItem(int position) {
            return rooms.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The order field doubles as the item id, so ids change after every sort.
            return rooms.get(position).order;
        }

        /**
         * Only ACTION_DOWN starts a drag; other motion events return false. The RoomItem is passed
         * as the drag's local state, which the drop handler reads back as fromItem.
         */
        private boolean startRoomDrag(View view, MotionEvent motionEvent) {
            view.performClick();

            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }

            RoomItem item = (RoomItem)view.getTag();
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            view.startDrag(data, shadowBuilder, item, 0);

            dragView = shadowBuilder.getView();

            return true;
        }


        /**
         * Sorts by order, then renumbers to 0, 2, 4, ..., leaving odd gaps so a drop can set
         * target+1 or target-1 without a tie. Example: A0 B2 C4 D6; dropping A on C sets A to 5,
         * giving B2 C4 A5 D6, renumbered B0 C2 A4 D6.
         */
        public void sortRooms() {
            Collections.sort(rooms);

            for (int i = 0; i < rooms.size(); i++) {
                rooms.get(i).order = i*2;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                view = inflater.inflate(R.layout.room_sort_item, null);
            } else {
                view = convertView;
            }


            RoomItem item = (RoomItem)getItem(position);

            TextView nameText = view.findViewById(R.id.txt_Room_Name);
            nameText.setText(item.name);

            ImageView gripImage = view.findViewById(R.id.txt_Room_Image);

            // Row and grip both carry the item as tag: the row so it can act as a drop target, the
            // grip so a touch can start the drag.
            view.setTag(item);
            view.setOnDragListener(new RoomDragListener());

            gripImage.setTag(item);
            gripImage.setOnTouchListener((View v, MotionEvent event) -> startRoomDrag(v, event));


            return view;
        }
    }

    class RoomDragListener implements View.OnDragListener {


        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            int action = dragEvent.getAction();
            RemoteLogger.logTrace("RoomSortActivity", "Action: " + dragEvent.toString() + ", X: " + dragEvent.getX() + ", Y: " + dragEvent.getY());
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // do nothing
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    view.setBackgroundColor(0x30000000);
                    break;

                case DragEvent.ACTION_DRAG_LOCATION:
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    view.setBackgroundColor(0x00000000); // transparent
                    break;

                case DragEvent.ACTION_DROP:
                    view.setBackgroundColor(0x00000000); // transparent

                    RoomItem fromItem = (RoomItem) dragEvent.getLocalState();
                    RoomItem toItem   = (RoomItem) view.getTag();
                    // Dropping on a lower row puts the dragged item just after it, on a higher row
                    // just before it; dropping on itself leaves the order unchanged.
                    if (toItem.order > fromItem.order) {
                        fromItem.order = toItem.order + 1;
                    } else if (toItem.order < fromItem.order) {
                        fromItem.order = toItem.order - 1;
                    }

                    roomAdapter.sortRooms();
                    roomAdapter.notifyDataSetChanged();

                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    break;
            }
            return true;
        }
    }



    public void showSaveProgress() {
        // Kept in the field so saveRoomOrder and onPause can dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();



        new Thread(
                () -> saveRoomOrder()
        ).start();

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_room_sort);
        setActionBarTitle(getString(R.string.title_activity_room_sort));
        // Result code 999 is set at creation, so every way of leaving reports it.
        setResult(999);

        final ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_room_sort, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            showSaveProgress();
            return true;
        }

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Null until a save has started.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter is rebuilt from MyApp.deviceApi on every resume, dropping any unsaved drag
        // changes.
        roomAdapter = new RoomAdapter(this, MyApp.deviceApi);
        roomListView = findViewById(R.id.ll_room_list);
        roomListView.setDivider(null);
        roomListView.setDividerHeight(0);
        roomListView.setAdapter(roomAdapter);
    }
}
