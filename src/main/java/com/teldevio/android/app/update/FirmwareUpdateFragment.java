/*
 * Screen that shows the hub's software version and, on a button press, sends the update command on
 * a background thread. On success it calls finish on getActivity(). Failures are turned into messages and
 * shown in the error text on the UI thread.
 */
package com.teldevio.android.app.update;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;

import pl.esterownik.android.ecoal.R;

public class FirmwareUpdateFragment extends Fragment {

	private TextView versionText;
	private TextView errorText;

	private void onUpdateClicked(View view) {
		startUpdate();
	}

	private void showError(String error)
	{
		errorText.setText(error);
	}

	private void runUpdate()
	{
		try {
			// Runs on the thread started by startUpdate, so no view is touched here directly.
			MyApp.deviceApi.fetchXml("setregister.cgi?cmd_update=1");
			if(getActivity()!=null) {
				getActivity().finish();
			}
		} catch (ApiException e) {
			e.printStackTrace();
			postError(e.localize(getActivity()));
		} catch (Exception e) {
			e.printStackTrace();
			postError(e.getLocalizedMessage());
		}
	}

	private void postError(String error)
	{
		if(getActivity()!=null) {
			// View changes must happen on the UI thread, hence runOnUiThread; nothing is shown
			// when getActivity() returns null.
			getActivity().runOnUiThread(() -> showError(error));
		}
	}

	private void startUpdate()
	{
		(new Thread(this::runUpdate)).start();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Needs versionText already set by onCreateView, and reads register 0's
		// device_soft_version value each time onResume runs.
		versionText.setText("Your hub version: " + MyApp.deviceApi.getRegister(0, "device_soft_version").getDisplayValue());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the view for this fragment
		View rootView = inflater.inflate(R.layout.fragment_udpatehub, container, false);
		rootView.findViewById(R.id.btn_update).setOnClickListener(this::onUpdateClicked);

		versionText = rootView.findViewById(R.id.txt_version);
		errorText = rootView.findViewById(R.id.txt_error);

		return rootView;
	}
}
