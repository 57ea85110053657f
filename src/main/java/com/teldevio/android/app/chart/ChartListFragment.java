/*
 * Shows a list whose rows the ChartSchemaRegisterAdapter fills from the host activity's device and
 * chart schema. The list is refreshed on every resume and again when the service-connected
 * broadcast arrives. The receiver is registered only between onResume and onPause, so the list can
 * only be refreshed while the page is visible.
 */
package com.teldevio.android.app.chart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.api.DeviceApi;

public class ChartListFragment extends Fragment {

    private ChartSchemaRegisterAdapter adapter;
    private ListView listView;

    private BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.teldevio.android.app.chart.INTENT_SERVICE_CONNECTED")) {
                refreshList();
            }
        }
   };


    public ChartListFragment() {

    }

    private void refreshList() {

        // Until the activity has a device nothing is loaded; the connected broadcast then calls
        // this again.
        if(getController() == null) return;

        adapter.loadSchema(getController(), getSchema());
        adapter.notifyDataSetChanged();
    }

    public ChartSchema getSchema() {
        return ((ChartSchemaActivity)getActivity()).schema;
    }

    public DeviceApi getController() {

        return ((ChartSchemaActivity)getActivity()).getDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        adapter = new ChartSchemaRegisterAdapter(getActivity());

        listView = new ListView(getActivity());

        listView.setAdapter(adapter);

        return listView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This must stay paired with the registration in onResume, since unregistering a receiver
        // that is not registered throws.
        getActivity().unregisterReceiver(connectedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();

        // Registration comes after the first refresh; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        ContextCompat.registerReceiver(getActivity(), connectedReceiver, new IntentFilter("com.teldevio.android.app.chart.INTENT_SERVICE_CONNECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
