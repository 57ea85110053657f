/*
 * Fills a list view with device parameter rows described by a ParamTab, taking each row's text
 * from a DeviceApi. setParamList must be called before setDevice, because setDevice refreshes the
 * tab's items against the new device; until both are set the list reports no rows. Each row is
 * either a header, which shows only its identifier, or a parameter row. A parameter row's name,
 * value and extra text depend on the item type, the parameter's declared type and the access right
 * that the device's access level grants.
 */
package com.teldevio.android.app.dialogs2;

import android.content.Context;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldevio.android.app.api.AccessRight;
import com.teldevio.android.app.api.Device;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.helpers.AppUtils;

import pl.esterownik.android.ecoal.R;

public class ParamAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ParamTab paramList;
	private DeviceApi device;

	public ParamAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setParamList(ParamTab paramList) {
		this.paramList = paramList;
	}
	public void setDevice(DeviceApi device) {
		this.device = device;
		// Runs on every device change and dereferences paramList, so the tab must already be set
		// at this point.
		paramList.refreshItems(device);
	}

	public int getCount() {
		// Reporting zero rows until both fields are set keeps the list from calling getItem or
		// getView while the tab or the device is still null.
		if (paramList != null && device != null) {
			return paramList.countVisibleItems();
		} else {
			return 0;
		}
	}

	public Object getItem(int position) {
		return paramList.getVisibleItem(position);
	}

	@Override
	public int getViewTypeCount() {
		// The two types match the 0 and 1 returned by getItemViewType, so a recycled convertView
		// always comes from the layout that its branch inflates.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return ((ParamTab.ParamItem)getItem(position)).type == ParamTab.ParamType.Header ? 0 : 1;
	}

	public long getItemId(int position) {
		// Position doubles as the id, so ids follow visible order and are not stable across
		// refreshes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ParamTab.ParamItem tmpParamItem = (ParamTab.ParamItem) getItem(position);
		int v_type = getItemViewType(position);

		if (v_type == 0) { // HEADER
			if (v == null) {
				v = inflater.inflate(R.layout.param_item_header, null);
			}
			TextView txt_header = (TextView) v.findViewById(R.id.txt_param_header_name);
			txt_header.setText(tmpParamItem.identifier);
		}	else {
			if (v == null) {
				v = inflater.inflate(R.layout.solar_config_param, null);
			}

			TextView txt_param_name = (TextView) v.findViewById(R.id.txt_ParamName);
			TextView txt_param_value = (TextView) v.findViewById(R.id.txt_ParamValue);
			TextView txt_param_value_ext = (TextView) v.findViewById(R.id.txt_ParamValueExt);
			View editImage = v.findViewById(R.id.img_param_editable);

			v.findViewById(R.id.txt_ParamValue).setVisibility(tmpParamItem.type == ParamTab.ParamType.Header ? View.GONE : View.VISIBLE);
			v.findViewById(R.id.txt_ParamValueExt).setVisibility(tmpParamItem.type == ParamTab.ParamType.Header ? View.GONE : View.VISIBLE);
			// The edit icon starts hidden on a reused view and is shown only by branches that
			// check for write or execute rights.
			v.findViewById(R.id.img_param_editable).setVisibility(View.GONE);

			AppUtils.applyTypeface(v.findViewById(R.id.txt_ParamName));
			AppUtils.applyTypeface(v.findViewById(R.id.txt_ParamValue));
			AppUtils.applyTypeface(v.findViewById(R.id.txt_ParamValueExt));

			// Zrzut TRV
			if (tmpParamItem.type == ParamTab.ParamType.TRVDump) {
				txt_param_name.setText("TRV DUMP");
				txt_param_value.setText(Html.fromHtml(""));
				txt_param_value_ext.setText("");
			// Wyświetlanie konfiguracji boost i maski pomieszczen
			} else if (tmpParamItem.type == ParamTab.ParamType.BoostCFG || tmpParamItem.type == ParamTab.ParamType.RoomMask) {
				// valueId selects the sub-device and identifier the parameter within it; a null
				// result leads to the "< reg: ... >" fallback name and an empty value.
				DeviceParam tmpParam = device.getDevice(tmpParamItem.valueId).findValue(tmpParamItem.identifier);

				txt_param_name.setText(tmpParam != null ? tmpParam.label : "< reg: " + tmpParamItem.valueId + " / " + tmpParamItem.identifier + ">");
				txt_param_value.setText(tmpParam != null ? context.getString(R.string.click_to_edit) : "");
				txt_param_value_ext.setText("");

				// Write or execute rights at the device's current access level mark the row as
				// editable; read-only or missing parameters hide the icon.
				boolean isEditable = tmpParam != null && (tmpParam.getAccessRight(device.getAccessLevel()) == AccessRight.execute || tmpParam.getAccessRight(device.getAccessLevel()) == AccessRight.write);
				editImage.setVisibility(isEditable ? View.VISIBLE : View.GONE);
			// Wypisanie pomieszczen w strefie
			} else if (tmpParamItem.type == ParamTab.ParamType.RoomInZone) {
				String roomsInZone = "";

				// Dla wszystkich pomieszczen spisz te, ktore naleza do wybranej strefy
				for (int i=0; i<device.getRoomsSize(); i++) {
					// Rooms sit at consecutive device ids, so with a start id of 10 and 3 rooms
					// the loop checks devices 10, 11 and 12.
					Device tmpDevice = device.getDevice(device.getRoomStartVid() + i);

					// Dodaj nazwe pomieszczenia, ktore jest przypisane do sprawdzanej strefy i ma wartosc enable mniejsza niz 255
					if (tmpDevice.findValue("zone").getRawValue().equals(Integer.toString(tmpParamItem.roomCount))
							&& tmpDevice.findValue("enable").getRawInt(255) < 255){
						// The zone check compares raw strings, so roomCount 2 matches "2". An
						// unreadable enable value defaults to 255, which leaves that room out. The
						// names are joined with <br/> so Html.fromHtml shows one per line.
						roomsInZone += tmpDevice.findValue("name").getDisplayValue() + "<br/>";
					}
				}

				txt_param_name.setText("Rooms in zone");
				txt_param_value.setText(Html.fromHtml(roomsInZone));
				txt_param_value_ext.setText("");
			} else {
				// Sprawdz, czy mamy tablice
				if (device.getDevices().size() > 0) {
					// Pobierz wlasciwy parametr
					DeviceParam tmpParam = device.getDevice(tmpParamItem.valueId).findValue(tmpParamItem.identifier);

					if (tmpParam != null) {
						// An item of type none is never editable, whatever access the parameter
						// grants.
						boolean editable = tmpParamItem.type != ParamTab.ParamType.none
								&& (tmpParam.getAccessRight(device.getAccessLevel()) == AccessRight.execute
								|| tmpParam.getAccessRight(device.getAccessLevel()) == AccessRight.write);
						// With display value "45" and unit "°C" this gives "45 °C"; an empty
						// display value gives "---" and drops the unit.
						String paramLabel = tmpParam.getDisplayValue().isEmpty() ? "---" : tmpParam.getDisplayValue() + (tmpParam.unit.isEmpty() ? "" : " " + tmpParam.unit);
						String valueLabel = "";
						String valueExt = "";

						if (tmpParam.getAccessRight(device.getAccessLevel()) !=  AccessRight.none) {
							if (tmpParamItem.type == ParamTab.ParamType.ai || tmpParamItem.type == ParamTab.ParamType.di || tmpParamItem.type == ParamTab.ParamType.out) {
								// For ai, di and out items a raw value of "0" shows as "---"
								// without a lookup.
								if (tmpParam.getRawValue().equals("0")) {
									valueLabel = "---";
									valueExt = "";
								} else {
									// Opis wartosci szukany w urzadzeniu 0 pod nazwa "<typ><wartosc>_value"
									DeviceParam tmpValue = device.getDevice(0).findValue(tmpParamItem.type + tmpParam.getRawValue() + "_value");

									// An ai item with raw value 3 looks up "ai3_value". When
									// found, its label becomes the value and its display value
									// plus unit, with no space, becomes the extra text; otherwise
									// the formatted paramLabel is shown.
									if (tmpValue != null) {
										valueLabel = tmpValue.label;
										valueExt = tmpValue.getDisplayValue() + tmpValue.unit;
									} else {
										valueLabel = paramLabel;
									}
								}

							} else {
								// Weekly table
								if (tmpParam.getType().equals("weeklytable")) {
									valueLabel = context.getString(R.string.click_to_edit);

								// Kod ekranu
								} else if (tmpParam.getType().equals("screencode")){
									valueLabel = context.getString(R.string.click_to_edit);

								// Autoryzacja
								} else if (tmpParam.getType().equals("string.auth")){
									// The display value is decoded as URL-safe Base64, and the
									// split limit of 2 cuts only at the first ':', so "user:a:b"
									// gives "user" and "a:b".
									String[] authParams = new String(Base64.decode(tmpParam.getDisplayValue(), Base64.URL_SAFE | Base64.NO_WRAP)).split(":", 2);

									// ":" is a disabled account; a password may hold ':' or be empty
									if (authParams.length == 2 && !(authParams[0].isEmpty() && authParams[1].isEmpty())) {
										// A stored credential is masked rather than shown.
										valueLabel = "********";
									} else {
										valueLabel = context.getString(R.string.account_disabled);
									}

								// CMD - bez wartosci
								} else if (tmpParam.getType().equals("cmd")){
									valueLabel = "";
								} else {
									valueLabel = paramLabel;
								}
							}
						} else {
							// With no access right the row shows a placeholder; editable is then
							// already false, because it needs write or execute.
							valueLabel = "<" + context.getString(R.string.no_privileges) + ">";
						}

						txt_param_name.setText(tmpParam.label);
						txt_param_value.setText(valueLabel);
						txt_param_value_ext.setText(valueExt);
						editImage.setVisibility(editable ? View.VISIBLE : View.GONE);
					} else {
						// An item whose parameter is missing on the device still shows its
						// register coordinates so the row is not blank.
						txt_param_name.setText("< reg: " + tmpParamItem.valueId + " / " + tmpParamItem.identifier + ">");
						txt_param_value.setText("");
						txt_param_value_ext.setText("");
					}
				}
			}
		}
		return v;
	}
}
