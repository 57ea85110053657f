/*
 * Shows a device's home screen as a grid of tiles, keeps a toolbar badge with the count of active
 * alarms, and writes settings the user changes back to the device. A tap on a tile reaches
 * handleTileEvent, which opens a number, choice or room temperature dialog. Results come back
 * through onResult or onActivityResult, and both hand the write to a background thread. That
 * thread sets the registers, syncs values, then refreshes tiles and alarms on the UI thread. While
 * the fragment is resumed, an app-internal update broadcast triggers the same refresh, and the
 * device is always reached through the hosting DeviceActivity.
 */
package com.teldevio.android.app.ecoal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.AlarmItem;
import com.teldevio.android.app.api.Device;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.dialogs2.ChoiceDialog;
import com.teldevio.android.app.dialogs2.NumberInputDialog;
import com.teldevio.android.app.helpers.CheckableListAdapter;
import com.teldevio.android.app.helpers.ResponseListener;

import java.util.ArrayList;

import pl.esterownik.android.ecoal.R;

/**
 * Serves as the ResponseListener that dialogs report to, so every single-value write funnels
 * through onResult.
 */
public class EcoalHomeFragment extends Fragment implements ResponseListener
{
    /**
     * Created in onCreateView; the menu actions and refreshAlarms use it afterwards.
     */
    private RecyclerView tileList;
    private TileAdapter tileAdapter;
    /**
     * Stays null until onCreateOptionsMenu runs, so refreshAlarms must check it before updating
     * the badge.
     */
    private MenuItem allAlarmsItem;
    /**
     * Rebuilt by each refreshAlarms call and read by showAlarmList, one "label: text" line per
     * active alarm.
     */
    private ArrayList<String> alarmMessages = new ArrayList<String>();

    /**
     * Lists the current alarm messages, each with the same alarm icon, in a single-choice dialog
     * with nothing preselected (-1) and no item listener, so picking a row has no effect. OK only
     * closes the dialog, while the neutral button acknowledges all alarms.
     */
    private void showAlarmList()
    {
        ArrayAdapter<CheckableListAdapter.CheckableItem> adapter = new CheckableListAdapter(getActivity(), 0);

        AlertDialog.Builder alertBuilder= new AlertDialog.Builder(getActivity());

        alertBuilder.setTitle(R.string.txt_AlarmList);

        for (String message : alarmMessages)
            adapter.add(new CheckableListAdapter.CheckableItem(0, R.drawable.img_alarm_level_5, message));

        alertBuilder.setSingleChoiceItems(adapter, -1, null);

        alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dlg, int which)
            {
                dlg.dismiss();
            }
        });

        alertBuilder.setNeutralButton(R.string.confirm_all_alarms, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dlg, int which)
            {
                // Goes through the normal write path with cmd_ackalarm set to "1"; onResult
                // ignores the target argument and always writes to device 0.
                EcoalHomeFragment.this.onResult(0, "cmd_ackalarm", "1");
            }
        });

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Does nothing without a device, for example once the fragment is detached. Otherwise it
     * redraws the tiles and rebuilds the alarm list from device 0's values whose key contains
     * "|alarm|". A param labeled "Boiler" with two AlarmItems adds two lines, "Boiler: " followed
     * by each alarm text.
     */
    private void refreshAlarms()
    {
        if (getDevice() == null)
            return;

        // Rebinds the adapter to the current DeviceApi before redrawing, so the tiles show the
        // values from the latest sync.
        tileAdapter.setController(getDevice());
        tileAdapter.notifyDataSetChanged();

        // Cleared first, otherwise alarms from earlier refreshes would pile up and inflate the
        // count.
        alarmMessages.clear();

        DeviceApi api = getDevice();

        Device dev = api.getDevice(0);

        for (int i = 0; i < dev.getValueCount(); i++)
        {
            DeviceParam val = dev.getValueAt(i);

            if (!val.key.contains("|alarm|"))
                continue;

            for (AlarmItem ai : val.getAlarms())
                alarmMessages.add(val.label + ": " + ai.getText());
        }

        // Before the menu exists only the list is rebuilt; the badge catches up on the next
        // refresh.
        if (allAlarmsItem != null)
        {
            View actionView = allAlarmsItem.getActionView();

            // The badge is hidden at zero alarms and shows the count as text otherwise, so three
            // alarms display "3".
            allAlarmsItem.setVisible(alarmMessages.size() > 0);

            ((TextView)actionView.findViewById(R.id.hotlist_hot)).setText("" + alarmMessages.size());
            // The badge is a custom action view, so it gets its own click listener to open the
            // list built above.
            actionView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showAlarmList();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Adding or loading tiles scrolls back to position 0 so the top of the grid is in view;
        // unknown items fall through to the superclass.
        switch (item.getItemId())
        {
            case R.id.action_ecoal_add_tile:
                tileAdapter.addEmptyTile();
                tileList.scrollToPosition(0);
                return true;

            case R.id.action_ecoal_load_default:
                tileAdapter.loadDefaultTiles();
                tileList.scrollToPosition(0);
                return true;

            case R.id.action_ecoal_remove_all:
                tileAdapter.clearTiles();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is registered only while
        // resumed and is never unregistered twice.
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("pl.esterownik.android.ecoal.INTENT_UPDATE");

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(getActivity(), updateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Broadcasts sent while paused are missed, so the state is refreshed once on every resume.
        refreshAlarms();
    }

    /**
     * Refreshes on the UI thread whenever the update broadcast arrives.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshAlarms();
        }
    };

    /**
     * Returns null while detached; when attached, the cast requires the host to be a
     * DeviceActivity.
     */
    public DeviceApi getDevice()
    {
        FragmentActivity activity = getActivity();

        if (activity != null)
        {
            DeviceActivity act = (DeviceActivity) activity;
            return act.getDeviceApi();
        }

        return null;
    }

    /**
     * Writes a batch of register values behind a progress dialog that cannot be cancelled. On
     * success the tiles and alarms are refreshed and the dialog is closed on the UI thread. An
     * ApiException shows its localized message, and any other exception shows its raw message.
     */
    public void applyConfig(final DeviceApi.RegisterUpdateBatch batch)
    {
        final AlertDialog dialog = ((DeviceActivity) getActivity()).createProgressDialog();

        dialog.setTitle(R.string.app_name);
        dialog.setMessage(getString(R.string.PleaseWait));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    getDevice().setRegisterValues(batch);
                    // Runs syncValues(false) after the write and before the UI refresh, all on
                    // this worker thread so the network calls stay off the UI thread.
                    getDevice().syncValues(false);

                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshAlarms();
                            dialog.dismiss();
                        }
                    });
                }
                catch (ApiException ex)
                {
                    dialog.dismiss();

                    ex.printStackTrace();

                    showApiError(ex);
                }
                catch (Exception ex)
                {
                    dialog.dismiss();

                    ex.printStackTrace();

                    showError(ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Picks a dialog from the tile's key, and keys that match no branch are ignored. Any exception
     * thrown while building a dialog is printed, and the tap then has no effect.
     */
    protected void handleTileEvent(TileAdapter.TileItem item)
    {
        try
        {
            if (getDevice() == null)
                return;

            String key = item.key;

            if (key == null)
                return;

            if (item.key.equals("tkot_value") || item.key.equals("tcwu_value") || item.key.equals("fuel_level") || item.key.equals("t1_value"))
            {
                DeviceParam val = getDevice().getDevice(0).findValue(item.targetKey);

                // Edits the tile's targetKey on device 0, starting from its current raw value;
                // each getter gets a default, 1.0 for the extra value and 0.0 for the rest.
                NumberInputDialog.newInstance(val.label, 0, item.targetKey, val.unit, val.getRawFloat(0.0f), val.getValueMinFloat(0.0f), val.getValueMaxFloat(0.0f), val.getValueExtraFloat(1.0f)).show(getChildFragmentManager(), "");
            }
            else if (item.key.equals("ob1_pok_tact"))
            {
                // The three values are passed in lo, norm, hi order; onActivityResult maps request
                // code 1 to the ob1 keys and 2 to the ob2 keys in that same order, from the t1, t2
                // and t3 extras.
                RoomTempDialog d = RoomTempDialog.newInstance(
                        1,
                        getDevice().getDevice(0).findValue(item.actualKey).label,
                        new float[]{getDevice().getDevice(0).findValue("ob1_pok_lo").getRawFloat(0.0f), getDevice().getDevice(0).findValue("ob1_pok_norm").getRawFloat(0.0f), getDevice().getDevice(0).findValue("ob1_pok_hi").getRawFloat(0.0f)},
                        item.targetKey, EcoalHomeFragment.this);

                // Shown through the parent fragment manager, while the number and choice dialogs
                // use the child manager.
                d.show(getParentFragmentManager(), "");
            }
            else if (item.key.equals("ob2_pok_tact"))
            {
                RoomTempDialog d = RoomTempDialog.newInstance(
                        2,
                        getDevice().getDevice(0).findValue(item.actualKey).label,
                        new float[]{getDevice().getDevice(0).findValue("ob2_pok_lo").getRawFloat(0.0f), getDevice().getDevice(0).findValue("ob2_pok_norm").getRawFloat(0.0f), getDevice().getDevice(0).findValue("ob2_pok_hi").getRawFloat(0.0f)},
                        item.targetKey, EcoalHomeFragment.this);

                d.show(getParentFragmentManager(), "");
            }
            else
            if (item.key.equals("tryb_auto_state") || item.key.equals("zima_lato_state") || item.key.equals("out_pod") ||
                item.key.equals("out_dm") || item.key.equals("out_pomp1") || item.key.equals("out_pomp2") || item.key.equals("out_cwu") ||
                item.key.equals("out_miesz") || item.key.equals("out_zaw4d") || item.key.equals("cwu_state"))
            {
                // These keys are on/off or mode settings, so a ChoiceDialog built from the target
                // param is opened instead of a number input.
                DeviceParam target = getDevice().getDevice(0).findValue(item.targetKey);

                ChoiceDialog.newInstance(target).show(getChildFragmentManager(), "");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Localizing needs an activity context, so when detached nothing is shown.
     */
    public void showApiError(ApiException ex)
    {
        FragmentActivity activity = getActivity();

        if (activity != null)
            showError(ex.localize(activity));
    }

    public void showError(final String msg)
    {
        // a write that ends after the screen was left has no screen to tell
        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        // Posted to the UI thread because callers include the worker threads that write to the
        // device.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The fragment can be detached between posting and running, so this check is
                // needed in addition to the one above.
                if (!isAdded())
                    return;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.app_name);
                // The second setTitle replaces the first, so the dialog shows the device name as
                // its title.
                builder.setTitle(getDevice().getName()).setMessage(msg).setCancelable(true).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });

                AlertDialog aboutDialog = builder.create();
                aboutDialog.show();
            }
        });
    }

    /**
     * Only RESULT_OK results lead to a write. Request code 1 fills the ob1 keys and 2 fills the
     * ob2 keys from the float extras, so t1 = 18.5 is written to ob1_pok_lo as "18.5".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            DeviceApi.RegisterUpdateBatch batch = new DeviceApi.RegisterUpdateBatch();

            if (requestCode == 1)
            {
                batch.add(0, "ob1_pok_lo", Float.toString(data.getFloatExtra("t1", 0.0f)));
                batch.add(0, "ob1_pok_norm", Float.toString(data.getFloatExtra("t2", 0.0f)));
                batch.add(0, "ob1_pok_hi", Float.toString(data.getFloatExtra("t3", 0.0f)));
            }
            else if (requestCode == 2)
            {
                batch.add(0, "ob2_pok_lo", Float.toString(data.getFloatExtra("t1", 0.0f)));
                batch.add(0, "ob2_pok_norm", Float.toString(data.getFloatExtra("t2", 0.0f)));
                batch.add(0, "ob2_pok_hi", Float.toString(data.getFloatExtra("t3", 0.0f)));
            }

            applyConfig(batch);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The single-value form of applyConfig: it writes one register on device 0 behind the same
     * progress dialog and uses the same refresh and error handling.
     */
    @Override
    public void onResult(int target, final String name, final String value)
    {
        final AlertDialog dialog = ((DeviceActivity) getActivity()).createProgressDialog();

        dialog.setTitle(R.string.app_name);
        dialog.setMessage(getString(R.string.PleaseWait));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    getDevice().setRegisterValue(0, name, value);
                    getDevice().syncValues(false);

                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshAlarms();
                            dialog.dismiss();
                        }
                    });
                }
                catch (ApiException ex)
                {
                    dialog.dismiss();

                    ex.printStackTrace();

                    showApiError(ex);
                }
                catch (Exception ex)
                {
                    dialog.dismiss();

                    ex.printStackTrace();

                    showError(ex.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_ecoal_home, menu);

        // Kept for refreshAlarms and hidden until a refresh finds at least one alarm.
        allAlarmsItem = menu.findItem(R.id.action_all_alarms_count);
        allAlarmsItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.ecoal_main, container, false);

        ((DeviceActivity) getActivity()).setupActionBar((Toolbar) view.findViewById(R.id.toolbar), "");

        tileList = (RecyclerView) view.findViewById(R.id.rv_TileList);

        // The column count is read from a resource.
        tileList.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.room_columns)));
        tileList.setHasFixedSize(true);

        // The adapter gets this fragment so tile taps can come back to handleTileEvent.
        tileAdapter = new TileAdapter(getActivity(), this);

        tileList.setAdapter(tileAdapter);

        // Needed so onCreateOptionsMenu is called and the tile actions and alarm badge appear.
        setHasOptionsMenu(true);

        return view;
    }
}
