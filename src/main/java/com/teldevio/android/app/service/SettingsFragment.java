/*
 * Shows one checkbox that turns RemoteLogger on and off, and sets the activity's action bar title.
 */
package com.teldevio.android.app.service;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.teldevio.android.app.DeviceActivity;

import pl.dorbezo.android.remotelog.RemoteLogger;
import pl.esterownik.android.ecoal.R;

public class SettingsFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_service_settings, container, false);
		((DeviceActivity) getActivity()).setActionBarTitle(getString(R.string.service_settings));

		CheckBox remoteLogBox = (CheckBox) view.findViewById(R.id.cb_remote_log);
		// Setting the state before attaching the listener keeps the initial value from being
		// written back through setEnabled.
		remoteLogBox.setChecked(RemoteLogger.isEnabled());
		remoteLogBox.setOnCheckedChangeListener((buttonView, isChecked) -> RemoteLogger.setEnabled(isChecked));

		return view;
	}
}
