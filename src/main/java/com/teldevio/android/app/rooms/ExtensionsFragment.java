/*
 * Rebuilds its list from the hosting DeviceActivity's DeviceApi each time the fragment resumes,
 * and whenever a connect or update broadcast arrives while it is resumed. onCreateView must run
 * first, since it creates the adapter that updateView fills. Receiver registration follows the
 * resume and pause pair, so broadcasts are handled only while the fragment is in the foreground.
 */
package com.teldevio.android.app.rooms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.api.Device;
import com.teldevio.android.app.api.DeviceApi;

import java.util.ArrayList;

import pl.esterownik.android.ecoal.R;

/**
 * Lists the extension modules of the device (relay modules and connection boxes) that are
 * enabled, each with its title and description.
 */
public class ExtensionsFragment extends Fragment
{
	private ExtensionAdapter adapter;

	private class ExtensionAdapter extends BaseAdapter
	{
		private ArrayList<Device> modules = new ArrayList<>();

		/**
		 * Relays come first, then wirecentres, each read from a run of consecutive vids beginning
		 * at its start vid; with a relay start of 10 and size 3, vids 10, 11 and 12 are checked.
		 * Disabled devices are skipped, so list positions don't match vid offsets.
		 */
		void bindDevice(DeviceApi device)
		{
			modules.clear();
			for (int i = 0; i < device.getRelaysSize(); i++)
			{
				Device dev = device.getDevice(device.getRelayStartVid() + i);
				if (dev.isEnabled()) modules.add(dev);
			}
			for (int i = 0; i < device.getWirecentresSize(); i++)
			{
				Device dev = device.getDevice(device.getWirecentreStartVid() + i);
				if (dev.isEnabled()) modules.add(dev);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return modules.size();
		}

		@Override
		public Object getItem(int position)
		{
			return modules.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row id is the device's deviceId rather than its list position.
			return modules.get(position).deviceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses the recycled row when the ListView supplies one. The two-line platform layout
			// gives text1 for the title and text2 for the description, whose HTML markup
			// Html.fromHtml renders.
			View view = convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
			Device dev = modules.get(position);
			((TextView) view.findViewById(android.R.id.text1)).setText(dev.getTitle());
			((TextView) view.findViewById(android.R.id.text2)).setText(Html.fromHtml(dev.describeHtml()));
			return view;
		}
	}

	private DeviceApi getDevice()
	{
		// Requires the host to be a DeviceActivity; any other host fails this cast.
		return ((DeviceActivity) getActivity()).getDeviceApi();
	}

	private void updateView()
	{
		// A broadcast can arrive after detach or before the API exists; in both cases the list
		// stays as it was.
		if (getActivity() == null || getDevice() == null)
			return;

		adapter.bindDevice(getDevice());
	}

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateView();
		}
	};

	@Override
	public void onPause()
	{
		super.onPause();
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("pl.esterownik.android.ecoal.INTENT_CONNECT");
		filter.addAction("pl.esterownik.android.ecoal.INTENT_UPDATE");
		getActivity().registerReceiver(receiver, filter);
		updateView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_extensions, container, false);

		((DeviceActivity) getActivity()).setupActionBar((Toolbar) rootView.findViewById(R.id.toolbar), getString(R.string.devmenu_extensions));

		adapter = new ExtensionAdapter();
		ListView list = rootView.findViewById(R.id.lv_extensions);
		list.setAdapter(adapter);

		return rootView;
	}
}
