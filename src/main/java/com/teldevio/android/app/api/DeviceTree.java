/*
 * Builds the sorted list of enabled rooms from a DeviceApi, and sets names and descriptions on the
 * controller, room, relay and connection-box devices. applyLabels does nothing without a Context
 * or without at least one controller device. Otherwise it replaces the room list on every call.
 * Devices are located by the controller's start indices plus an offset, so those indices and
 * counts must agree with its device list.
 */
package com.teldevio.android.app.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

import pl.esterownik.android.ecoal.R;

public class DeviceTree {
    private ArrayList<Room> rooms = new ArrayList<>();
    private DeviceApi controller;

    public DeviceTree(DeviceApi controller) {
        this.controller = controller;

    }

    public Room getRoom(int index) {
        return rooms.get(index);
    }

    /**
     * Searches only the enabled rooms kept by the last applyLabels, returning null when none
     * matches.
     */
    public Room findRoomById(int id) {
        for (Room obj : rooms) {
            if (obj.getRoomId() == id) {
                return obj;
            }
        }
        return null;
    }

    public void applyLabels(Context ctx) {
        if (ctx == null)
            return;
        if (controller == null || controller.getDevices().size() == 0)
            return;

        // Device 0 is labelled as the controller itself: its name comes from the device_type
        // register and its description from the controller's name.
        controller.getDevice(0).name = controller.getRegister(0, "device_type").getDisplayValue();
        controller.getDevice(0).description = controller.getName();

        rooms = new ArrayList();

        for (int i=0; i<controller.getRoomsSize(); i++) {

            // Every room index labels its device, but only enabled rooms join the list.
            Room pokoj = new Room(ctx, controller, i);

            if (pokoj.isEnabled()) {
                rooms.add(pokoj);
                pokoj.roomDevices.size();
            }

            controller.getDevice(controller.getRoomStartVid() + i).name = ctx.getString(R.string.room);
            controller.getDevice(controller.getRoomStartVid() + i).description = pokoj.getName();
        }

        sortRooms(); /// WAŻNE! sortuj pokoje PO SPRAWDZENIU -X- bo niektóre nie występują

        // Empty slots are skipped, and a description is overwritten only when the device has a
        // "name" parameter.
        for (int i = controller.getRelayStartVid(); i < controller.getRelayStartVid() + controller.getRelaysSize(); i++) {
            Device dd = controller.getDevice(i);
            if (dd != null) {
                dd.name = ctx.getString(R.string.relay);
                if (dd.findValue("name") != null)
                    dd.description = dd.findValue("name").getDisplayValue();
            }
        }

        // The hardware relay device at its own index is labelled the same way as the relay range.
        Device dd = controller.getDevice(controller.getRelayHwVid());
        if (dd != null) {
            dd.name = ctx.getString(R.string.relay);
            if (dd.findValue("name") != null)
                dd.description = dd.findValue("name").getDisplayValue();
        }

        for (int i = controller.getWirecentreStartVid(); i < controller.getWirecentreStartVid() + controller.getWirecentresSize(); i++) {
            Device dd2 = controller.getDevice(i);
            if (dd2 != null) {
                dd2.name = ctx.getString(R.string.connection_box);
                if (dd2.findValue("name") != null)
                    dd2.description = dd2.findValue("name").getDisplayValue();
            }
        }




    }

    public int getRoomCount() {
        return rooms.size();
    }

    public void sortRooms() {
        Collections.sort(rooms);
    }

}
