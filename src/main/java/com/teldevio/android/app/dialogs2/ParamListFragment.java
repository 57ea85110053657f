/*
 * Shows one tab's parameter rows in a ListView and turns a row click into the matching editor for
 * that parameter. onCreateView binds a ParamAdapter to ParamConfigFragment.params at this page's
 * index, and onResume and refreshList rebind it to the current device API. Editors shown as child
 * dialogs, as well as the choice and confirm dialogs built here, hand a new value back through
 * onResult. onResult shows a blocking progress dialog, then writes the value and resyncs on a
 * background thread before refreshing the list. Before any editor opens, a click is filtered by
 * row type, by the device and parameter lookup and by access right.
 */
package com.teldevio.android.app.dialogs2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.AccessRight;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.Device;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.helpers.RemoteLogger;
import com.teldevio.android.app.helpers.ResponseListener;
import com.teldevio.android.app.helpers.WeeklyTableActivity4;

import pl.esterownik.android.ecoal.R;

public class ParamListFragment extends Fragment implements ResponseListener
{
	private ListView listView;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	/**
	 * Index into ParamConfigFragment.params; set by the pager adapter through setPage and restored
	 * in onCreate after recreation.
	 */
	int page = 0;

	private ParamAdapter adapter;

	/**
	 * Pairs a value index with its label for the ArrayAdapter, which shows toString.
	 */
	class ChoiceItem
	{
		public int index;
		public String label;

		public ChoiceItem(int index, String label)
		{
			this.index = index;
			this.label = label;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	private DeviceApi getDevice()
	{
		return ((DeviceActivity) getActivity()).getDeviceApi();
	}

	private void refreshAndDismiss(AlertDialog progressDialog)
	{
		// Runs on the UI thread after a successful write so the list shows the synced values
		// before the progress dialog closes.
		adapter.setDevice(getDevice());
		adapter.notifyDataSetChanged();
		progressDialog.dismiss();
	}

	private void onListItemClick(AdapterView l, View v, int position, long id)
	{
		ParamTab.ParamItem item = (ParamTab.ParamItem) adapter.getItem(position);
		onParamClicked(item);
	}

	@Override
	public void onResult(int vid, final String tid, final String data)
	{
		final AlertDialog alertDialog = ((DeviceActivity) getActivity()).createProgressDialog();
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(getString(R.string.PleaseWait));
		// Made non-cancellable so the user cannot act while the write is pending; both paths of
		// sendValueInBackground dismiss it.
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();

		new Thread(() -> sendValueInBackground(vid, tid, data, alertDialog)).start();
	}

	// Sends value in background, then refreshes the list and dismisses the dialog, or shows why it failed
	private void sendValueInBackground(int vid, String tid, String data, AlertDialog alertDialog) {
		try {
			// Writes first, then resyncs values so the refreshed list reflects what the device now
			// reports.
			getDevice().setRegisterValue(vid, tid, data);
			getDevice().syncValues(false);
			getActivity().runOnUiThread(() -> refreshAndDismiss(alertDialog));
		} catch (Exception exc) {
			// On failure the dialog is dismissed and the error is reported; getActivity may be
			// null if the fragment was detached meanwhile, which is checked before showing it.
			alertDialog.dismiss();
			exc.printStackTrace();
			DeviceActivity activity = (DeviceActivity) getActivity();
			if (activity != null)
				activity.showError(exc instanceof ApiException ? ((ApiException) exc).localize(activity) : exc.getMessage());
		}
	}

	private void writeOne(DeviceParam deviceParam, DialogInterface dialogInterface, int i) {
		// Commands are triggered by writing "1" to their register.
		onResult(deviceParam.node.deviceId, deviceParam.tid, "1");
	}

	// Asks for confirmation, then executes a command
	private void confirmExecute(final DeviceParam item)
	{
		// Confirmation is required because a command runs as soon as the value is written.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.txt_are_you_sure_you_want_to_execute_command, item.label));
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.yes, (dialog, which) -> writeOne(item, dialog, which));
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
		builder.show();
	}

	// Shows dialog for choosing an enum value
	private void showEnumDialog(DeviceParam item)
	{
		ChoiceDialog choiceDialog = ChoiceDialog.newInstance(item);
		choiceDialog.show(getChildFragmentManager(), "");
	}

	// Shows dialog for entering a number value
	private void showFloatDialog(DeviceParam item)
	{
		// A missing minimum or maximum falls back to the full float range, the extra value falls
		// back to 0.1, and the current value falls back to 0.
		float vmin = item.getValueMinFloat(-Float.MAX_VALUE);
		float vmax = item.getValueMaxFloat(Float.MAX_VALUE);
		float vextra = item.getValueExtraFloat(0.1f);
		NumberInputDialog dialog = NumberInputDialog.newInstance(item.label, item.node.deviceId, item.tid, item.unit,
				item.getRawFloat(0.0f), vmin, vmax, vextra);
		dialog.show(getChildFragmentManager(), "");
	}

	private void showStringDialog(DeviceParam item) {
		TextInputDialog dialog = TextInputDialog.newInstanceFromParam(item, "");
		dialog.show(getChildFragmentManager(), "");
	}

	private void showAuthDialog(DeviceParam item) {
		AuthDialog dialog = AuthDialog.newInstance(item);
		dialog.show(getChildFragmentManager(), "");
	}

	private void showIpDialog(DeviceParam item) {
		IpAddressDialogFragment dialog = IpAddressDialogFragment.newInstance(item);
		dialog.show(getChildFragmentManager(), "");
	}

	private void showUnixTimeDialog(DeviceParam item) {
		DateTimeDialog dialog = DateTimeDialog.newInstance(item);
		dialog.show(getChildFragmentManager(), "");
	}

	private void openWeeklyTable(DeviceParam item) {
		Intent intent = new Intent(getActivity(), WeeklyTableActivity4.class);
		intent.putExtra("vid", item.node.deviceId);
		intent.putExtra("tid", item.tid);
		startActivityForResult(intent, 0);
	}

	// Sets choice dialog to change input channels and output channels
	private void showChoiceDialog(ParamTab.ParamType type, final DeviceParam item)
	{
		// Options are index 0 as "---" followed by channels 1 to N, where N is the type's value;
		// for ai, N is 9, giving 10 rows labelled from device 0's "ai1_value" to "ai9_value"
		// parameters.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(item.label);

		final ArrayAdapter<ChoiceItem> choices = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);
		choices.add(new ChoiceItem(0, "---"));

		for (int inputNo = 1; inputNo < type.getValue() + 1; inputNo++)
		{
			choices.add(new ChoiceItem(inputNo, getDevice().getDevice(0).findValue(type.toString() + inputNo + "_value").label));
		}

		// The raw value, parsed as an int, preselects the row at that index; rows are added in
		// index order, so a value of 3 checks the row for channel 3. A non-numeric raw value
		// throws NumberFormatException.
		builder.setSingleChoiceItems(choices, Integer.parseInt(item.getRawValue()), (dialog, which) -> writeChosenValue(choices, item, dialog, which));
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
		builder.create().show();
	}

	// Use the chosen value to write to device
	private void writeChosenValue(ArrayAdapter<ChoiceItem> choices, DeviceParam item, DialogInterface dialogInterface, int i) {
		// Dismissed by hand because tapping a single-choice item does not close the dialog.
		dialogInterface.dismiss();
		ChoiceItem selected = choices.getItem(i);
		// Writes the chosen row's index, for example "0" for "---".
		onResult(item.node.deviceId, item.tid, Integer.toString(selected.index));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rebinds to the current device API each time the page becomes visible again.
		adapter.setDevice(getDevice());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so onCreate can restore which tab this page shows.
		outState.putInt("page", page);
	}

	protected void onParamClicked(ParamTab.ParamItem item)
	{
		switch (item.type)
		{
			// These three types open a dedicated view straight away, skipping the device lookup
			// and the access check.
			case RoomInZone:
			case RoomMask:
			case BoostCFG:
				MyApp.navigation.prepareView(getActivity(), item, getChildFragmentManager());
				return;
		}

		// valueId picks the device node and identifier picks the parameter within it; if either is
		// missing, the click is ignored without feedback.
		Device dev = getDevice().getDevice(item.valueId);
		if (dev == null)
		{
			return;
		}

		DeviceParam param = dev.findValue(item.identifier);
		if (param == null)
		{
			return;
		}

		// Rows marked read-only in the XML get a toast instead of an editor.
		if (item.type == ParamTab.ParamType.none)
		{
			Toast.makeText(getActivity(), R.string.read_only_value, Toast.LENGTH_SHORT).show();
			return;
		}

		// Both execute and write rights allow the click to proceed; any other right is blocked.
		if ((param.getAccessRight(getDevice().getAccessLevel()) != AccessRight.execute) &&
				(param.getAccessRight(getDevice().getAccessLevel()) != AccessRight.write))
		{
			Toast.makeText(getActivity(), R.string.no_privileges, Toast.LENGTH_SHORT).show();
			return;
		}

		switch (item.type)
		{
			// For channel types the type's value sets how many channels the choice dialog offers.
			case ai:
			case di:
			case out:
				showChoiceDialog(item.type, param);
				break;

			case valuefloat:
				showFloatDialog(param);
				break;

			case valueenum:
				showEnumDialog(param);
				break;

			// For auto rows the parameter's own type string and access right decide. With execute
			// right only "cmd" acts, after confirmation, and other types do nothing. A histogram
			// opens its view, write right opens the editor matching the type, and anything else
			// gets the read-only toast.
			case auto:
				// Simple commands are executed value == 1
				if (param.getAccessRight(getDevice().getAccessLevel()) == AccessRight.execute)
				{
					if (param.getType().equals("cmd"))
					{
						confirmExecute(param);
					}
				}
				else if (param.getType().equals("histogram"))
				{
					MyApp.navigation.prepareView(getActivity(), item, getChildFragmentManager());
				}
				else if (param.getAccessRight(getDevice().getAccessLevel()) == AccessRight.write)
				{
					if (param.getType().equals("enum"))
					{
						showEnumDialog(param);
					}
					else if (param.getType().equals("float") || param.getType().equals("int"))
					{
						showFloatDialog(param);
					}
					else if (param.getType().equals("weeklytable"))
					{
						openWeeklyTable(param);
					}
					else if (param.getType().equals("string.auth"))
					{
						showAuthDialog(param);
					}
					else if (param.getType().equals("unixtime"))
					{
						showUnixTimeDialog(param);
					}
					else if (param.getType().equals("string.ip"))
					{
						showIpDialog(param);
					}
					else if (param.getType().equals("string"))
					{
						showStringDialog(param);
					}
					else
					{
						// A writable type with no editor is only logged; the user sees nothing.
						RemoteLogger.logTrace("Fragment_ParamList", "Unknow type: " + param.getType());
					}
				}
				else
				{
					Toast.makeText(getActivity(), R.string.read_only_value, Toast.LENGTH_SHORT).show();
				}
		}
	}

	public void setPage(int page)
	{
		this.page = page;
	}

	// Called by the pager adapter when its data changes
	protected void refreshList()
	{
		// Rebinding as well as notifying picks up a device API that may have been replaced since
		// the page was created.
		adapter.setDevice(getDevice());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			// Overrides the index from setPage after recreation, where the adapter may not call
			// setPage again.
			page = savedInstanceState.getInt("page");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		listView = new ListView(getActivity());
		if (Build.VERSION.SDK_INT >= 21)
		{
			// setNestedScrollingEnabled exists from API 21, so older versions skip it.
			listView.setNestedScrollingEnabled(true);
		}

		adapter = new ParamAdapter(getActivity());
		// Requires params to hold an entry for this page; an index beyond its size throws.
		adapter.setParamList(ParamConfigFragment.params.get(page));
		adapter.setDevice(getDevice());
		adapter.notifyDataSetChanged();

		listView.setAdapter(adapter);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(parent, view, position, id));

		return listView;
	}
}
