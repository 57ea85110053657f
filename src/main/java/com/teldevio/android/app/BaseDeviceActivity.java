/*
 * Supplies shared device-screen behaviour as plain methods that activities call with themselves as
 * an argument. It builds an empty archive payload, picks an icon from a device's model string,
 * decides whether a set of devices needs attention, and shows error, about and per-device menu
 * dialogs. The device menu routes the chosen entry into DeviceListActivity's remove or rename
 * flows, and openAddDevice starts AddNewDeviceActivity for a result. It holds no state of its own.
 */
package com.teldevio.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.teldevio.android.app.adddevice.AddNewDeviceActivity;
import com.teldevio.android.app.api.Device;
import com.teldevio.android.app.api.Privilege;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.RemoteDevice;
import com.teldevio.android.app.dialogs.MessageDialog;
import com.teldevio.android.app.dialogs2.ParamTab;
import com.teldevio.android.app.helpers.LabeledValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import pl.esterownik.android.ecoal.R;

public class BaseDeviceActivity {
   public byte[] buildEmptyPayload(Context context, Calendar when) {
        // Archive header (start, end, sync time) with no samples
        ByteBuffer bb = ByteBuffer.allocate(12);
        // Little-endian order fixes each 4-byte field's layout, and the same timestamp goes into
        // both of the first two slots as whole seconds, so 5,500 ms becomes 5, stored as 05 00 00
        // 00.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt((int) (when.getTimeInMillis() / 1000L));
        bb.putInt((int) (when.getTimeInMillis() / 1000L));
        bb.putInt(0);
        return bb.array();
    }

    public boolean isSupported() { return false; }
    /**
     * Picks a drawable by exact model string. The three bero.pk variants get the switch icon and
     * bero.th gets the head icon. Any other model, including bero.sensor and bero.hb, ends with
     * the remote icon, and a null device yields -1 rather than a resource id.
     */
    public int getDeviceIcon(Device d) {
        if(d == null) { return -1; }
        else if (d.model.equals("bero.pk.ch")) return R.drawable.frd_switch;
        else if (d.model.equals("bero.pk")) return R.drawable.frd_switch;
        else if (d.model.equals("bero.pk.hw")) return R.drawable.frd_switch;
        else if (d.model.equals("bero.sensor")) return R.drawable.ic_settings_remote_black_36dp;
        else if (d.model.equals("bero.th")) return R.drawable.icon_head;
        else if (d.model.equals("bero.hb")) return R.drawable.ic_settings_remote_black_36dp;
        return R.drawable.ic_settings_remote_black_36dp;
    }

    public void prepareView(Context context, ParamTab.ParamItem tab, FragmentManager supportFragmentManager) {}
    void onDeviceAction(DeviceActivity activity, String recipient, String action, String callback) {}

    void onDeviceRole(DeviceActivity activity, Privilege role) {}

    void setupActivity(DeviceActivity activity, String user, String password, String type) {}

    /**
     * Returns true on the first hit across two vid ranges. Rooms span getRoomsSize() vids from
     * getRoomStartVid(), so a start of 10 and size 3 checks 10, 11 and 12, each flagged when
     * getRawInt(255) on its enable value is below 255.
     */
    public boolean needsAttention(DeviceApi deviceApi) {
        for(int i = deviceApi.getRoomStartVid(); i < deviceApi.getRoomStartVid() + deviceApi.getRoomsSize(); ++i) {
            Device d = deviceApi.getDevice(i);
            if(d.findValue("enable").getRawInt(255) < 255) { return true; }
        }

        // Check if anything is switched on
        for(int i = 1; i < deviceApi.getRoomStartVid(); ++i) {
            Device d = deviceApi.getDevice(i);
            if(d != null) {
                if(d.findValue("s").getRawInt(0) != 0) { return true; }
            }
        }

        return false;
    }

    public void showError(AppCompatActivity context, String title, String error) {
        MessageDialog.newInstance(title, error).show(context.getSupportFragmentManager(), "ERROR");
    }

    public void showAboutDialog(Activity context) {
        // The fixed build timestamp is shown in the device's current time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);

        builder.setMessage(Html.fromHtml(
                "Build date: <b>" + sdf.format(new Date(1619699539525L)) + "</b>"
                        + "<br/>" +
                        "Version: <b>1.1.0.10 (248)</b>"
                        + "<br/>" +
                        "Build type: <b>release</b>"));

        builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());

        builder.create().show();
    }

    public void showDeviceMenu(DeviceListActivity activity, RemoteDevice device) {
        // Devices with a negative cloudId get no menu at all.
        if( device.cloudId < 0 ) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(device.name);

        // Each entry's value picks the action in the click handler below: 2 renames and 1 removes,
        // and rename is offered to owners only.
        ArrayAdapter<LabeledValue> adapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_item);

        if( device.privileges == Privilege.owner )
            adapter.add(new LabeledValue(2, activity.getString(R.string.rename)));
        adapter.add(new LabeledValue(1, activity.getString(R.string.remove_device)));

        // Nothing is preselected (-1). A pick closes the dialog first, then either runs the
        // entry's own listener, printing anything it throws, or dispatches on its value.
        builder.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            dialog.dismiss();

            LabeledValue object = adapter.getItem(which);
            if( object != null ) {
                if( object.listener != null ) {
                    try {
                        object.listener.onTriggered();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    switch (object.value) {
                        default:
                            break;
                        case 1:
                            activity.confirmRemoveDevice(device);
                            break;

                        case 3:
                            activity.onDeviceItemSelected(device);
                            break;
                        case 2:
                            activity.showRenameDialog(device);
                            break;
                    }
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {

        });

        builder.create().show();
    }

    public void openAddDevice(DeviceListActivity context) {
            // Request code 1 tags this launch when the result comes back to the given activity.
            context.startActivityForResult(new Intent(context, AddNewDeviceActivity.class), 1);
    }

}
