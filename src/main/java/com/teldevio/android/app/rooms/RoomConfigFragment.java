/*
 * Shows and edits one room's configuration as a list of parameter rows, which refreshList builds
 * from the host RoomDetailsActivity's current room and API controller. Tapping a row dispatches on
 * its group key to an editing dialog. Results come back through onResult or onActivityResult,
 * which write register values on a background thread, ask the activity to restart its device
 * service and rebuild the list. A broadcast receiver registered between onResume and onPause
 * rebuilds the list whenever an update intent arrives. Pairing, unpairing, renaming and room
 * removal run blocking controller calls on plain threads behind progress dialogs and report
 * failures through showError.
 */
package com.teldevio.android.app.rooms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.teldevio.android.app.api.AccessRight;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.ApiKeys;
import com.teldevio.android.app.api.Device;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.api.MessageList;
import com.teldevio.android.app.api.Room;
import com.teldevio.android.app.dialogs2.ChoiceDialog;
import com.teldevio.android.app.dialogs2.MultiChoiceDialog;
import com.teldevio.android.app.dialogs2.NumberInputDialog;
import com.teldevio.android.app.helpers.AppUtils;
import com.teldevio.android.app.helpers.CheckableListAdapter;
import com.teldevio.android.app.helpers.ProgressRingDrawable2;
import com.teldevio.android.app.helpers.RemoteLogger;
import com.teldevio.android.app.helpers.ResponseListener;
import com.teldevio.android.app.rooms.ParamListAdapter.ParamItem;

import java.text.DecimalFormat;

import pl.esterownik.android.ecoal.R;

/**
 * Every helper casts getActivity() to RoomDetailsActivity, so this fragment must be hosted by that
 * activity; another host fails with a ClassCastException on the first such call.
 */
public class RoomConfigFragment extends Fragment implements AdapterView.OnItemClickListener, ResponseListener, AdapterView.OnItemLongClickListener {

	private ParamListAdapter configAdapter;
	private ListView roomListView;
	/**
	 * Reallocated on every refreshList, sized by the controller's relay count, and filled only
	 * while the advanced section is built; passed to RelayConfigDialog.
	 */
	private String[]relayNames;
	/**
	 * Holds each connection box's "t" display value and is filled alongside connectionBoxNames;
	 * both are sized by the wirecentre count and passed to ConnectionBoxDialog.
	 */
	private String[]connectionBoxTypes;
	private String[]connectionBoxNames;
	private DecimalFormat format = new DecimalFormat("0.0");
	
	// cached menu items
	private MenuItem deleteRoomItem;
	private MenuItem addTrhItem;
	private MenuItem addHeadItem;
	/**
	 * Indexed by the temperature row number 1..3 from showTemperatureDialog, mapping pt1, pt2 and
	 * pt3 to t_lo, t_norm and t_hi; the shown calls never use index 0.
	 */
	private String[] tempKeys = new String[]{"", "t_lo", "t_norm", "t_hi"};
	/**
	 * Bit i is set when relay device i is enabled. It is only ever ORed into during refreshList
	 * and is handed to RelayConfigDialog.
	 */
	private int relayMask = 0;
	/**
	 * Set from the SCROLLDOWN argument in onCreateView and cleared by the first refreshList that
	 * sees it.
	 */
	private boolean scrollPending = false;
	/**
	 * While false, the list ends with a single "advanced" row, and tapping it sets this flag and
	 * rebuilds the list with the extra sections.
	 */
	private boolean advancedVisible = false;

	/**
	 * Offers a thermostatic head always and a TRH sensor only when the room has none enabled; item
	 * ids 1 and 2 choose which slot pairDevice receives.
	 */
	private void showAddDeviceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("");

		final CheckableListAdapter deviceTypes = new CheckableListAdapter(getActivity(), 0);
		deviceTypes.add(new CheckableListAdapter.CheckableItem(1, R.drawable.icon_head, getString(R.string.txt_add_head)));
		if(!getRoom().getTrhData().isEnabled()) deviceTypes.add(new CheckableListAdapter.CheckableItem(2, R.drawable.icon_trh, getString(R.string.txt_add_trh)));

		// -1 means no item starts selected; picking an item dismisses the dialog at once, before
		// pairing starts.
		builder.setSingleChoiceItems(deviceTypes, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				switch(deviceTypes.getItem(id).getId()) {
					case 1:
						// Slot 0 makes pairDevice look for a free head slot itself.
						pairDevice(0);
						break;

					case 2:
						// The TRH sensor slot is the room id plus one, e.g. room 0 pairs into slot
						// 1.
						pairDevice(getRoom().getRoomId() + 1);
						break;
				}
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		builder.create().show();
	}

	/**
	 * A slot of 0 or less means search for a free head slot; otherwise the given slot is used. The
	 * progress dialog also acts as the cancel signal, because the polling loop stops once the
	 * dialog is no longer showing.
	 */
	private void pairDevice(final int slot) {
		try {
			final Dialog progress = createProgressDialog();
			progress.setTitle(getString(R.string.txt_bounding));
			((ProgressDialog)progress).setMessage(getString(R.string.txt_pair_new_device));
			// Cancelling is allowed here because the worker checks isShowing on every poll and
			// returns quietly when the user has dismissed the dialog.
			progress.setCancelable(true);
			progress.setCanceledOnTouchOutside(true);
			((ProgressDialog)progress).setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			progress.show();

			new Thread(
				new Runnable() {
					// Slots above 20 get the head waiting text and others the sensor text, each
					// formatted with the binding result's time value.
					private void updateWaitingMessage(Dialog progress, int slot, DeviceApi.BindingResult bindingResult) {
						((ProgressDialog)progress).setMessage(getString(slot > 20 ? R.string.txt_bound_waiting_head : R.string.txt_bound_waiting_sensor, bindingResult.time));
					}
					private void showSuccessMessage(Dialog progress) {
						((ProgressDialog)progress).setMessage(getString(R.string.txt_bound_success));
					}
					@Override
					public void run() {
						try {
							// Resolves the target slot on the worker thread, because
							// findFreeHeadSlot calls the controller.
							int vid = slot <= 0 ? findFreeHeadSlot() : slot;
							// findFreeHeadSlot returns -1 when every TH1 slot is occupied, which
							// lands here.
							if(vid < 1) {
								((RoomDetailsActivity)getActivity()).showErrorOnUi(getString(R.string.txt_no_free_slot));
								return;
							} else if(vid > 20 && vid < 70) {
								// assign the sensor to this room
								getController().setRegisterValue(vid, "room_id", "" + getRoom().getRoomId());
							}

							// Binding runs against the resolved slot and the room id; the value
							// 120 is passed through unchanged.
							getController().startBindingWith(vid, 120, getRoom().getRoomId());
							// Polls once a second. Success leaves the loop, an ErrorSlotId or
							// Error status shows its message and ends the thread, and any other
							// status keeps waiting.
							while(true) {
								if(!progress.isShowing()) return;
								Thread.sleep(1000);
								final DeviceApi.BindingResult bindingResult = getController().getBindingResult(getActivity());
								final int slot_id = vid;
								getActivity().runOnUiThread(() -> updateWaitingMessage(progress, slot_id, bindingResult));

								if(bindingResult.status == DeviceApi.BindingResult.BindingStatus.Success) break;
								else if(bindingResult.status == DeviceApi.BindingResult.BindingStatus.ErrorSlotId) {
									((RoomDetailsActivity)getActivity()).showErrorOnUi(getString(R.string.txt_error_device_is_already_paired));
									return;
								} else if(bindingResult.status == DeviceApi.BindingResult.BindingStatus.Error) {
									((RoomDetailsActivity)getActivity()).showErrorOnUi(getString(R.string.txt_error_bound));
									return;
								}
							}
			
							// After binding succeeds, keeps forcing a value sync every second
							// until the controller reports the slot's device as enabled; only then
							// does the success path continue. Cancelling the dialog ends it here too.
							while(!getController().getDevice(vid).isEnabled()) {
								getController().syncValues(true);
								getActivity().runOnUiThread(() -> showSuccessMessage(progress));
								Thread.sleep(1000);
								if(!progress.isShowing()) return;
							}
							
							// Writes the room's current name back to its register and then
							// restarts the device service before closing the dialog.
							renameRoom(getRoom().getName());
							notifyRoomChanged();
							progress.dismiss();
							Snackbar.make(getView(), R.string.device_was_successfully_added, Snackbar.LENGTH_LONG).show();
						} catch(Exception e) {
							e.printStackTrace();
							// showError posts to the UI thread and does nothing if the fragment
							// has been detached meanwhile.
							showError(e);
						}
					}
				}
			).start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns without showing anything when the room data lacks the chosen temperature key, so a
	 * missing parameter is silently ignored.
	 */
	private void showTemperatureDialog(final int nr) {
		float val = getRoom().getTargetTemps()[nr];
		DeviceParam x = getRoom().getRoomData().findValue(tempKeys[nr]);
		if(x == null){ 
			return;

		}
		// When the parameter supplies no limits, the minimum defaults to 0, the maximum to 50 and
		// the extra value to 0.1; the raw value falls back to NaN.
		NumberInputDialog.newInstance(x.label, x.node.deviceId, x.tid, x.unit, x.getRawFloat(Float.NaN), x.getValueMinFloat(0), x.getValueMaxFloat(50), x.getValueExtraFloat(0.1f)).show(getChildFragmentManager(), "");
	}

	private void showRenameDialog() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getString(R.string.dialog_rename_room_title, getRoom().getName()));
		alert.setMessage(R.string.dialog_rename_room_text);

		// Set an EditText view to get user input 
		final EditText input = new EditText(getActivity());
		input.setText(getRoom().getName());
		input.setSingleLine();
		input.setLines(1);

		alert.setView(input);

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final Dialog progress = createProgressDialog();
				progress.setTitle(getRoom().getName());
				((ProgressDialog)progress).setMessage(getString(R.string.txt_saving_changes));
				progress.setCancelable(false);
				progress.setCanceledOnTouchOutside(false);
				progress.show();

				// The input is read and trimmed on the UI thread before the worker starts, so the
				// thread never touches the EditText.
				final String newName = input.getText().toString().trim();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// renameRoom trims again and passes the name with a length of 32 to
							// the encoder before writing the register.
							renameRoom(newName);
							progress.dismiss();
							// The list and action bar are updated on the UI thread with the new
							// name only after the register write succeeded.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshList();
									((RoomDetailsActivity)getActivity()).actionBar.setTitle(newName);
								}
							});
						} catch(Exception e) {
							e.printStackTrace();
							showError(e);
						}
					}
				}).start();
			}
		});

		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		final Dialog dialog = alert.create();
		// Registers the dialog with the activity before it is shown.
		showDialog(dialog);
		dialog.show();
	}

	private void removeRoom() {
		final Dialog progress = new ProgressDialog(getActivity());
		progress.setTitle(getRoom().getName());
		((ProgressDialog)progress).setMessage(getString(R.string.txt_saving_changes));
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.show();

		// Removal runs off the UI thread because deleteRoom blocks; the non-cancelable dialog
		// keeps the user from acting meanwhile.
		new Thread(() -> performRoomRemoval((ProgressDialog)progress)).start();
	}

	/**
	 * Walks the controller's device list in order and returns the index of the first TH1 entry
	 * without a body, logging every entry it checks; -1 means none was found. Throws ApiException,
	 * so only worker threads call it.
	 */
	private int findFreeHeadSlot() throws ApiException {
		MessageList ml = getController().fetchDevices();
		for(int i=0; i<ml.size(); ++i) {
			MessageList.Message msg = ml.getMessage(i);
			RemoteLogger.logTrace("", "Slot id: " + msg.index + ", type: " + msg.title + ", free: " + (!msg.hasBody()));
			if(msg.title.equals("TH1") && !msg.hasBody()){
				return msg.index;
			}
		}

		return -1;
	}

	private Dialog createProgressDialog() {
		return ((RoomDetailsActivity)getActivity()).createProgressDialog();
	}

	private Dialog showDialog(final Dialog d) {
		((RoomDetailsActivity)getActivity()).setDialog(d);
		return d;
	}

	private Room getRoom() {
		return ((RoomDetailsActivity)getActivity()).getRoom();
	}

	/**
	 * deleteRoom receives the room id plus one, e.g. room 0 is deleted as 1. On success the
	 * activity finishes because the room it shows no longer exists.
	 */
	private void performRoomRemoval(final Dialog progress) {
		try {
			getController().deleteRoom(getRoom().getRoomId() + 1);
			notifyRoomChanged();
			progress.dismiss();
			getActivity().finish();
		} catch(Exception e) {
			// The dialog is dismissed on both paths so a failed delete doesn't leave the screen
			// blocked.
			progress.dismiss();
			showError(e);
		}
	}

	private void refreshView() {
		refreshList();
	}

	/**
	 * wnd_cfg lives on device 0 and holds the bits for all rooms, so the full recomputed value is
	 * written at once; the list is then rebuilt on the UI thread.
	 */
	private void saveWindowConfig(final long val) {
		try {
			getController().setRegisterValue(0, "wnd_cfg", Long.toString(val));

			getActivity().runOnUiThread(() -> refreshView());
		}
		catch(Exception e) {
			showError(e);
		}		
	}

	/**
	 * Called on a worker thread from onResult with the target device id, key and new text value.
	 * The getActivity check guards against the fragment being detached while the write was in
	 * progress.
	 */
	private void saveConfigValue(final int vid, final String key, final String val, final AlertDialog progress) {
		try {
			getController().setRegisterValue(vid, key, val);
			notifyRoomChanged();
			progress.dismiss();
			if(getActivity() != null) {
				getActivity().runOnUiThread(() -> refreshList());
			}
		} catch(Exception e) {
			progress.dismiss();
			e.printStackTrace();
			showError(e);
		}
	}

	/**
	 * Builds the long-press menu for a paired radio device; the unpair option leads to a
	 * confirmation dialog before anything is removed.
	 */
	private void showDeviceOptions(final ParamListAdapter.ParamItem pi) {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(pi.title);

		final ArrayAdapter<MenuOption> typeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);

		typeAdapter.add(new MenuOption(1, getString(R.string.unpair)));

		// The branch is chosen by the MenuOption type stored in the adapter, not by the position
		// in the list.
		alert.setSingleChoiceItems(typeAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				MenuOption m = typeAdapter.getItem(id);
				switch(m.itemType) {
					case 1:
						confirmRemoveDevice(pi.device);
						break;

					case 2:
						sendCalibration(pi.device);
						break;

					case 4:
						{
							DeviceParam x = pi.device.findValue("vpos_min");
							// vpos_min is edited with the same 0 to 50 defaults as other
							// parameters but an extra value of 1.0, and it is written to the
							// device's own id.
							NumberInputDialog.newInstance(x.label, pi.device.deviceId, "vpos_min", x.unit, x.getRawFloat(Float.NaN), x.getValueMinFloat(0), x.getValueMaxFloat(50), x.getValueExtraFloat(1.0f)).show(getChildFragmentManager(), "");
						}
						break;
				}
			}
		});

		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		alert.create().show();
	}

	/**
	 * Calls disableAlarm for the device on a worker thread and then shows a long snackbar whose OK
	 * action only closes it.
	 */
	private void sendCalibration(final Device dev) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getController().disableAlarm(dev.deviceId);
					Snackbar notification = Snackbar.make(getView(), R.string.calibration_commnad_has_been_sent, Snackbar.LENGTH_LONG);
					notification.setAction(android.R.string.ok, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						});
					notification.show();
				}
				catch(Exception e) {
					showError(e);
				}
			}
		}).start();
	}

	/**
	 * Runs on the UI thread through postDelayed, after the rebuilt list has been laid out.
	 */
	private void scrollToBottom() {
		roomListView.smoothScrollToPosition(configAdapter.getCount() - 1);
	}

	private void showRadioConfigDialog(ParamItem pi) {
		// Request code 3 matches the branch in onActivityResult that writes vpos_min; root access
		// is passed along.
		DeviceConfigDialog.newInstance(this, 3, pi.title, pi.device, getController().hasRootAccess()).show(getFragmentManager(), "RADIOCFG");
	}

	private void showWindowSensorDialog(final ParamItem pi) {
		DeviceParam def = getController().getDevice(0).findValue("wnd_cfg");
		// Each room owns bit roomId of wnd_cfg, e.g. room 2 tests 1 << 2 = 4, so a raw value of 5
		// means active.
		final boolean isActive = (def.getRawInt(0) & (1 << getRoom().getRoomId())) != 0;

		View promptView = getActivity().getLayoutInflater().inflate(R.layout.dialog_window_sensor, null, false);
		final CheckBox cbIsActive = promptView.findViewById(R.id.cb_window_sensor_active);
		cbIsActive.setChecked(isActive);

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setView(promptView);
		b.setCancelable(true);

		// The checkbox state is read only when the positive button is pressed, and the write is
		// done by applyWindowSensor.
		b.setPositiveButton(android.R.string.yes, (dialog, which) -> applyWindowSensor(cbIsActive, def, dialog, which));
		b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		b.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The menu actions call the same pairing paths as the add-device dialog: slot 0 for a head
		// and room id plus one for a TRH sensor.
		switch (item.getItemId()) {
		case R.id.action_room_add_head:
			pairDevice(0);
			return true;

		case R.id.action_room_add_trh:
			pairDevice(getRoom().getRoomId() + 1);
			return true;

		case R.id.action_room_delete:
			showRemoveRoomDialog();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void applyWindowSensor(CheckBox cbIsActive, DeviceParam wnd_cfg, DialogInterface dialog, int which) {
		// one bit per room in the window sensor configuration
		long val = cbIsActive.isChecked() ? wnd_cfg.getRawInt(0) | (1 << getRoom().getRoomId()) : wnd_cfg.getRawInt(0) & ~(1 << getRoom().getRoomId());
		// The register write blocks, so it runs on its own thread and refreshes through
		// runOnUiThread.
		new Thread(() -> saveWindowConfig(val)).start();
	}

	/**
	 * Every successful write calls this so the activity restarts its device service; it casts the
	 * host, so it must run while attached.
	 */
	public void notifyRoomChanged() {
		((RoomDetailsActivity)getActivity()).startDeviceService();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so updates are only processed while the
		// fragment is visible.
		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The list is rebuilt before the receiver is registered, so the screen reflects the
		// current data even if no broadcast arrives.
		refreshList();
		getActivity().registerReceiver(updateReceiver, new IntentFilter("pl.esterownik.android.ecoal.INTENT_UPDATE"));
	}

	/**
	 * Returns null when detached. refreshList and onCreateOptionsMenu check for that, while the
	 * worker threads call through it directly.
	 */
	public DeviceApi getController() {
		if(getActivity() != null) {
			return ((RoomDetailsActivity)getActivity()).getApi();
		} else {
			return null;
		}
	}

	private void showError(Exception e) {
		final Activity activity = getActivity();
		if(activity != null) {
			// The message is localized on the calling thread with the captured activity; only the
			// display is posted to the UI thread.
			final String errMsg = e instanceof ApiException ? ((ApiException)e).localize(activity) : e.getLocalizedMessage();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((RoomDetailsActivity)activity).showErrorOnUi(errMsg);
				}
			});
		}
	}

	/**
	 * Rebuilds every row from scratch, so it must run on the UI thread and after onCreateView has
	 * created configAdapter. It does nothing if the controller or the room is missing.
	 */
	private void refreshList() {
		if(getController() == null || getRoom() == null) {
			return;
		}
		
		// Name arrays are reallocated on each rebuild to match the controller's current relay and
		// wirecentre counts.
		relayNames = new String[getController().getRelaysSize()];
		connectionBoxTypes = new String[getController().getWirecentresSize()];
		connectionBoxNames = new String[getController().getWirecentresSize()];
		if(((RoomDetailsActivity)getActivity()).actionBar != null) ((RoomDetailsActivity)getActivity()).actionBar.setTitle(AppUtils.toSpannable(getRoom().getName()));
		// Menu items may still be null if the options menu hasn't been created yet;
		// onCreateOptionsMenu applies the same visibility rules itself.
		if(deleteRoomItem != null) {
			deleteRoomItem.setVisible(getController().hasRootAccess());
		}
		if(addHeadItem != null) {
			addHeadItem.setVisible(getController().hasRootAccess());
		}
		if(addTrhItem != null) {
			addTrhItem.setVisible(getController().hasRootAccess() && !getRoom().getTrhData().isEnabled());
		}

		// The room is updated from the controller before any values are read, so every row shows
		// fresh data.
		getRoom().update(getController());

		configAdapter.clear();

		configAdapter.add(new ParamItem(getString(R.string.txt_room_name)));
		DeviceParam x = getRoom().getRoomData().findValue("name");
		// The row's access right comes from the parameter for the controller's access level;
		// onItemClick refuses rows without write access.
		configAdapter.add(new ParamItem("name", x.label, getRoom().getName(), x.getAccessRight(getController().getAccessLevel())));

		configAdapter.add(new ParamItem(getString(R.string.txt_predefined_temperatures)));
		ProgressRingDrawable2 d = new ProgressRingDrawable2(getActivity());
		d.setText("");
		d.setColor(getResources().getColor(R.color.bero_temp_o_lo));
		d.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
		d.setProgress(100);
		d.setDotCount(2);
		DeviceParam t = getRoom().getRoomData().findValue("t_lo");
		// Groups pt1, pt2 and pt3 map to showTemperatureDialog(1..3); the rings differ only by
		// color and by dot counts of 2, 3 and 4.
		configAdapter.add(new ParamItem("pt1", t.label, t.getDisplayValueWithUnit(true), d, t.getAccessRight(getController().getAccessLevel())));

		d = new ProgressRingDrawable2(getActivity());
		d.setText("");
		d.setColor(getResources().getColor(R.color.bero_temp_o_norm));
		d.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
		d.setProgress(100);
		d.setDotCount(3);
		t = getRoom().getRoomData().findValue("t_norm");
		configAdapter.add(new ParamItem("pt2", t.label, t.getDisplayValueWithUnit(true), d, t.getAccessRight(getController().getAccessLevel())));

		d = new ProgressRingDrawable2(getActivity());
		d.setText("");
		d.setColor(getResources().getColor(R.color.bero_temp_o_hi));
		d.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
		d.setProgress(100);
		d.setDotCount(4);
		t = getRoom().getRoomData().findValue("t_hi");
		configAdapter.add(new ParamItem("pt3", t.label, t.getDisplayValueWithUnit(true), d, t.getAccessRight(getController().getAccessLevel())));

		// The location section appears only when the first location key exists, and each later key
		// is added only if present.
		if(getRoom().getRoomData().findValue(ApiKeys.locationKeys[0]) != null) {
			configAdapter.add(new ParamItem(getString(R.string.txt_geo_location)));
			for(String k: ApiKeys.locationKeys) {
				t = getRoom().getRoomData().findValue(k);
				if(t != null) configAdapter.add(new ParamItem(k, t.label, t.getDisplayValueWithUnit(true), t.getAccessRight(getController().getAccessLevel())));
			}
		}
			
		configAdapter.add(new ParamItem(getString(R.string.txt_additional_settings)));
		t = getController().getDevice(0).findValue("wnd_cfg");
		if(t != null) {
			// Uses the same per-room bit of the device 0 wnd_cfg value as showWindowSensorDialog
			// to choose the active or inactive text.
			boolean isActive = (t.getRawInt(0) & (1 << getRoom().getRoomId())) != 0;
			configAdapter.add(new ParamItem("wnd_cfg", getString(R.string.open_window_detect), getString(isActive ? R.string.open_window_detect_active : R.string.open_window_detect_inactive), getResources().getDrawable(R.drawable.icon_window_open), t.getAccessRight(getController().getAccessLevel())));
		}

		x = getRoom().getRoomData().findValue("lock");
		if(x != null) configAdapter.add(new ParamItem(x.tid, x.label, x.getDisplayValueWithUnit(true), x.getAccessRight(getController().getAccessLevel())));

		x = getRoom().getTrhData().findValue("lock");
		if(x != null) configAdapter.add(new ParamItem(x.tid, x.label, x.getDisplayValueWithUnit(true), x.getAccessRight(getController().getAccessLevel())));

		// Collapsed, a single clickable "advanced" row replaces all the sections below.
		if(!advancedVisible) {
			configAdapter.add(new ParamItem("advanced", getString(R.string.txt_advanced_parameters)));
		} else {
			configAdapter.add(new ParamItem(getString(R.string.txt_advanced_parameters)));
			x = getRoom().getRoomData().findValue("zone");
			if(x != null) configAdapter.add(new ParamItem(x.tid, x.label, x.getDisplayValueWithUnit(true), x.getAccessRight(getController().getAccessLevel())));
			x = getRoom().getRoomData().findValue("obx");
			if(x != null) configAdapter.add(new ParamItem(x.tid, x.label, x.getDisplayValueWithUnit(true), x.getAccessRight(getController().getAccessLevel())));
			x = getRoom().getRoomData().findValue("irel");
			if(x != null) configAdapter.add(new ParamItem(x.tid, x.label, x.getDisplayValueWithUnit(true), x.getAccessRight(getController().getAccessLevel())));

			if(getRoom().getRoomData().hasValue("relays")) {
				DeviceParam relaysParam = getRoom().getRoomData().findValue("relays");
				int value = relaysParam.getRawInt(0);
				// The row is shown when any relay is active or the room already has relays
				// assigned. Example: relays value 5 with three relays lists the first and third
				// names on separate lines.
				if(getController().hasActiveRelay() || value > 0) {
					String label = "";
					for(int i=0; i<getController().getRelaysSize(); ++i) {
						Device dev = getController().getDevice(getController().getRelayStartVid() + i);
						relayNames[i] = dev.findValue("name").getDisplayValue();
						// Unnamed relays get the relay string plus a one-based number, e.g. index
						// 0 becomes number 1.
						if(relayNames[i].isEmpty()) relayNames[i] = getString(R.string.relay) + " " + (i + 1);
						if(dev.isEnabled()) relayMask |= (1 << i);
						if((relaysParam.getRawInt(0) & (1 << i)) != 0) {
							label += (label.isEmpty() ? "" : "\n") + relayNames[i];
						}
					}
					String status = label.isEmpty() ? getString(R.string.txt_relay_config_no_assigned) : label;
					configAdapter.add(new ParamItem("relay", relaysParam.label, status, getResources().getDrawable(R.drawable.icon_pk), relaysParam.getAccessRight(getController().getAccessLevel())));
				}
			}

			// check if at least one connection box present
			if(getController().hasActiveWirecentre()) {
				configAdapter.add(new ParamItem(getString(R.string.connection_box)));
				{
					// each value holds two 16-bit masks, one per connection box
					long[] hbMask = {
						getRoom().getRoomData().findValue("hb0").getRawLong(0),
						getRoom().getRoomData().findValue("hb1").getRawLong(0)
					};
					String status = "";
					for(int i=0; i<getController().getWirecentresSize(); ++i) {
						Device dev = getController().getDevice(getController().getWirecentreStartVid() + i);
						connectionBoxNames[i] = dev.description;
						connectionBoxTypes[i] = dev.findValue("t").getDisplayValue();
						if(dev.isEnabled()) {
							// Two boxes share each hb value, so box i reads hbMask[i / 2] shifted
							// by (i % 2) * 16; e.g. box 3 takes the upper 16 bits of hb1.
							long mask = (hbMask[i / 2] >> ((i % 2) * 16)) & 0xffff;
							if(mask != 0) {
								status += (status.isEmpty() ? "" : "\n") + "" + connectionBoxNames[i] + ":";
								for(int j=0; j<16; ++j) {
									if((mask & (1l << j)) != 0) {
										// Bit 15 appends the relay string, and bits 0..14 append
										// channel numbers 1..15 between bars. Example: mask 0x8003
										// gives "  |1|  |2|" followed by the relay string.
										status += j == 15 ? (" " + getString(R.string.relay)) : ("  |" + (j + 1) + "|");
									}
								}
							}
						}
					}
					if(status.isEmpty()) {
						status = getString(R.string.txt_configure_connection_box_no_assigned);
					}

					// hb0 and hb1 are edited together in ConnectionBoxDialog; this row carries the
					// hb0 access right for both.
					configAdapter.add(new ParamItem("hb0", getString(R.string.txt_configure_connection_box), status, getResources().getDrawable(R.drawable.icon_hb), getRoom().getRoomData().findValue("hb0").getAccessRight(getController().getAccessLevel())));
				}

				DeviceParam p1 = getRoom().getRoomData().findValue("p1");
				if(p1 != null) configAdapter.add(new ParamItem(p1.tid, p1.label, p1.getDisplayValueWithUnit(true), getResources().getDrawable(R.drawable.icon_hb), p1.getAccessRight(getController().getAccessLevel())));
			}

			// Alarm thresholds need device 1 enabled, an enabled TRH sensor and the first range
			// key present; missing keys after the first are skipped.
			if(getController().hasOption(1) && getRoom().getTrhData().isEnabled() && getRoom().getTrhData().findValue(ApiKeys.rangeKeys[0]) != null) {
				configAdapter.add(new ParamItem(getString(R.string.alarm_thresholds)));
				for(String k: ApiKeys.rangeKeys) {
					t = getRoom().getTrhData().findValue(k);
					if(t != null) configAdapter.add(new ParamItem(k, t.label, t.getDisplayValueWithUnit(true), t.getAccessRight(getController().getAccessLevel())));
				}
			}

			// tmax is offered only when the TRH sensor is enabled and its ext value is exactly 1.
			if(getRoom().getTrhData().isEnabled() && getRoom().getTrhData().findValue("ext") != null && getRoom().getTrhData().findValue("ext").getRawInt(0) == 1) {
				DeviceParam tmax = getRoom().getRoomData().findValue("tmax");
				if(tmax != null) configAdapter.add(new ParamItem(tmax.tid, tmax.label, tmax.getDisplayValueWithUnit(true), getResources().getDrawable(R.drawable.icon_hb), tmax.getAccessRight(getController().getAccessLevel())));
			}

			configAdapter.add(new ParamItem(getString(R.string.radio_devices)));
			// Device rows open the radio config dialog on a tap and the unpair menu on a long
			// press.
			if(getRoom().getTrhData().isEnabled()) configAdapter.add(new ParamItem(getActivity(), "device", getString(R.string.trh_sensor), getRoom().getTrhData()));
			for(int i=0; i<getRoom().roomDevices.size(); ++i) {
				// Heads get a one-based suffix only when the room has more than one, e.g. "(1)"
				// and "(2)".
				configAdapter.add(new ParamItem(getActivity(), "device", getString(R.string.thermostatic_head) + (getRoom().roomDevices.size() > 1 ? " (" + (i + 1) + ")" : ""), getRoom().roomDevices.get(i).value));
			}

			if(getController().hasRootAccess()) {
				configAdapter.add(new ParamItem("adddevice", getString(R.string.add_device)));
			}
			if(getController().hasRootAccess()) {
				configAdapter.add(new ParamItem("removeroom", getString(R.string.txt_RemoveRoom)));
			}
		}
		configAdapter.notifyDataSetChanged();

		// One-shot handling of the SCROLLDOWN argument: the flag change only affects later
		// rebuilds, since this call has already built the list; the scroll waits 1000 ms.
		if(scrollPending) {
			advancedVisible = true;
			scrollPending = false;
			roomListView.postDelayed(() -> scrollToBottom(), 1000);
		}
	}

	private void confirmRemoveDevice(final Device dev) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.txt_remove_rf_device);
		b.setMessage(getString(R.string.txt_are_you_sure_you_want_to_remove_device, dev.name));
		b.setPositiveButton(R.string.erase, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				final Dialog progress = createProgressDialog();
				progress.setTitle(getRoom().getName());
				((ProgressDialog)progress).setMessage(getString(R.string.txt_saving_changes));
				progress.setCancelable(false);
				progress.setCanceledOnTouchOutside(false);
				progress.show();

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The list is refreshed whether or not unbindSlot returned true; only
							// the success snackbar depends on the result.
							boolean result = getController().unbindSlot(dev.deviceId);
							notifyRoomChanged();
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshList();
									progress.dismiss();
									if(result) {
										Snackbar.make(getView(), R.string.successfully_removed_device, Snackbar.LENGTH_LONG).show();
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							// The dialog is closed on failure too, so the error message isn't
							// hidden behind a blocking dialog.
							progress.dismiss();
							showError(e);
						}
					}
				}).start();
			}
		});

		b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		final Dialog dialog = b.create();
		showDialog(dialog);
		dialog.show();
	}

	private void onRemoveRoomConfirmed(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The confirmation dialog is dismissed before the removal progress dialog appears.
		removeRoom();
	}

	private void showRemoveRoomDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(getString(R.string.txt_RemoveRoom));
		b.setMessage(getString(R.string.dialog_remove_room_text, getRoom().getName()));
		// Removal happens only through the positive button; cancel just closes the dialog.
		b.setPositiveButton(R.string.remove, (dialog, which) -> onRemoveRoomConfirmed(dialog, which));
		b.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
		b.create().show();
	}
	
	/**
	 * Throws ApiException and calls the controller directly, so every caller runs it on a worker
	 * thread. The name goes to the room data device's "name" register after trimming, with 32
	 * passed to the encoder.
	 */
	private void renameRoom(String name) throws ApiException {
		name = name.trim();
		getController().setRegisterValue(
			getRoom().getRoomData().deviceId,
			"name",
			AppUtils.urlEncodeTruncated(name, 32)
		);
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared again although the filter already limits it, so the receiver
			// reacts only to the update action.
			if(intent.getAction().equals("pl.esterownik.android.ecoal.INTENT_UPDATE")) {
				refreshList();
			}
		}
	};

	/**
	 * Request codes match the dialogs started by this fragment: 4 for connection boxes, 2 for
	 * relays and 3 for radio device config. Each result is written on a worker thread behind a
	 * non-cancelable dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		RemoteLogger.logTrace("RoomDetails_Config_Fragment", "requestCode = " + requestCode);
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == 4) {
				// Element 0 is written to hb0 and element 1 to hb1, the same layout refreshList
				// decodes.
				final long[] heatingBars = intent.getLongArrayExtra("ARG_HEATINGBAR");
				final ProgressDialog progress = new ProgressDialog(getActivity());
				progress.setTitle(R.string.app_name);
				progress.setMessage(getString(R.string.txt_saving_changes));
				progress.setCancelable(false);
				progress.setCanceledOnTouchOutside(false);
				progress.show();

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							getController().setRegisterValue(getRoom().getRoomData().deviceId, "hb0", Long.toString(heatingBars[0]));
							getController().setRegisterValue(getRoom().getRoomData().deviceId, "hb1", Long.toString(heatingBars[1]));
							notifyRoomChanged();
							progress.dismiss();
						} catch (Exception e) {
							progress.dismiss();
							showError(e);
						}
					}
				}).start();
			} else if(requestCode == 2) {
				final int relays = intent.getIntExtra("relays", 0);
				final ProgressDialog progress = new ProgressDialog(getActivity());
				progress.setTitle(R.string.app_name);
				progress.setMessage(getString(R.string.txt_saving_changes));
				progress.setCancelable(false);
				progress.setCanceledOnTouchOutside(false);
				progress.show();

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							getController().setRegisterValue(getRoom().getRoomData().deviceId, "relays", Integer.toString(relays));
							notifyRoomChanged();
							progress.dismiss();
						} catch (Exception e) {
							progress.dismiss();
							showError(e);
						}
					}
				}).start();
			} else if(requestCode == 3) {
				final int vid = intent.getIntExtra("VID", 0);
				final ProgressDialog progress = new ProgressDialog(getActivity());
				progress.setTitle(R.string.app_name);
				progress.setMessage(getString(R.string.txt_saving_changes));
				progress.setCancelable(false);
				progress.setCanceledOnTouchOutside(false);
				progress.show();

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Only device ids above 20 get a vpos_min write; otherwise the dialog
							// is simply closed.
							if(vid > 20) {
								final int val = intent.getIntExtra("vpos_min", 0);
								getController().setRegisterValue(vid, "vpos_min", Integer.toString(val));
							}
							progress.dismiss();
						} catch (Exception e) {
							progress.dismiss();
							showError(e);
						}
					}
				}).start();
			}
		}

		// super is called for every result, including those handled above and non-OK results.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResult(final int nr, final String key, final String val) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
		builder.setTitle(R.string.app_name);
		builder.setMessage(getString(R.string.PleaseWait));
		builder.setCancelable(false);
		AlertDialog progress = builder.create();
		progress.show();
		new Thread(() -> saveConfigValue(nr, key, val, progress)).start();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		ParamListAdapter.ParamItem it = (ParamListAdapter.ParamItem)configAdapter.getItem(position);

		// Rows with an empty group are ignored before the access check, so they never show the
		// access-denied toast.
		if(it.group.equals("")) return;
		else if(it.access != AccessRight.write) {
			Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
			return;
		}

		if(it.group.equals("advanced")) {
			advancedVisible = true;
			// Expands the advanced section in place; advancedVisible stays true for the rest of
			// the fragment's life.
			refreshList();
		}
		else if(it.group.equals("name")) showRenameDialog();
		else if(it.group.equals("pt1")) showTemperatureDialog(1);
		else if(it.group.equals("pt2")) showTemperatureDialog(2);
		else if(it.group.equals("pt3")) showTemperatureDialog(3);
		else if(it.group.equals("relay")) RelayConfigDialog.newInstance(this, 2, getRoom().getRoomData().findValue("relays").getRawInt(0), relayMask, relayNames).show(getFragmentManager(), "");
		else if(it.group.equals("hb0")) ConnectionBoxDialog.newInstance(this, 4, new long[]{getRoom().getRoomData().findValue("hb0").getRawLong(0), getRoom().getRoomData().findValue("hb1").getRawLong(0)}, connectionBoxTypes, connectionBoxNames).show(getFragmentManager(), "");
		else if(it.group.equals("device")) {
			showRadioConfigDialog(it);
		}
		else if(it.group.equals("removeroom")) showRemoveRoomDialog();
		else if(it.group.equals("wnd_cfg")) showWindowSensorDialog(it);
		else if(it.group.equals("adddevice")) showAddDeviceDialog();
		else if(it.group.equals("tmax")) {
			DeviceParam x = getRoom().getRoomData().findValue(it.group);
			NumberInputDialog.newInstanceWithFactor(x.label, x.node.deviceId, x.tid, x.unit, x.getRawFloat(Float.NaN), x.getValueMinFloat(0), x.getValueMaxFloat(50), x.getValueExtraFloat(0.1f), Float.NaN, x.getValueExtraFloat(0.1f)).show(getChildFragmentManager(), "");
		}
		else if(it.group.equals("settime")) {
			DeviceParam x = getRoom().getRoomData().findValue(it.group);
			NumberInputDialog.newInstanceWithFactor(x.label, x.node.deviceId, x.tid, x.unit, x.getRawFloat(Float.NaN), x.getValueMinFloat(0), x.getValueMaxFloat(50), x.getValueExtraFloat(0.1f), Float.NaN, x.getValueExtraFloat(0.1f)).show(getChildFragmentManager(), "");
		}
		else if(it.group.equals(ApiKeys.rangeKeys[0]) || it.group.equals(ApiKeys.rangeKeys[1]) || it.group.equals(ApiKeys.rangeKeys[2]) || it.group.equals(ApiKeys.rangeKeys[3])) {
			DeviceParam x = getRoom().getTrhData().findValue(it.group);
			// Threshold editors pass 150 and a factor of 10 when the extra value is 0.1, otherwise
			// 1; defaults match the other number dialogs.
			NumberInputDialog.newInstanceWithFactor(x.label, x.node.deviceId, x.tid, x.unit, x.getRawFloat(Float.NaN), x.getValueMinFloat(0), x.getValueMaxFloat(50), x.getValueExtraFloat(0.1f), 150f, x.getValueExtraFloat(0.1f) == 0.1f ? 10f : 1f).show(getChildFragmentManager(), "");
		}
		else if(it.group.equals("p1")) {
			DeviceParam x = getRoom().getRoomData().findValue(it.group);
			ChoiceDialog.newInstance(x).show(getChildFragmentManager(), "");
		}
		else if(it.group.equals("loc_in")) {
			DeviceParam x = getRoom().getRoomData().findValue(it.group);
			ChoiceDialog.newInstance(x).show(getChildFragmentManager(), "");
		}
		else if(it.group.equals("loc_out")) {
			DeviceParam x = getRoom().getRoomData().findValue(it.group);
			ChoiceDialog.newInstance(x).show(getChildFragmentManager(), "");
		}
		else if(it.group.equals("obx")) {
			DeviceParam x = getRoom().getRoomData().findValue(it.group);
			ChoiceDialog.newInstance(x).show(getChildFragmentManager(), "");
		}
		else if(it.group.equals("lock")) {
			DeviceParam x = getRoom().getRoomData().findValue(it.group);
			// A lock row can come from room data or TRH data, so the dialog falls back to the TRH
			// lock when the room has none.
			ChoiceDialog.newInstance(x != null ? x : getRoom().getTrhData().findValue(it.group)).show(getChildFragmentManager(), "");
		}
		else if(it.group.equals("irel")) {
			DeviceParam x = getRoom().getRoomData().findValue(it.group);
			ChoiceDialog.newInstance(x).show(getChildFragmentManager(), "");
		}
		else if(it.group.equals("zone")) {
			// Both values come from device 0 and fall back to 0 when missing, which gives max 1.
			int hsChannel = getController().getRegister(0, "hs_channel").getRawInt(0);
			int hsCh4Config = getController().getRegister(0, "hs_ch4_config").getRawInt(0);
			int max;

			// Example: hs_channel 3 with hs_ch4_config 0 allows 4 choices, with config 1 allows 3,
			// and unknown combinations allow 1.
			if(hsChannel == 0 || hsChannel == 1) max = 1;
			else if(hsChannel == 2) max = 2;
			else if(hsChannel == 3 && hsCh4Config == 1) max = 3;
			else if(hsChannel == 3 && hsCh4Config == 0) max = 4;
			else max = 1;
			RemoteLogger.logTrace("RoomDetails_Config_Fragment", "hs_channel: " + hsChannel + ", hs_ch4_config: " + hsCh4Config + ", max: " + max);
			MultiChoiceDialog.fromDeviceParam(getRoom().getRoomData().findValue(it.group), max).show(getChildFragmentManager(), "");
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long presses need root access for every row, and only device rows consume the event.
		if(!(getController().hasRootAccess())) {
			Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
			return false;
		}

		ParamListAdapter.ParamItem it = (ParamListAdapter.ParamItem)configAdapter.getItem(position);
		if(it.group.equals("device")) {
			showDeviceOptions(it);
			return true;
		}
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_room_details, menu);
		deleteRoomItem = menu.findItem(R.id.action_room_delete);
		addTrhItem = menu.findItem(R.id.action_room_add_trh);
		addHeadItem = menu.findItem(R.id.action_room_add_head);
		// The controller can be null before attachment; the items are still cached so refreshList
		// can update their visibility later.
		if(getController() != null) {
			deleteRoomItem.setVisible(getController().hasRootAccess());
			addHeadItem.setVisible(getController().hasRootAccess());
			addTrhItem.setVisible(getController().hasRootAccess() && !getRoom().getTrhData().isEnabled());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_room_details_config, container, false);
		configAdapter = new ParamListAdapter(getActivity());
		roomListView = v.findViewById(R.id.ll_room_config_rf_list);
		roomListView.setAdapter(configAdapter);
		roomListView.setOnItemClickListener(this);
		roomListView.setOnItemLongClickListener(this);
		// A missing arguments bundle means no pending scroll.
		scrollPending = (getArguments() != null && getArguments().getBoolean("SCROLLDOWN"));
		setHasOptionsMenu(true);
		return v;
	}

	/**
	 * ArrayAdapter renders each entry with toString, so the label is what the options dialog
	 * shows, while itemType drives the choice.
	 */
	class MenuOption {
		public int itemType;
		public String label;

		public MenuOption(int type, String label) {
			itemType = type;
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

}
