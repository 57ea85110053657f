/*
 * Shows stored push messages, newest first, in a RecyclerView backed by the gcm table of
 * GcmRegistrar. Swiping a row left or right removes it from the list and deletes its database row.
 * The floating button deletes every row and closes the screen, and tapping a row opens
 * DeviceListActivity with that message's device id. The list is reloaded from the database on
 * every onResume, so rows written by the messaging service while this screen was hidden appear
 * when it returns.
 */
package com.teldevio.android.app.gcm;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import pl.esterownik.android.ecoal.R;

public class GCMActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * The swipe handler, the clear button and onResume's reload all share this helper.
     */
    private GcmRegistrar dbHelper;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MessageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gcm);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists here because the toolbar was installed just before; the up arrow
        // it shows is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dbHelper = new GcmRegistrar(this);

        recyclerView = findViewById(R.id.rc_listview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);

        // Drag flags of 0 turn dragging off, so only horizontal swipes reach this callback.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The message is read before removeItem shifts the list, so its database Id is
                // still available for deleteById below.
                int position = viewHolder.getAdapterPosition();
                MessageAdapter.GcmMessage message = adapter.getMessage(position);
                adapter.notifyItemRemoved(position);
                adapter.removeItem(position);
                RemoteLogger.logTrace("", "Delete wifi_item: " + message.id);
                // Id is the table's autoincrement key, so only the swiped row is deleted.
                dbHelper.deleteById(message.id);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        FloatingActionButton button = (FloatingActionButton)findViewById(R.id.btn_ClearAllNotification);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every stored row is removed, and the screen closes instead of redrawing an empty
                // list.
                dbHelper.clearAll();
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This id is the up arrow enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This also covers the first showing after onCreate. The item list is replaced wholesale,
        // so a full data-set change is signalled rather than per-item updates.
        adapter.loadMessages(dbHelper);
        adapter.notifyDataSetChanged();
    }

    class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        /**
         * Formats the Date column, which holds milliseconds, as year-month-day with a 24-hour
         * clock. It is only used from onBindViewHolder on the UI thread.
         */
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        private ArrayList<GcmMessage> items = new ArrayList<>();

        public MessageAdapter() {
            dateFormat.setTimeZone(TimeZone.getDefault());
        }

        /**
         * One row of the gcm table. date is in milliseconds because GcmRegistrar.insert scales the
         * incoming seconds by 1000.
         */
        class GcmMessage {
            public int deviceId;
            public long id;
            public long date;
            public String topic;
            public String message;
        }

        public GcmMessage getMessage(int index) {
            return items.get(index);
        }

        @Override
        public MessageAdapter.MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gcm_message, viewGroup, false);
            return new MessageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MessageAdapter.MessageViewHolder holder, final int position) {
            final GcmMessage message = items.get(position);
            holder.dateView.setText(dateFormat.format(new Date(message.date)));
            holder.titleView.setText(message.topic);
            // The body must be non-null. An empty body collapses the view so the title stands
            // alone.
            holder.messageView.setVisibility(message.message.length() > 0 ? View.VISIBLE : View.GONE);
            holder.messageView.setText(message.message);
            // A new listener is attached on each bind and captures this position's message, so a
            // recycled holder opens the right device.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GCMActivity.this, DeviceListActivity.class);
                    // Uses the same "deviceid" extra key that the notification intent carries.
                    intent.putExtra("deviceid", message.deviceId);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class MessageViewHolder extends RecyclerView.ViewHolder  {
            public TextView dateView;
            public TextView titleView;
            public TextView messageView;
            /**
             * Holds the same view that the base ViewHolder keeps in its own itemView field.
             */
            public View itemView;

            public MessageViewHolder(View v) {
                super(v);
                itemView = v;
                dateView = (TextView) v.findViewById(R.id.tv_gcm_date);
                titleView = (TextView) v.findViewById(R.id.tv_gcm_title);
                messageView = (TextView) v.findViewById(R.id.tv_gcm_message);
            }
        }

        /**
         * Clears the list first, so repeated calls never duplicate rows. Ordering by Id DESC puts
         * the latest insert first. The database is opened and closed on each call.
         */
        public void loadMessages(GcmRegistrar helper) {
            items.clear();

            SQLiteDatabase db = helper.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT Id, Date, DevId, Topic, Message FROM gcm ORDER BY Id DESC;", null);
            while (cursor.moveToNext()) {
                RemoteLogger.logTrace("GCM", "Item");
                GcmMessage message = new GcmMessage();
                // Column indexes follow the SELECT list order (Id, Date, DevId, Topic, Message),
                // so reordering the query means changing these too.
                message.id = cursor.getLong(0);
                message.date = cursor.getLong(1);
                message.deviceId = cursor.getInt(2);
                message.topic = cursor.getString(3);
                message.message = cursor.getString(4);
                items.add(message);
            }
            cursor.close();
            db.close();
        }

        /**
         * Positions match getMessage because both read the same list.
         */
        public void removeItem(int position) {
            items.remove(position);
        }
    }
}
