/*
 * Shows the current device's rooms in a grid and runs the home screen's menu actions: adding a
 * room, opening room sorting, renaming the device, picking a background image and toggling the
 * heads display. Device calls that may block run on new threads, and their results are posted back
 * to the UI thread, where views are refreshed and messages or snackbars are shown. Editors and
 * dialogs report back through onActivityResult, which routes each request code to its own handler.
 * onCreateView must run first, since it sets up the adapter, preferences and background file that
 * the menu, onResume and the receiver rely on.
 */
package com.teldevio.android.app.rooms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.Device;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.AccessRight;
import com.teldevio.android.app.api.AlarmItem;
import com.teldevio.android.app.api.ResourceIntentService;
import com.teldevio.android.app.api.Room;
import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.CheckableListAdapter;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.esterownik.android.ecoal.R;

public class HomeFragment extends Fragment
{
    /**
     * Log tag passed with every RemoteLogger call made here.
     */
    private static String TAG = "Fragment_Home";

    /**
     * Grid of rooms; it is hidden when the adapter has no items, and a no-rooms text view is shown
     * instead.
     */
    protected RecyclerView roomList;

    /**
     * Menu items captured in onCreateOptionsMenu; they stay null until the menu is built, and
     * updateView checks for that before changing their visibility.
     */
    private MenuItem addRoomItem;
    private MenuItem roomOrderItem;
    private MenuItem renameDeviceItem;
    private MenuItem selectImageItem;
    private MenuItem alarmsItem;

    /**
     * The one dialog this fragment tracks as current; showErrorDialog dismisses it before showing
     * an error, so an error from addRoom also closes the progress dialog that createRoom opened.
     */
    private Dialog activeDialog;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView backgroundImage;
    private SharedPreferences preferences;
    /**
     * Local PNG file for the background image, resolved per device id in onCreateView; it is
     * written after an image is picked and reread when a resource update broadcast arrives.
     */
    private File backgroundFile;
    /**
     * Built by createAdapter in onCreateView so subclasses can supply their own adapter;
     * updateView and the menu handlers assume it is set.
     */
    protected RoomListAdapter adapter;

    /**
     * Contract the fragment needs from a room list adapter: bindDevice loads rooms from the device
     * before each notifyDataSetChanged, setHeadsVisible applies the menu toggle, and onReset is
     * called on every resume. The default onReset does nothing.
     */
    public abstract static class RoomListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        protected abstract void bindDevice(DeviceApi device, Context context);

        protected abstract void setHeadsVisible(boolean enabled);

        protected void onReset()
        {

        }
    }

    public HomeFragment()
    {

    }

    /**
     * Positive-button handler of the add-room dialog. A name that is blank after trimming is
     * rejected with a message and no device call is made; otherwise a non-cancelable progress
     * dialog is stored as activeDialog, and addRoom runs on a new thread so the device call stays
     * off the UI thread.
     */
    private void createRoom(EditText et, DialogInterface dialog, int which)
    {
        final String newRoomName = et.getText().toString().trim();

        if (newRoomName.isEmpty()) {
            showMessage(getString(R.string.room_name_cannot_be_blank));
            return;
        }

        activeDialog = new ProgressDialog(getActivity());
        activeDialog.setTitle(R.string.txt_create_new_room);
        ((ProgressDialog) activeDialog).setMessage(getString(R.string.txt_saving_changes));
        activeDialog.setCancelable(false);
        activeDialog.setCanceledOnTouchOutside(false);
        activeDialog.show();

        new Thread(() -> addRoom(newRoomName)).start();
    }

    private void refresh()
    {
        updateView();
    }

    /**
     * Runs on a worker thread. A positive id from the device means the room was created: values
     * are synced and labels reapplied so the new room can be found, then the details screen opens
     * flagged as a new room. The lookup uses id - 1, so a returned id of 3 opens the room whose id
     * is 2. A non-positive id skips straight to dismissing the progress dialog.
     */
    private void addRoom(String roomName)
    {
        try {
            int id = getDevice().addRoom(roomName);

            RemoteLogger.logTrace(TAG, "Nowy pokój id: " + id);

            if (id > 0) {

                getDevice().syncValues(false);
                getDevice().getRooms().applyLabels(getActivity());

                Room room = getDevice().getRooms().findRoomById(id - 1);

                Intent intent = new Intent(getActivity(), RoomDetailsActivity.class);
                intent.putExtra("DeviceId", getDevice().getDeviceId());
                intent.putExtra("RoomId", room.getRoomId());
                intent.putExtra("NewRoom", true);

                startActivity(intent);
            }

            activeDialog.dismiss();

        } catch (ApiException e) {
            // showMessage goes through showErrorDialog, which dismisses activeDialog, so the
            // progress dialog also closes on failure.
            showApiError(e);
        } catch (Exception e) {
            showMessage(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    //Komunikaty
    //----------------------------------------------------------------------------------------------

    private void showChangesApplied()
    {
        updateView();

        Snackbar snackbar = Snackbar.make(getView(), R.string.changes_have_been_applied, Snackbar.LENGTH_LONG);
        snackbar.setAction(android.R.string.ok, v -> {
        });
        snackbar.show();
    }

    private void showNameChangeResult(boolean status)
    {
        updateView();

        Snackbar snackbar = Snackbar.make(getView(), status ? R.string.name_changed_success : R.string.name_changed_error, Snackbar.LENGTH_LONG);
        snackbar.setAction(android.R.string.ok, v -> {
        });
        snackbar.show();
    }

    //----------------------------------------------------------------------------------------------

    private void handlePickedImage(Intent data)
    {
        // Runs on a worker thread. The picked content is read twice: a bounds-only pass learns the
        // size without decoding pixels, then a second pass decodes at the chosen sample size. The
        // result is scaled to 1000 by 800 via AppUtils, shown, saved as PNG to backgroundFile, and
        // an upload of that file is started for the device.
        try {
            RemoteLogger.logTrace(TAG, "Data: " + data);

            InputStream input = getActivity().getContentResolver().openInputStream(data.getData());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            input.close();

            // Power of two by which the sides are divided until both are at most 4000 pixels. For
            // a 9000 x 6000 image, 9000 > 4000 gives 1 and 4500 > 4000 gives 2; 2250 x 1500 then
            // fits, so inSampleSize becomes 4.
            int scaleTimes = 0;

            RemoteLogger.logTrace(TAG, "Liczenie skali");

            while (options.outWidth / Math.pow(2, scaleTimes) > 4000 || options.outHeight / Math.pow(2, scaleTimes) > 4000)
            {
                scaleTimes++;
                RemoteLogger.logTrace(TAG, "Liczenie skali");
            }

            RemoteLogger.logTrace(TAG, " Rozmiar: " + options.outWidth + " x " + options.outHeight + ", Wyliczona skala to: " + Math.pow(2, scaleTimes));
            InputStream input2 = getActivity().getContentResolver().openInputStream(data.getData());
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = (int) Math.pow(2, scaleTimes);

            final Bitmap bitmap = BitmapFactory.decodeStream(input2, null, options2);

            final Bitmap scaled = AppUtils.scaleBitmap(bitmap, 1000, 800);

            // Views may only be touched on the UI thread, and backgroundImage is checked because
            // the view may be gone by the time this runs.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (backgroundImage != null)
                        backgroundImage.setImageBitmap(scaled);
                }
            });

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(backgroundFile.getAbsolutePath());
                scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                RemoteLogger.logTrace(TAG, "Kompresja i wysyłanie.");

                // The upload starts only after compress returns; if opening the file or
                // compressing throws, no upload starts and the error is only printed.
                ResourceIntentService.startUpload(getActivity(), getDevice().getDeviceId(), backgroundFile.getAbsolutePath(), "bero_bgd_room.png");
            }
            catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleTempPreResult(Intent data)
    {
        // Writes the preset chosen in the preset dialog (request 3) to the room's "temp_pre"
        // register. The register address is the room start vid plus the room id, so with a start
        // of 10 and room id 2 the write goes to 12. A preset below zero, including the -1 default
        // when the extra is missing, writes nothing. Errors are only printed.
        try {
            int id = data.getIntExtra("room.id", -1);
            int prevalue = data.getIntExtra("room.temp.pre", -1);
            RemoteLogger.logTrace(TAG, "Dialog result: Roomid: " + id + ", temppre: " + prevalue);
            if (prevalue >= 0) {
                getDevice().setRegisterValue(id + getDevice().getRoomStartVid(), "temp_pre", ("" + prevalue));

                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> refresh());
            }
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    private void handleTemperaturesResult(Intent data, ProgressDialog progressDialog)
    {
        // Writes the three temperatures from the config dialog (request 5) to the room's "t_lo",
        // "t_norm" and "t_hi" registers, addressed as in handleTempPreResult, then syncs values.
        // Each float becomes text via Float.toString with any comma replaced by a dot. Every path
        // dismisses the progress dialog created in onActivityResult; API errors go to the
        // activity's onApiError and other errors to its showError.
        try {
            int roomid = data.getIntExtra("room.id", -1);
            float t1 = data.getFloatExtra("room.t1", 0);
            float t2 = data.getFloatExtra("room.t2", 0);
            float t3 = data.getFloatExtra("room.t3", 0);

            getDevice().setRegisterValue(getDevice().getRoomStartVid() + roomid, "t_lo", Float.toString(t1).replace(",", "."));
            getDevice().setRegisterValue(getDevice().getRoomStartVid() + roomid, "t_norm", Float.toString(t2).replace(",", "."));
            getDevice().setRegisterValue(roomid + getDevice().getRoomStartVid(), "t_hi", Float.toString(t3).replace(",", "."));
            getDevice().syncValues(false);

            // Both are checked because showChangesApplied builds a Snackbar on getView(), which is
            // null once the view is destroyed.
            if (null != getActivity() && null != getView())
                getActivity().runOnUiThread(() -> showChangesApplied());

            progressDialog.dismiss();

        } catch (ApiException e) {

            progressDialog.dismiss();

            if (null != getActivity())
                ((DeviceActivity) (getActivity())).onApiError(e);

        } catch (Exception e) {

            progressDialog.dismiss();

            if (null != getActivity())
                ((DeviceActivity) getActivity()).showError(e.getLocalizedMessage());

            e.printStackTrace();
        }
    }

    /**
     * Applies the name from the rename dialog (request 4) on a worker thread and reports success
     * or failure in a snackbar via the UI thread; the progress dialog is dismissed before the
     * device call, and an API error is only printed.
     */
    private void handleRenameResult(ProgressDialog progressDialog, Intent data)
    {
        try {
            progressDialog.dismiss();
            String name = data.getStringExtra("Name");
            boolean status = getDevice().setDeviceName(name);

            getActivity().runOnUiThread(() -> showNameChangeResult(status));

        } catch (ApiException e) {

            e.printStackTrace();
        }
    }

    /**
     * Must run on the UI thread, which showMessage ensures. Any tracked dialog is dismissed first,
     * and the new alert replaces it as activeDialog so a later error closes it in turn. The alert
     * ends up titled with the device name.
     */
    private void showErrorDialog(String message)
    {
        if (activeDialog != null)
            activeDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setTitle(getDevice().getName())
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> { });

        activeDialog = builder.create();
        activeDialog.show();

    }

    private void onAlarmsClick(View v) {

        showAlarmList();
    }

    /**
     * Turns an API error into a localized message and shows it in the error dialog.
     */
    private void showApiError(ApiException error)
    {
        showMessage(error.localize(getActivity()));
    }

    /**
     * The request codes passed to the dialogs and activities started here choose the
     * onActivityResult branch that handles their result: 4 for rename, 2 for a picked image, 0 for
     * holiday settings and 1 for room sorting.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {

            case R.id.action_rename_device:

                NameEditDialog.newInstance(HomeFragment.this, 4,
                        getString(R.string.action_rename_device), getDevice().getName())
                        .show(getFragmentManager(), "dialog");
                return true;

            case R.id.action_home_room_add:

                showAddRoomDialog();
                return true;

            case R.id.action_home_room_order:

                openRoomSort();
                return true;

            case R.id.action_holiday:

                startActivityForResult(new Intent(getActivity(), HolidayActivity.class), 0);
                return true;

            case R.id.action_home_help:
                AppUtils.openHelpUrl(getActivity());
                return true;

            case R.id.action_home_select_image:
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(i, ""), 2);

                return true;

            // The item's checked state drives the setting: it is flipped, pushed to the adapter
            // and saved under the same preference key that onCreateView and onCreateOptionsMenu
            // read, so the choice persists across restarts.
            case R.id.action_home_show_heads_state:
                item.setChecked(!item.isChecked());
                adapter.setHeadsVisible(item.isChecked());
                adapter.notifyDataSetChanged();
                preferences.edit().putBoolean("com.teldevio.android.bero.Fragment_Home.HEADS_VISIBLE", item.isChecked()).apply();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Unregisters the receiver registered in onResume; the two calls must stay paired, since
     * unregistering a receiver that is not registered throws.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (getActivity() != null)
            getActivity().unregisterReceiver(receiver);
    }

    /**
     * Listens for three broadcast actions while the fragment is resumed, then resets the adapter
     * and refreshes so the view reflects changes made while paused.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("pl.esterownik.android.ecoal.INTENT_CONNECT");
        filter.addAction("pl.esterownik.android.ecoal.INTENT_UPDATE");
        filter.addAction("pl.esterownik.android.ecoal.resource.update");

        if (getActivity() != null)
            getActivity().registerReceiver(receiver, filter);

        adapter.onReset();
        updateView();
    }

    /**
     * Every received action refreshes the view; the resource update action also reloads the
     * background image from backgroundFile when that file exists, so a changed file is shown.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            RemoteLogger.logTrace(TAG, "Receiver: " + intent.getAction());
            updateView();

            if (intent.getAction().equals("pl.esterownik.android.ecoal.resource.update")) {
                Bitmap bitmap = null;

                try {

                    if (backgroundFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath());

                        if (backgroundImage != null)
                            backgroundImage.setImageBitmap(bitmap);
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
    };

    //Room
    //----------------------------------------------------------------------------------------------

    public void showTempPreEditor(Room room)
    {
        // The preset dialog opens only when the current access level has write access to the
        // room's "temp_pre" value; otherwise the call does nothing. Its result comes back under
        // request code 3.
        if (room.getRoomData().findValue("temp_pre").getAccessRight(getDevice().getAccessLevel()) == AccessRight.write) {
            RoomTempPresetDialog.newInstance(3, room, this)
                    .show(getFragmentManager(), "dialog");
        }
    }

    public void showTempConfigEditor(Room room)
    {
        // Opens the temperature config dialog under the same "temp_pre" write-access check as the
        // preset editor; its result comes back under request code 5.
        if (room.getRoomData().findValue("temp_pre").getAccessRight(getDevice().getAccessLevel()) == AccessRight.write) {
            RoomTempConfigDialog.newInstance(5, room, this)
                    .show(getFragmentManager(), "dialog");
        }
    }

    //----------------------------------------------------------------------------------------------

    protected void showAddRoomDialog()
    {
        // Index of the first free slot among getRoomsSize slots, or -1 when all are taken; in that
        // case a room-limit message with the slot count is shown and no dialog opens.
        int freeRoomIndex = -1;
        for (int i = 0; i < getDevice().getRoomsSize(); i++) {
            // 0xFF in the "enable" register marks a free room slot
            if (getDevice().getDevice(getDevice().getRoomStartVid() + i).findValue("enable").getRawInt(0) == 0xFF) {
                freeRoomIndex = i;
                break;
            }
        }

        if (freeRoomIndex < 0) {
            showMessage(getString(R.string.txt_room_limit, getDevice().getRoomsSize()));
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.txt_CreateNewRoom);
        builder.setMessage(R.string.txt_room_name);

        View inflatedView = getLayoutInflater().inflate(R.layout.dialog_string, null);

        final EditText et = inflatedView.findViewById(R.id.et_edittext);

        builder.setView(inflatedView);
        // The entered text is read only when OK is pressed; cancel just closes the dialog.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> createRoom(et, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });

        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Hook for subclasses to supply another adapter. The default is the package-level
     * RoomListAdapter class, referenced by its full name because the nested abstract type here has
     * the same simple name.
     */
    protected RoomListAdapter createAdapter()
    {
        return new com.teldevio.android.app.rooms.RoomListAdapter(getActivity(), this);
    }

    /**
     * All device access in this fragment goes through this method, which returns the
     * application-wide instance; updateView returns early when it is null.
     */
    protected DeviceApi getDevice()
    {
        return MyApp.deviceApi;
    }

    /**
     * Dispatches results by request code, and the image branch requires data because it reads the
     * picked URI. Codes 5 and 4 show a non-cancelable progress dialog on the UI thread before
     * starting the worker that dismisses it. Code 6 only refreshes, and codes 0 and 1 reach only
     * the superclass call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        RemoteLogger.logDebug(TAG, "onActivityResult FH: " + requestCode + " Code: " + resultCode);

        if (requestCode == 2) {
            if (data != null)
                new Thread(() -> {
                    handlePickedImage(data);
                }).start();

        } else if (requestCode == 3) {
            new Thread(() -> handleTempPreResult(data)).start();

        } else if (requestCode == 5) {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.txt_please_wait);
            progressDialog.setMessage(getString(R.string.txt_saving_changes));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            new Thread(() -> handleTemperaturesResult(data, progressDialog)).start();

        } else if (requestCode == 4) {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.txt_please_wait);
            progressDialog.setMessage(getString(R.string.txt_saving_changes));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            new Thread(() -> handleRenameResult(progressDialog, data)).start();

        } else if (requestCode == 6) {
            updateView();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_home, menu);
        // Restores the heads toggle from preferences; preferences is set in onCreateView, so the
        // menu must be built after the view.
        menu.findItem(R.id.action_home_show_heads_state).setChecked(preferences.getBoolean("com.teldevio.android.bero.Fragment_Home.HEADS_VISIBLE", false));
        addRoomItem = menu.findItem(R.id.action_home_room_add);
        roomOrderItem = menu.findItem(R.id.action_home_room_order);
        renameDeviceItem = menu.findItem(R.id.action_rename_device);
        selectImageItem = menu.findItem(R.id.action_home_select_image);
        alarmsItem = menu.findItem(R.id.action_all_alarms_count);
        // The alarms item stays hidden until updateView counts at least one alarm.
        alarmsItem.setVisible(false);

        //Set the icon color
        Drawable draw = this.getResources().getDrawable(R.drawable.ic_report_problem_black_24dp);
        // mutate gives this drawable its own state, so the color filter does not tint other uses
        // of the same icon resource.
        draw.mutate();
        draw.setColorFilter(getActivity().getResources().getColor(R.color.action_bar_color), PorterDuff.Mode.SRC_ATOP);
        alarmsItem.setIcon(draw);

        // Runs now so the new menu items get their access-based visibility and alarm count at
        // once.
        updateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Resolved before the rest of setup because the receiver and the image picker read and
        // write this file; the casts here assume the host is a DeviceActivity.
        backgroundFile = ResourceIntentService.getResourceFile(getActivity(), ((DeviceActivity) getActivity()).getDeviceId(), "bero_bgd_room.png");
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        ((DeviceActivity) getActivity()).setupActionBar((Toolbar) rootView.findViewById(R.id.toolbar), "");

        collapsingToolbar = rootView.findViewById(R.id.room_fragment_collapsing_toolbar);
        backgroundImage = rootView.findViewById(R.id.room_fragment_image);

        roomList = rootView.findViewById(R.id.rv_RoomList);
        // The column count comes from a resource, so it can differ per screen configuration.
        roomList.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.room_columns)));
        roomList.setHasFixedSize(false);

        adapter = createAdapter();

        roomList.setAdapter(adapter);
        setHasOptionsMenu(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Applies the saved heads choice before the first binding so the first render matches the
        // menu.
        adapter.setHeadsVisible(preferences.getBoolean("com.teldevio.android.bero.Fragment_Home.HEADS_VISIBLE", false));

        // A failure to decode the saved background is ignored, and the layout's own image stays.
        try {
            if (backgroundImage != null && backgroundFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath());
                backgroundImage.setImageBitmap(bitmap);
            }
        } catch (Exception e) {

        }

        return rootView;
    }

    void openRoomSort()
    {
        Intent intent = new Intent(getActivity(), RoomSortActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Lists every alarm of every device entry, prefixed with the entry's title, as single-choice
     * rows with nothing preselected and no click handler, so the list is for display only. Unlike
     * the count in updateView, entries that are not enabled are included too.
     */
    void showAlarmList()
    {

        CheckableListAdapter adapter = new CheckableListAdapter(getActivity(), 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.txt_AlarmList);

        for (int j = 0; j < getDevice().getDevices().size(); j++) {
            Device mRoom = getDevice().getDeviceAt(j);

            for (int i = 0; i < mRoom.getValueCount(); i++) {
                for (AlarmItem item : mRoom.getValueAt(i).getAlarms()) {
                    adapter.add(new CheckableListAdapter.CheckableItem(0, item.getIcon(), mRoom.getTitle() + ": " + item.getText()));
                }
            }
        }

        builder.setSingleChoiceItems(adapter, -1, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Callable from any thread: the dialog is built on the UI thread, and nothing happens once the
     * fragment has no activity.
     */
    void showMessage(String message)
    {
        if (null != getActivity())
            getActivity().runOnUiThread(() -> showErrorDialog(message));
    }

    //Update screen
    //----------------------------------------------------------------------------------------------

    protected void updateView()
    {
        // Returns without changes until both a device and an activity are available.
        if (getDevice() == null || getActivity() == null)
            return;

        RemoteLogger.logTrace(TAG, "Update Fragment Home() ");

        // With a collapsing toolbar the device name goes into it; otherwise the activity's action
        // bar gets it.
        if (collapsingToolbar != null)
            collapsingToolbar.setTitle(AppUtils.toSpannable(getDevice().getName()));
        else
            ((DeviceActivity) getActivity()).setActionBarTitle(getDevice().getName());

        // Rebinds the adapter to the device's current data on every refresh; the resulting item
        // count decides whether the list or the no-rooms text is shown.
        adapter.bindDevice(getDevice(), getActivity());
        adapter.notifyDataSetChanged();

        getView().findViewById(R.id.txt_NoRomms).setVisibility((adapter.getItemCount() == 0) ? View.VISIBLE : View.GONE);
        roomList.setVisibility((adapter.getItemCount() != 0) ? View.VISIBLE : View.GONE);

        // Background selection is offered only when the resource flag enables it and the user has
        // root access.
        if (getResources().getBoolean(R.bool.option_change_room_bgd)) {
            if (selectImageItem != null)
                selectImageItem.setVisible(getDevice().hasRootAccess());
        }

        // The menu items are null until onCreateOptionsMenu, and addRoomItem stands for all of
        // them because they are assigned together.
        if (addRoomItem != null) {
            addRoomItem.setVisible(getDevice().hasRootAccess());
            roomOrderItem.setVisible(getDevice().hasRootAccess());
            renameDeviceItem.setVisible(getDevice().hasOwnerAccess());

            // Sums alarms over all values of enabled entries only. With two enabled entries
            // holding 2 and 1 alarms and a disabled one holding 5, the badge shows 3.
            int count = 0;
            for (int i = 0; i < getDevice().getDevices().size(); i++) {
                Device mRoom = getDevice().getDeviceAt(i);

                if (mRoom.isEnabled()) {
                    for (int j = 0; j < mRoom.getValueCount(); j++)
                        count += getDevice().getDeviceAt(i).getValueAt(j).getAlarms().size();
                }
            }

            if (alarmsItem != null) {
                View actionView = alarmsItem.getActionView();
                alarmsItem.setVisible(count > 0);
                ((TextView) actionView.findViewById(R.id.hotlist_hot)).setText(Integer.toString(count));

                // The listener is set on the action view because a custom action view receives the
                // clicks, not the menu item.
                actionView.setOnClickListener(v -> onAlarmsClick(v));
            }
        }
    }
}
