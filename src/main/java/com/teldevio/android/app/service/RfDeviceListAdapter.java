/*
 * Turns an XML list of radio-linked devices into rows of a list view. update parses each dev
 * element into an RfDeviceInfo, pairs it with the Device the DeviceApi holds under the same id,
 * and replaces the list. getView then renders each row with HTML-formatted version, battery,
 * signal, parameters and alarms. The dev element with id 0 supplies only the reference unixtime
 * for the elapsed-time column and is not listed. update does not call notifyDataSetChanged itself.
 */
package com.teldevio.android.app.service;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.Device;
import com.teldevio.android.app.api.DeviceApi;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.esterownik.android.ecoal.R;

public class RfDeviceListAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private ArrayList<RfDeviceInfo> devices;
	private DecimalFormat twoDigitFormat;
	/**
	 * Kept across update calls, and replaced only when a dev element with id 0 is present.
	 */
	private int lastUnixTime = 0; // according to device
	private DeviceApi api;

	/**
	 * Row data parsed from one dev element. Defaults mark attributes that were absent: battery and
	 * bootFlag -1, and an empty serial number.
	 */
	public static class RfDeviceInfo
	{
		public int id = -1;
		public String type = "";
		public Device device = null;
		public String serialNumber;
		public int battery;
		public int updateStatus;
		public int rssi;
		public int snr;
		public int power;
		public int bootFlag;

		public RfDeviceInfo()
		{
			serialNumber = "";
			battery = -1;
			updateStatus = 0;
			rssi = 0;
			snr = 0;
			power = 0;
			bootFlag = -1;
		}

		/**
		 * True whenever the sn attribute was present, because an empty sn is stored as "<no sn>".
		 */
		public boolean hasSerialNumber()
		{
			return !serialNumber.equals("");
		}
	}

	public RfDeviceListAdapter(Context context)
	{
		devices = new ArrayList<RfDeviceListAdapter.RfDeviceInfo>();
		twoDigitFormat = new DecimalFormat("00");
		inflater = LayoutInflater.from(context);
	}

	private String formatDuration(long seconds)
	{
		long second = seconds % 60;
		long minute = (seconds / 60) % 60;
		long hour = seconds / (60 * 60);

		// Only more than 24 hours switches to days, so 86400 s shows "24 h" and 90000 s (25 h)
		// shows "1 d". Under an hour gives mm:ss, e.g. 600 s gives "10:00".
		if (hour > 24)
			return (hour / 24) + " d";
		else
			if (hour >= 1)
				return hour + " h";
			else
				return twoDigitFormat.format(minute) + ":" + twoDigitFormat.format(second);
	}

	private String bold(String text)
	{
		return "<b>" + text + "</b>";
	}

	/**
	 * Bold green when isOk, bold red otherwise. The markup is rendered later by Html.fromHtml.
	 */
	private String colored(boolean isOk, String text)
	{
		if (isOk)
			return "<font color='#009900'><b>" + text + "</b></font>";
		else
			return "<font color='#990000'><b>" + text + "</b></font>";
	}

	/**
	 * api is stored even when document is null; the method then returns early and the previous
	 * rows stay. A non-numeric attribute makes Integer.parseInt throw, and the exception leaves
	 * the method with devices unchanged, because the new list is assigned only at the end.
	 */
	public void update(DeviceApi api, Document document)
	{
		NodeList deviceNodes;
		ArrayList<RfDeviceInfo> list = new ArrayList<RfDeviceListAdapter.RfDeviceInfo>();
		this.api = api;

		if (document == null)
			return;

		deviceNodes = document.getDocumentElement().getElementsByTagName("dev");

		for (int i = 0; i < deviceNodes.getLength(); ++i)
		{
			Element node = (Element) deviceNodes.item(i);
			RfDeviceInfo rfDeviceInfo = new RfDeviceInfo();

			// A missing id attribute reads as an empty string, which parseInt rejects, so every
			// dev element needs one.
			rfDeviceInfo.id = Integer.parseInt(node.getAttribute("id"));
			if (rfDeviceInfo.id == 0)
				lastUnixTime = Integer.parseInt(node.getAttribute("unixtime"));
			rfDeviceInfo.type = node.getAttribute("type");
			if (node.hasAttribute("sn"))
				rfDeviceInfo.serialNumber = node.getAttribute("sn").isEmpty() ? "<no sn>" : node.getAttribute("sn");
			if (node.hasAttribute("bat"))
				rfDeviceInfo.battery = Integer.parseInt(node.getAttribute("bat"));
			// parsed only, the value is not kept
			if (node.hasAttribute("sig"))
				Integer.parseInt(node.getAttribute("sig"));
			if (node.hasAttribute("update"))
				rfDeviceInfo.updateStatus = Integer.parseInt(node.getAttribute("update"));
			if (node.hasAttribute("rs"))
				rfDeviceInfo.rssi = Integer.parseInt(node.getAttribute("rs"));
			if (node.hasAttribute("snr"))
				rfDeviceInfo.snr = Integer.parseInt(node.getAttribute("snr"));
			if (node.hasAttribute("p"))
				rfDeviceInfo.power = Integer.parseInt(node.getAttribute("p"));
			// parsed only, the value is not kept
			if (node.hasAttribute("c"))
				Integer.parseInt(node.getAttribute("c"));
			if (node.hasAttribute("boot"))
				rfDeviceInfo.bootFlag = Integer.parseInt(node.getAttribute("boot"));

			rfDeviceInfo.device = api.getDevice(rfDeviceInfo.id);

			// The id-0 element and any negative ids are parsed but not listed.
			if (rfDeviceInfo.id > 0)
				list.add(rfDeviceInfo);
		}

		// The whole list is swapped in at once, after every element has parsed.
		devices = list;

	}

	@Override
	public int getCount()
	{
		return devices.size();
	}

	@Override
	public Object getItem(int position)
	{
		return devices.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Uses the position as the id, so ids are not stable across updates.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled row keeps its old content. Each branch below therefore resets every view it
		// uses, except on the early return.
		if (view == null)
			view = inflater.inflate(R.layout.adapter_rfdevice_list_row, null);

		ImageView typeImageView = (ImageView) view.findViewById(R.id.rfslot_typeimage);
		TextView nameTextView = (TextView) view.findViewById(R.id.rfslot_list_Name);
		TextView typeTextView = (TextView) view.findViewById(R.id.rfslot_list_Type);
		TextView timeTextView = (TextView) view.findViewById(R.id.rfslot_list_row_time);

		TextView basicInfoTextView = (TextView) view.findViewById(R.id.rfslot_list_row_BasicInfo);
		TextView communicationTextView = (TextView) view.findViewById(R.id.rfslot_list_row_Communication);
		TextView paramsTextView = (TextView) view.findViewById(R.id.rfslot_list_row_Params);
		TextView alarmsTextView = (TextView) view.findViewById(R.id.rfslot_list_row_Alarms);

		RfDeviceInfo info = (RfDeviceInfo) getItem(position);

		// Before the first update, api is null and the row is returned without being filled in.
		if (api == null || info == null)
			return view;

		// -1 means no icon. The drawable is cleared so a recycled row does not keep another
		// device's icon.
		int id = MyApp.navigation.getDeviceIcon(info.device);
		if (id != -1)
			typeImageView.setImageResource(id);
		else
			typeImageView.setImageDrawable(null);

		nameTextView.setText("");
		typeTextView.setText(info.id + ":" + info.type);

		// Looked up again from api rather than taken from info.device, so the row reflects the
		// api's current devices.
		Device device = api.getDevice(info.id);

		if (info.hasSerialNumber() && device != null)
		{
			nameTextView.setText(device.description);

			int deviceUpdateTime = lastUnixTime;
			int rfDeviceUpdateTime = info.updateStatus;

			// Elapsed seconds between the device's unixtime and the row's update value. E.g. 1000
			// − 400 = 600 shows "10:00".
			int deltaSinceUpdate = deviceUpdateTime - rfDeviceUpdateTime;


			timeTextView.setText(formatDuration(deltaSinceUpdate));

			// A name value, when present, replaces the description set above.
			if (device.findValue("name") != null)
				nameTextView.setText(device.findValue("name").getDisplayValue());

			// The v value is dereferenced directly, so it must exist. Battery shows green only
			// above 40: 41% is green and 40% is red.
			String basicInfo = "Version: " + bold(device.findValue("v").getDisplayValue()) + ", Battery: " + colored(info.battery > 40, info.battery + "%");

			basicInfoTextView.setText(Html.fromHtml(basicInfo));
			basicInfoTextView.setVisibility(View.VISIBLE);

			// SNR above 0 is green, otherwise red. Power above 5 shows HI, otherwise LO.
			String communicationInfo = "RSSI: " + bold(info.rssi + "dBm") + ", SNR: " + colored(info.snr > 0, info.snr + "dB") + ", Power: " + bold(info.power > 5 ? "HI" : "LO") + "";

			communicationTextView.setText(Html.fromHtml(communicationInfo));
			communicationTextView.setVisibility(View.VISIBLE);

			String params = device.describeHtml();
			// Hidden when the device has no parameter HTML.
			paramsTextView.setVisibility(params.length() > 0 ? View.VISIBLE : View.GONE);
			paramsTextView.setText(Html.fromHtml(params));


			// The alarm value is dereferenced directly, so every listed device needs one.
			String activeAlarms[] = device.findValue("alarm").getAlarmNames();

			String alarmsText = "";
			for (int idx = 0; idx < activeAlarms.length; ++idx)
			{
				// Numbered and separated by line breaks, e.g. "1- A<br/>2- B".
				alarmsText += (alarmsText.isEmpty() ? "" : "<br/>") + (idx + 1) + "- " + activeAlarms[idx];
			}
			alarmsTextView.setVisibility(activeAlarms.length > 0 ? View.VISIBLE : View.GONE);
			alarmsTextView.setText(Html.fromHtml(alarmsText));
		}
		else
		{
			// Rows without a serial number or a known Device show only the icon and id:type.
			basicInfoTextView.setVisibility(View.GONE);
			communicationTextView.setVisibility(View.GONE);
			paramsTextView.setVisibility(View.GONE);
			alarmsTextView.setVisibility(View.GONE);
			timeTextView.setText("");
		}

		return view;
	}
}
