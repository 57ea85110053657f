/*
 * Ordered list of DeviceParam objects that can be passed as a Parcelable. It is written as a
 * single parcelable array and rebuilt element by element in the same order.
 */
package com.teldevio.android.app.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class ParamList implements Parcelable, Serializable {

    public ParamList() {
    }

    public static final Creator<ParamList> CREATOR
            = new Creator<ParamList>() {
        public ParamList createFromParcel(Parcel in) {
            ParamList list = new ParamList();
            // Each element is recreated through DeviceParam's CREATOR, found through its class
            // loader.
            Parcelable [] p = in.readParcelableArray(DeviceParam.class.getClassLoader());
            for (Parcelable aP : p) {
                list.add((DeviceParam) aP);
            }
            return list;
        }

        public ParamList[] newArray(int size) {
            return new ParamList[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    private ArrayList<DeviceParam> items = new ArrayList<>();

    public void add(DeviceParam item) {
        items.add(item);
    }

    public DeviceParam get(int index) {
        return items.get(index);
    }

    /**
     * Linear search returning the first parameter with a matching tid, or null when none matches.
     */
    public DeviceParam findByTid(String tid) {
        for (DeviceParam p : items) {
            if (p.tid.equals(tid)) {
                return p;
            }
        }
        return null;
    }

    public int size() {
        return items.size();
    }

    public void writeToParcel(Parcel out, int flags) {
        Parcelable [] p = new DeviceParam[items.size()];
        out.writeParcelableArray(items.toArray(p), flags);
    }
}
