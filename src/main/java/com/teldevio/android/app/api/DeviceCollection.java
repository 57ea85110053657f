/*
 * Keeps devices both in insertion order and indexed by deviceId, and parcels them as an array.
 * addDevice updates both structures together. A later device with the same id stays in the list
 * but replaces the earlier one in the id map. Unparcelling rebuilds both structures through
 * addDevice.
 */
package com.teldevio.android.app.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceCollection implements Parcelable {
    public static final Creator<DeviceCollection> CREATOR = new Creator<DeviceCollection>() {
        public DeviceCollection createFromParcel(Parcel source) {
            DeviceCollection dc = new DeviceCollection();
            Parcelable[] devs = source.readParcelableArray(Device.class.getClassLoader());
            for(int t=0; t<devs.length; t++) {
                dc.addDevice((Device) devs[t]);
            }
            return dc;
        }

        public DeviceCollection[] newArray(int size) {
            return new DeviceCollection[size];
        }
    };

    private ArrayList<Device> devices = new ArrayList<>();
    private HashMap<Integer, Device> devicesById = new HashMap<>();

    public void addDevice(Device d) {
        devices.add(d);
        devicesById.put(d.deviceId, d);
    }

    public void clear() {
        devices.clear();
        devicesById.clear();
    }

    public Device getDevice(int index) {
        return devices.get(index);
    }

    /**
     * Returns null when no device with that id was added.
     */
    public Device getDeviceById(int id) {
        return devicesById.get(id);
    }

    public int size() {
        return devices.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array is sized to the list, so toArray fills it and returns it rather than
        // allocating a new one.
        Device[] devs = new Device[devices.size()];
        dest.writeParcelableArray(devices.toArray(devs), flags);
    }
}
