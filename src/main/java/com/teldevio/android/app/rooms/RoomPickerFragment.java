/*
 * Lists the controller's rooms, minus one excluded room, and reports the choice through an
 * onActivityResult call with RESULT_OK. newInstance flattens the rooms into parcelable name/id
 * pairs in the arguments, with a multi flag. onCreateDialog rebuilds a CheckableListAdapter from
 * them and shows either checkboxes with an OK button or a single-choice list. The result travels
 * as the ARG_SELECTED_ROOM_ID extra: the checked ids in multi mode, one id in single mode.
 */
package com.teldevio.android.app.rooms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.helpers.CheckableListAdapter;

import java.util.ArrayList;

import pl.esterownik.android.ecoal.R;

public class RoomPickerFragment extends DialogFragment {

    /**
     * Lets the room list travel in the argument Bundle; fields are written and read in the same
     * order, name then id, and both sides must stay in step.
     */
    private static class RoomParcel implements Parcelable {
        String name;
        int roomId;

        public RoomParcel(String name, int roomId) {
            this.name = name;
            this.roomId = roomId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(name);
            parcel.writeInt(roomId);
        }

        public static final Creator<RoomParcel> CREATOR
                = new Creator<RoomParcel>() {
            public RoomParcel createFromParcel(Parcel in) {
                return new RoomParcel(in);
            }

            public RoomParcel[] newArray(int size) {
                return new RoomParcel[size];
            }
        };

        protected RoomParcel(Parcel in) {
            name = in.readString();
            roomId = in.readInt();
        }
    }


    /**
     * Multi mode: the full checked set is sent only when OK is pressed.
     */
    private void onPositiveSelected(CheckableListAdapter adapter, DialogInterface dialogInterface, int i) {
        Intent intent = getActivity().getIntent();
        intent.putExtra("ARG_SELECTED_ROOM_ID", adapter.getCheckedIds());
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dialogInterface.dismiss();
    }

    /**
     * Single mode: a tap reports the id of the tapped row at once and closes the dialog, with no
     * OK button.
     */
    private void onSingleChoiceSelected(CheckableListAdapter adapter, DialogInterface dialogInterface, int i) {
        Intent intent = getActivity().getIntent();
        intent.putExtra("ARG_SELECTED_ROOM_ID", adapter.getItem(i).getId());
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dialogInterface.dismiss();
    }


    /**
     * The room whose id equals ignoredRoomId is left out; an id no room has keeps the full list.
     */
    public static RoomPickerFragment newInstance(Fragment target, int requestCode, DeviceApi device, int ignoredRoomId, boolean multi) {
        RoomPickerFragment fragment = new RoomPickerFragment();

        ArrayList<RoomParcel> values = new ArrayList<>();

        for (int i = 0; i < device.getRooms().getRoomCount(); i++) {
            if (ignoredRoomId != device.getRooms().getRoom(i).getRoomId()) {
                values.add(new RoomParcel(device.getRooms().getRoom(i).getName(), device.getRooms().getRoom(i).getRoomId()));
            }
        }

        Bundle args = new Bundle();
        args.putBoolean("multi", multi);
        args.putParcelableArrayList("room", values);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        fragment.setTargetFragment(target, requestCode);

        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<RoomParcel> roomList = getArguments().getParcelableArrayList("room");
        boolean multi = getArguments().getBoolean("multi");

        final CheckableListAdapter adapter = new CheckableListAdapter(getActivity(), 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_room);

        for (int i = 0; i < roomList.size(); i++) {
            adapter.add(new CheckableListAdapter.CheckableItem(roomList.get(i).roomId, 0, roomList.get(i).name));
        }

        if (multi) {
            // Checkbox changes are mirrored into the adapter so onPositiveSelected can read the
            // checked ids.
            builder.setMultiChoiceItems(adapter.getTexts(), adapter.getCheckedStates(), (dialogInterface, i, b) -> adapter.setItemChecked(i, b));
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onPositiveSelected(adapter, dialogInterface, i));
        } else {
            // -1 preselects no row.
            builder.setSingleChoiceItems(adapter, -1, (dialogInterface, i) -> onSingleChoiceSelected(adapter, dialogInterface, i));
        }
        // Cancel only dismisses; no result is sent.
        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());

        return builder.create();
    }
}
