/*
 * Lists RF device slots, keeps them refreshed while the device service is bound, and offers
 * per-slot actions from tap and long-press menus: binding, unbinding, firmware updates, register
 * edits, calibration and date settings. onResume binds the service and onPause unbinds it. On connection the
 * fragment installs a pending task on the service that reloads the device list and firmware update
 * status, then pushes them into the list adapter, status text and progress bar on the UI thread.
 * Every device call runs on its own worker thread, and results return to the views through
 * runOnUiThread. The shared dialog field holds whichever progress dialog is current.
 */
package com.teldevio.android.app.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.dialogs2.ChoiceDialog;
import com.teldevio.android.app.helpers.RemoteLogger;
import com.teldevio.android.app.helpers.ResponseListener;

import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.esterownik.android.ecoal.R;

public class RfDevicesFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ResponseListener
{
	/**
	 * Filled by the pending task from the device list and refreshed after every write. It is
	 * created in onCreateView, so the view must exist before the service task first runs.
	 */
	private RfDeviceListAdapter slotAdapter;
	private TextView statusText;
	private ProgressBar progressBar;
	/**
	 * Package-visible because DateSetListener writes dates through it. It is null until the
	 * service connects and again after disconnect or onPause.
	 */
	DeviceApi api = null;
	private DeviceService deviceService = null;

	/**
	 * One progress dialog shared by binding, firmware update and calibration. Each flow dismisses
	 * or replaces the previous one, and pollBinding watches its visibility to know when to stop.
	 */
	private AlertDialog dialog;
	/**
	 * Set only in onCreateOptionsMenu. It stays null until the options menu exists, and the refresh task skips the
	 * auto-update label while it is null.
	 */
	private MenuItem autoUpdateItem;
	/**
	 * Connects the fragment to the device service. On connect it takes the service and its device
	 * API and installs the periodic refresh task; on disconnect it removes that task again.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The task below closes over this value. If nothing is returned, nothing is installed
			// and no refresh happens.
			final Activity activity = getActivity();
			if (activity != null) {
				RemoteLogger.logTrace("Fragment_RFDevices", "onServiceConnected()");
				deviceService = ((DeviceService.LocalBinder) service).getService();
				api = ((DeviceService.LocalBinder) service).getService().getDevice();
				// The service runs this task; getInterval reports 1000 to it. Each run syncs
				// values, reloads the extended device list, and reads the first update element of
				// the firmware status.
				deviceService.pendingTask = new DeviceService.PendingTask()
				{
					@Override
					public void execute()
					{
						try {
							api.syncValues(true);
							Document doc = api.fetchXml("getdevices.cgi?extended");
							slotAdapter.update(api, doc);
							doc = api.fetchXml("updatefirmware.cgi?status");
							final Element elem = (Element)doc.getDocumentElement().getElementsByTagName("update").item(0);

							// View changes must happen on the UI thread, so the worker only parses
							// and then posts the results here.
							activity.runOnUiThread(() ->
								{
									slotAdapter.notifyDataSetChanged();
										statusText.setText("Slot: " + elem.getAttribute("slotid") + ",    Status: " + elem.getAttribute("status"));
										// The bar falls back to 0 when the status element has no
										// progress attribute. For example, an element with only
										// slotid and status shows 0.
										int progress = 0;
										if(elem.hasAttribute("progress")) {
											progress = Integer.parseInt(elem.getAttribute("progress"));
										}
										progressBar.setProgress(progress);
										if(autoUpdateItem != null) {
											if(api != null) {
												DeviceParam rfAutoUpdate = api.getDevice(0).findValue("rf_update");
												// The auto-update item is shown only when device 0
												// has an rf_update param whose raw value, read with
												// -1 as the fallback, is zero or more. Otherwise the
												// item is hidden.
												if(rfAutoUpdate != null && rfAutoUpdate.getRawInt(-1) >= 0) {
													autoUpdateItem.setVisible(true);
													autoUpdateItem.setTitle("AUTO:" + rfAutoUpdate.getDisplayValue());
												} else {
													autoUpdateItem.setVisible(false);
												}
											}
										}
								});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public int getInterval()
					{
						return 1000;
					}
				};
				DeviceService.sendUpdateBroadcast(getActivity());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			RemoteLogger.logTrace("Fragment_RFDevices", "onServiceDisconnected()");
			// Removing the task means the service no longer calls into a fragment whose api
			// reference is about to be cleared.
			if(deviceService != null) {
				deviceService.pendingTask = null;
			}
			deviceService = null;
			api = null;
		}
	};

	/**
	 * Replaces any open progress dialog with a cancelable one, then polls the binding from a
	 * worker thread. Cancelling the dialog ends the poll loop.
	 */
	private void startBinding(final int slotId)
	{
		if(dialog != null) {
			dialog.dismiss();
		}
		dialog = new ProgressDialog(getActivity());
		dialog.setTitle(R.string.app_name);
		dialog.setMessage("bounding....");
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		new Thread(() ->
			{
				pollBinding(slotId);
			}).start();
	}

	/**
	 * A slotId of zero or less opens the picker for all slots, starting at today's date. A
	 * positive slot starts at its cvd register, treated as seconds: a raw value of 86400 becomes
	 * 86,400,000 ms. The method returns silently if that register is missing. The Clear button
	 * resets the slot's day.
	 */
	private void showDateDialog(final int slotId)
	{
		Calendar c = Calendar.getInstance();
		DeviceParam param = api.getRegister(slotId, "cvd");
		if(slotId > 0) {
			if(param == null) {
				return;
			}

			c.setTimeInMillis(1000 * param.getRawLong(0));
		}

		DatePickerDialog datePickerDialog = new DatePickerDialog(
			getActivity(),
			new DateSetListener(this, slotId),
			c.get(c.YEAR),
			c.get(c.MONTH),
			c.get(c.DAY_OF_MONTH));
		datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Clear",
			(dialog, which) -> onDateCleared(slotId, dialog, which));
		datePickerDialog.show();
	}

	/**
	 * Edits one numeric register. The field starts with the current display value and the cursor
	 * at its end. OK sends the text unchanged on a worker thread and then refreshes the list.
	 */
	private void showValueDialog(final DeviceParam param)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(param.label );

		// Set an EditText view to get user input 
		final EditText input = new EditText(getActivity());
		input.setText(param.getDisplayValue());
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setSelection(param.getDisplayValue().length());

		alert.setView(input);

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				final String value = input.getText().toString();
				new Thread(new Runnable()
				{
					public void run()
					{
						try {
							// The slot comes from the param's own node, not from the clicked row.
							api.setRegisterValue(param.node.deviceId, param.tid, value);
							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									slotAdapter.notifyDataSetChanged();
								}
							});

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});

		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Canceled.
			}
		});

		alert.show();
	}

	/**
	 * Starts binding, then checks the result once per second while the progress dialog is visible.
	 * It leaves the loop on Success or when the user dismisses the dialog. Both exits end in
	 * onBindingDone. An exception skips that step and leaves the dialog as it is.
	 */
	private void pollBinding(final int slotId)
	{
		try {
			api.startBinding(slotId);

			while(dialog.isShowing()) {
				DeviceApi.BindingResult res = api.getBindingResult(getActivity());
				if(res.status == DeviceApi.BindingResult.BindingStatus.Success) {
					break;
				}
				// Any status other than Success is shown in the dialog message, with its time.
				getActivity().runOnUiThread(() -> showProgressStatus(res	));
				Thread.sleep(1000);
			}
			getActivity().runOnUiThread(()-> onBindingDone());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the date picker's Clear button. The reset goes to a worker thread because resetSlot
	 * calls the device.
	 */
	private void onDateCleared(final int slotId, DialogInterface dialog, int which)
	{
		new Thread(()->resetSlot(slotId)).start();

	}

	private void showProgressStatus(DeviceApi.BindingResult res)
	{
		dialog.setMessage("Status: " + res.status + ", time: " + res.time);
	}

	/**
	 * Runs on the UI thread after polling stops, whether binding succeeded or the user cancelled.
	 */
	private void onBindingDone()
	{
		slotAdapter.notifyDataSetChanged();
		dialog.dismiss();
	}

	/**
	 * Runs on a worker thread. The dialog is dismissed only when the request returns normally; on
	 * an exception the "update...." dialog stays open.
	 */
	private void runFirmwareUpdate(String boardType, String hardwareVersion, int slotId, String type, boolean now, int band)
	{
		try {
			api.requestFirmwareUpdate(boardType, hardwareVersion, slotId, type, now, band);
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only positive slots are reset, so Clear in the all-slots date picker does nothing.
	 */
	private void resetSlot(final int slotId)
	{
		if(slotId > 0) {
			try {
				api.resetDayTime(slotId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Action 0 binds and action 1 asks before unbinding. Any other id is ignored.
	 */
	private void onLongClickChoice(ArrayAdapter<MenuChoice> adapter, final RfDeviceListAdapter.RfDeviceInfo info, DialogInterface dialog, int which)
	{
		dialog.dismiss();
		MenuChoice item = adapter.getItem(which);
		switch(item.actionId){
			case 0:
				startBinding(info.id);
				break;
			case 1:
				confirmRemove(info.id);
				break;
		}
	}

	/**
	 * Replaces the shared dialog field with a new progress dialog. runFirmwareUpdate later
	 * dismisses that dialog through the same field.
	 */
	private void onUpdateConfirmed(final String boardType, final String hardwareVersion, final int slotId, final String type, final boolean now, final int band, DialogInterface confirmDialog, int which)
	{
		dialog = new ProgressDialog(getActivity());
		dialog.setTitle(R.string.app_name);
		dialog.setMessage("update....");
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		new Thread(() ->
			{
				runFirmwareUpdate(boardType, hardwareVersion, slotId, type, now, band);
			}).start();
	}

	/**
	 * A negative slotId sends one fixed radiocmd request covering slot_begin 21 to slot_end 70. A
	 * non-negative slot calls disableAlarm for that slot alone. Either way, the list refresh and
	 * the dialog dismissal happen only if the call does not throw.
	 */
	private void sendCalibration(final int slotId)
	{
		if(dialog != null) {
			dialog.dismiss();
		}
		dialog = new ProgressDialog(getActivity());
		dialog.setTitle(R.string.app_name);
		dialog.setMessage("Sending calibration command. Please wait...");
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		new Thread(new Runnable()
		{
			public void run()
			{
				try {
					if(slotId < 0) {
						api.fetchXml("radiocmd.cgi?slot_begin=21&slot_end=70&cmd=4&data_0=1&data_1=0&time=300");
					} else {
						api.disableAlarm(slotId);
					}
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							slotAdapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The -1 selects the multi-slot radiocmd branch in sendCalibration.
	 */
	private void calibrateAll()
	{
		sendCalibration(-1);
	}

	/**
	 * Asks for confirmation before unbinding. Yes unbinds on a worker thread and then refreshes
	 * the list on the UI thread.
	 */
	private void confirmRemove(final int slotId)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(R.string.app_name);
		alert.setMessage(getString(R.string.remove_rfdevice_question, Integer.toString(slotId)));
		alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				private void notifyChanged()
				{
					slotAdapter.notifyDataSetChanged();
				}

				private void unbindInBackground(final int slotId)
				{
					try {
						api.unbindSlot(slotId);
						getActivity().runOnUiThread(()-> notifyChanged());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
					new Thread(() -> unbindInBackground(slotId)).start();
				}
			});

		alert.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
		alert.show();
	}

	/**
	 * Picks the version string from the slot number. Slots below 21 get "1.2", slots 21 to 70 get
	 * "1.1", and 71 or more get "1.0". For example, slot 30 gives "1.1".
	 */
	private void startUpdate(RfDeviceListAdapter.RfDeviceInfo info, final String type, boolean now, final int band)
	{
		String boardType = info.type;
		int slotId = info.id;
		String hardwareVersion = "1.0";
		if(slotId < 21) {
			hardwareVersion = "1.2";
		} else if(slotId < 71) {
			hardwareVersion = "1.1";
		}
		confirmUpdate(boardType, hardwareVersion, slotId, type, now, band);
	}

	/**
	 * Any open progress dialog is dismissed first. Only the yes button goes on to
	 * onUpdateConfirmed.
	 */
	private void confirmUpdate(final String boardType, final String hardwareVersion, final int slotId, final String type, final boolean now, final int band)
	{
		if(dialog != null) {
			dialog.dismiss();
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(R.string.app_name);
		alert.setMessage(getString(R.string.update_rfdevice_question, Integer.toString(slotId)));
		alert.setPositiveButton(android.R.string.yes, (dialog, which) -> onUpdateConfirmed(boardType, hardwareVersion, slotId, type, now, band, dialog, which))
			.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
		alert.show();
	}

	/**
	 * Handles options-menu items. It returns true for every id, including ones it does not handle.
	 * Each firmware entry opens FirmwareUpdateFragment with slot 0, an empty string, a board type
	 * and a fixed version string.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch(id){
			case R.id.action_recalibrate_all:
				calibrateAll();
				return true;

			case R.id.action_set_cvd_to_all:
				showDateDialog(-1);
				return true;

			case R.id.action_service_autoupdate:
				// This reads api directly, so it assumes the service is connected when the item is
				// chosen.
				DeviceParam rfAutoUpdate = api.getDevice(0).findValue("rf_update");
				if(rfAutoUpdate != null) {
					ChoiceDialog dialog = ChoiceDialog.newInstance(rfAutoUpdate);
					dialog.show(getChildFragmentManager(), "");
				}
				return true;

			case R.id.action_BP1_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "BP1", "1.0").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_BP2_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "BP2", "1.0").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_BP5_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "BP5", "1.2").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_BT1_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "BT1", "1.2").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_BT2_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "BT2", "1.1").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_BT2A_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "BT2A", "1.0").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_BT3_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "BT3", "1.0").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_BT4_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "BT4", "1.0").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_BT4B_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "BT4B", "1.0").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_BT5_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "BT5", "1.2").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_BT6_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "BT6", "1.0").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_HB2_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "HB2", "1.0").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_HB3_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "HB3", "1.4").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_HB4_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "HB4", "1.0").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_HB5_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "HB5", "1.1").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_TH1_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "TH1", "1.1").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_TH2_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "TH2", "1.1").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_TH3k_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "TH3K", "1.1").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_TH4k_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "TH4K", "1.0").show(getFragmentManager(), "TAG");
				return true;

			case R.id.action_TH2_1_9_menu:
				FirmwareUpdateFragment.newInstance(this, 0, "", "TH2", "1.9").show(getFragmentManager(), "TAG");
				return true;
		}
		return true;
	}

	/**
	 * Unbinds the service and removes the pending task, so no refresh runs after this point. The
	 * api and deviceService references are cleared, and onResume restores them on the next bind.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		RemoteLogger.logTrace("Fragment_RFDevices", "onPause();");
		getActivity().unbindService(serviceConnection);
		if(deviceService != null) {
			deviceService.pendingTask = null;
		}
		deviceService = null;
		api = null;
	}

	/**
	 * Binding with BIND_AUTO_CREATE starts the service if needed. The connection callback then
	 * installs the refresh task.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		RemoteLogger.logTrace("Fragment_RFDevices", "onResume();");
		Intent intent = new Intent(getActivity(), DeviceService.class);
		getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Closes any progress dialog still showing so it does not outlive the fragment's view.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if(dialog != null) {

			dialog.dismiss();
		}
	}

	/**
	 * Writes one register value on a worker thread behind a progress dialog the user cannot
	 * cancel. The dialog is dismissed on success and also when the write throws.
	 */
	@Override
	public void onResult(final int slot, final String name, final String value)
	{
		final AlertDialog progress = ((DeviceActivity) getActivity()).createProgressDialog();
		progress.setTitle(R.string.app_name);
		progress.setMessage(getString(R.string.PleaseWait));
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.show();

		new Thread(new Runnable()
		{
			public void run()
			{
				try {
					api.setRegisterValue(slot, name, value);
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							progress.dismiss();
						}
					});

				} catch (Exception e) {
					progress.dismiss();
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Builds the tap menu from the slot's state. Slots without a serial number only offer Bound.
	 * Slots with one offer update entries, plus position, force, calibration and dump entries for
	 * TH2, TH3 and TH3K, and a date entry for BT1.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id)
	{
		final RfDeviceListAdapter.RfDeviceInfo item = (RfDeviceListAdapter.RfDeviceInfo) slotAdapter.getItem(index);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Slot id: " + item.id+ " / " + item.type);
		final ArrayAdapter<MenuChoice> adapter = new ArrayAdapter<MenuChoice>(getActivity(), android.R.layout.select_dialog_item);
		if(item.hasSerialNumber()) {

			if("TH2".equals(item.type)||"TH3".equals(item.type)||"TH3K".equals(item.type))
			{
				adapter.add(new MenuChoice(11, "Set minimum position"));
				adapter.add(new MenuChoice(12, "Set operation range"));
				adapter.add(new MenuChoice(16, "Set start position (S)"));
				adapter.add(new MenuChoice(13, "Set force (pulses)"));
				adapter.add(new MenuChoice(14, "Recalibrate"));
				adapter.add(new MenuChoice(15, "Dump"));

			}
			if( "BT1".equals(item.type)) {
				adapter.add(new MenuChoice(21, "Set date"));
			}

			adapter.add(new MenuChoice(1, "Update"));
			adapter.add(new MenuChoice(2, "Update (recovery)"));
			// The two bootloader update entries are hidden when bootFlag is 3.
			if(item.bootFlag != 3) {
				adapter.add(new MenuChoice(3, "Update (bootloader)"));
				adapter.add(new MenuChoice(4, "Update (bootloader, recovery)"));
			}
		} else {
			adapter.add(new MenuChoice(0, "Bound"));
		}
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int index)
			{
				dialog.dismiss();
				MenuChoice choice = adapter.getItem(index);
				switch(choice.actionId){
					case 0:
						startBinding(item.id);
						break;
					case 1:
						// Entries 1 to 4 map to startUpdate arguments. Recovery sets now to
						// true. Bootloader passes "boot" as type and 0 as band; the normal entries
						// pass null and 1.
						startUpdate(item, null, false, 1);
						break;
					case 2:
						startUpdate(item, null, true, 1);
						break;
					case 3:
						startUpdate(item, "boot", false, 0);
						break;
					case 4:
						startUpdate(item, "boot", true, 0);
						break;
					case 11:
						{
							// This reads the param straight from the device, so a missing vpos_min
							// would reach showValueDialog as null.
							showValueDialog(api.getDevice(item.id).findValue("vpos_min"));
						}
						break;
					case 12:
						{
							showValueDialog(api.getDevice(item.id).findValue("vpos_range"));
						}
						break;
					case 16:
						{
							showValueDialog(api.getDevice(item.id).findValue("vpos_start"));
						}
						break;
					case 21:
						// BT1
						{
							showDateDialog(item.id);
						}
						break;
					case 13:
						{
							showValueDialog(api.getDevice(item.id).findValue("downforce"));
						}
						break;
					case 14:
						sendCalibration(item.id);
						break;
					case 15:
						{
							// Dump is read through getRegister and is opened only when that
							// register exists.
							DeviceParam param = api.getRegister(item.id, "dump");
							if(param != null) {
								ChoiceDialog choiceDialog = ChoiceDialog.newInstance(param);
								choiceDialog.show(getChildFragmentManager(), "");
							}
						}
						break;
				}

			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Canceled.
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returning true consumes the long press, so onItemClick does not also fire for the same
	 * touch.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id)
	{
		final RfDeviceListAdapter.RfDeviceInfo item = (RfDeviceListAdapter.RfDeviceInfo) slotAdapter.getItem(index);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Slot id: " + item.id);
		final ArrayAdapter<MenuChoice> adapter = new ArrayAdapter<MenuChoice>(getActivity(), android.R.layout.select_dialog_item);
		if(item.hasSerialNumber()) {
			adapter.add(new MenuChoice(0, "Bound"));
			adapter.add(new MenuChoice(1, "Unbound"));
		} else {
			adapter.add(new MenuChoice(0, "Bound"));
		}
		builder.setSingleChoiceItems(adapter, -1, (dialog, which) -> onLongClickChoice(adapter, item, dialog, which));
		builder.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {});
		AlertDialog alert = builder.create();
		alert.show();
		return true;
	}

	/**
	 * Inflates the RF menu and keeps the auto-update item, which the refresh task then shows,
	 * hides and relabels.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_rf, menu);

		autoUpdateItem = menu.findItem(R.id.action_service_autoupdate);
	}

	/**
	 * Builds the slot list and wires this fragment as both click listeners. It also keeps the
	 * status text and progress bar that the refresh task updates.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View rootView = inflater.inflate(R.layout.fragment_rfslot_list, container, false);

		Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		((DeviceActivity) getActivity()).setupActionBar(toolbar, "RF Service");

		setHasOptionsMenu(true);
		slotAdapter = new RfDeviceListAdapter(getActivity());
		ListView slotsList = (ListView) rootView.findViewById(R.id.ll_rfdeviceslist);
		slotsList.setDivider(null);
		slotsList.setDividerHeight(0);
		slotsList.setAdapter(slotAdapter);
		slotsList.setOnItemClickListener(this);
		slotsList.setOnItemLongClickListener(this);
		statusText = (TextView) rootView.findViewById(R.id.txt_update_status);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		// Nested scrolling on ListView exists only from API 21.
		if(Build.VERSION.SDK_INT >= 21) {
			slotsList.setNestedScrollingEnabled(true);
		}

		return rootView;
	}

	/**
	 * One entry in the tap and long-press menus. actionId picks the branch in the click handlers.
	 */
	class MenuChoice
	{
		public int actionId;
		public String title;

		public MenuChoice(int actionId, String title)
		{
			this.actionId = actionId;
			this.title = title;
		}

		/**
		 * ArrayAdapter shows an item's toString, so the title is the text the user sees.
		 */
		@Override
		public String toString()
		{
			return title;
		}
	}
}
