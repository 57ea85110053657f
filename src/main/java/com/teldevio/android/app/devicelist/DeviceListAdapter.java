/*
 * Concrete device list adapter that uses BaseDeviceListAdapter's behaviour unchanged.
 */
package com.teldevio.android.app.devicelist;

import com.teldevio.android.app.DeviceListActivity;

public class DeviceListAdapter extends BaseDeviceListAdapter {

    public DeviceListAdapter(DeviceListActivity activity) {
        super(activity);
    }
}
