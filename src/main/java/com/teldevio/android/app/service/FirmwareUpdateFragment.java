/*
 * Shows a dialog that cannot be cancelled for one device type and hardware version. It compares
 * the firmware and bootloader versions stored on the device with the latest versions the remote
 * update server offers, and lets the user have the device download or apply either image. onStart
 * binds DeviceService and onStop unbinds it. When the binding connects, deviceService is set and
 * refreshVersions runs, so every device request depends on that connection. Each network and
 * device call runs on a new background thread, and only refreshVersions posts its results back to
 * the UI thread. Failures are printed, and version lookups fall back to "N/A".
 */
package com.teldevio.android.app.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceService;
import com.teldevio.android.app.helpers.RemoteLogger;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.esterownik.android.ecoal.R;

public class FirmwareUpdateFragment extends DialogFragment
{
	/**
	 * Base address of the update server, read once from the update.url system property when the
	 * class loads (with a fixed default). It is public and static, so a change applies to every
	 * dialog opened afterwards.
	 */
	public static String updateUrl = System.getProperty("update.url", "https://update.vendor.example");

	/**
	 * Set only by serviceConnection, and null before the binding connects and after it drops.
	 * downloadFirmware, fetchFileVersion and sendUpdate expect it to be non-null when their
	 * threads run.
	 */
	private DeviceService deviceService = null;
	private Button downloadFirmwareButton;
	private Button updateFirmwareButton;
	private Button downloadBootloaderButton;
	private Button updateBootloaderButton;
	private TextView firmwareInfo;
	private TextView bootloaderInfo;

	/**
	 * The request runs on its own thread, so the click handler returns at once and the dialog
	 * stays responsive.
	 */
	private void startDownload(final String deviceType, final String hardwareVersion, final String type)
	{
		new Thread(() -> downloadFirmware(deviceType, hardwareVersion, type)).start();
	}

	private void downloadFirmware(String deviceType, String hardwareVersion, String type)
	{
		try
		{
			// Asks the device's updatefirmware.cgi to download an image, with softwarever fixed at
			// 0.0.0.0. The type parameter is added only when type is non-null, e.g. "boot" appends
			// &type=boot. The returned document is discarded.
			deviceService.getDevice().fetchXml("updatefirmware.cgi?app_name=" + deviceType + "&hardwarever=" + hardwareVersion + "&softwarever=0.0.0.0&download" + (type != null ? "&" + "type=" + type : ""));
		}
		catch (ApiException e)
		{
			e.printStackTrace();
		}
	}

	private void onDownloadFirmwareClicked(View view)
	{
		startDownload(this.getArguments().getString("ARG_Hardware"), this.getArguments().getString("ARG_version"), null);
	}

	private void onDownloadBootloaderClicked(View view)
	{
		startDownload(this.getArguments().getString("ARG_Hardware"), this.getArguments().getString("ARG_version"), "boot");
	}

	private void onUpdateFirmwareClicked(View view)
	{
		dismiss();
		// The dialog is dismissed first, and the worker thread then sends the request. bytes -1 is
		// sent as update=0, with applyNow true and band 1.
		startUpdate(this.getArguments().getString("ARG_Hardware"), this.getArguments().getString("ARG_version"), -1, null, true, 1);
	}

	private void onUpdateBootloaderClicked(View view)
	{
		dismiss();
		startUpdate(this.getArguments().getString("ARG_Hardware"), this.getArguments().getString("ARG_version"), -1, "boot", true, 1);
	}

	private void onRefreshClicked(View view)
	{
		refreshVersions();
	}

	/**
	 * Stores what every request reads: ARG_Hardware and ARG_version, plus a title joining them,
	 * e.g. type "X" and version "2" give "X / 2". The dialog is made non-cancelable, so only its
	 * buttons close it. The target fragment and request code are recorded for the caller.
	 */
	public static FirmwareUpdateFragment newInstance(Fragment targetFragment, int requestCode, String deviceIp, String deviceType, String deviceVersion)
	{
		FirmwareUpdateFragment frag = new FirmwareUpdateFragment();
		Bundle args = new Bundle();
		args.putString("Title", deviceType + " / " + deviceVersion);
		args.putString("ARG_Hardware", deviceType);
		args.putString("ARG_version", deviceVersion);
		frag.setArguments(args);
		frag.setCancelable(false);
		frag.setTargetFragment(targetFragment, requestCode);

		return frag;
	}

	/**
	 * Shows placeholders, then fetches the two versions on the device and the two on the server,
	 * one after another on a single worker thread. All four are posted in one UI update as "device
	 * / server". Called when the service connects and from the refresh button.
	 */
	private void refreshVersions()
	{
		bootloaderInfo.setText("Refreshing...");
		firmwareInfo.setText("Refreshing...");

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final String fwVersion = fetchFileVersion("firmware.xml");
					final String bootVersion = fetchFileVersion("boot.xml");
					final String remoteFwVersion = fetchLatestVersion("");
					final String remoteBootVersion = fetchLatestVersion("&type=boot");


					// Views may only be changed on the UI thread, so both texts are posted there
					// together.
					getActivity().runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							bootloaderInfo.setText(bootVersion + " / " + remoteBootVersion);
							firmwareInfo.setText(fwVersion + " / " + remoteFwVersion);
						}
					});

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Queries get.php on the update server with the device type, the hardware version and the info
	 * flag. type is a ready-made query suffix: empty for firmware, "&type=boot" for the
	 * bootloader. Returns the version attribute of the first update element. Any exception,
	 * including a reply with no update element, yields "N/A".
	 */
	private String fetchLatestVersion(String type)
	{
		try
		{
			RemoteLogger.logTrace("SSS", updateUrl + "/get.php?device_type=" + getArguments().get("ARG_Hardware") + "&hardwarever=" + getArguments().get("ARG_version") + "&info" + type);
			URL url = new URL(updateUrl + "/get.php?device_type=" + getArguments().get("ARG_Hardware") + "&hardwarever=" + getArguments().get("ARG_version") + "&info" + type);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Sends an empty User-Agent and a POST with no body, since all parameters travel in
			// the query string.
			conn.setRequestProperty("User-Agent", "");
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.connect();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(conn.getInputStream());

			Element version = (Element) doc.getElementsByTagName("update").item(0);
			return version.getAttribute("version");

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "N/A";
	}

	/**
	 * Reads firmware/<type>/<version>/<filename> from the device and returns the version attribute
	 * of its first file element. Only ApiException is caught here. Any other exception reaches the
	 * handler in refreshVersions, which then skips the UI update, leaving "Refreshing..." shown.
	 */
	private String fetchFileVersion(String filename)
	{
		try
		{
			Document doc = null;

			doc = deviceService.getDevice().fetchXml("firmware/" + getArguments().get("ARG_Hardware") + "/" + getArguments().get("ARG_version") + "/" + filename);

			Element version = (Element) doc.getElementsByTagName("file").item(0);
			return version.getAttribute("version");
		}
		catch (ApiException e)
		{
			e.printStackTrace();
		}
		return "N/A";
	}

	/**
	 * Tells the device to apply an update. bytes above 0 become update=<bytes> and anything else
	 * update=0. &now is added when applyNow is set, &type when type is non-null, and band is
	 * always sent. E.g. the bootloader button yields ...&update=0&now&type=boot&band=1.
	 */
	private void sendUpdate(String deviceType, String hardwareVersion, int bytes, boolean applyNow, String type, int band)
	{
		try
		{
			deviceService.getDevice().fetchXml("updatefirmware.cgi?app_name=" + deviceType + "&hardwarever=" + hardwareVersion + "&softwarever=1.0.0.0&update" + (bytes > 0 ? "=" + bytes : "=0") + (applyNow ? "&now" : "") + (type != null ? "&type=" + type : "") + "&band=" + band);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void startUpdate(final String deviceType, final String hardwareVersion, final int bytes, final String type, final boolean applyNow, final int band)
	{
		new Thread(() -> sendUpdate(deviceType, hardwareVersion, bytes, applyNow, type, band)).start();
	}

	@Override
	public void onStop()
	{
		// Unbinds before super.onStop, pairing with the bind made in onStart, so each start/stop
		// cycle holds one binding.
		getActivity().unbindService(serviceConnection);
		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Intent bindIntent = new Intent(getActivity(), DeviceService.class);
		// BIND_AUTO_CREATE creates the service if needed. The connection arrives later,
		// asynchronously, through serviceConnection.
		getActivity().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getArguments().getString("Title"));

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		builder.setTitle(getArguments().getString("Title"));
		// Inflated without a parent because the AlertDialog hosts the view through setView.
		View view = inflater.inflate(R.layout.dialog_rf_update, null, false);
		bootloaderInfo = (TextView) view.findViewById(R.id.txt_bootloader_info);
		firmwareInfo = (TextView) view.findViewById(R.id.txt_firmware_info);
		downloadBootloaderButton = (Button) view.findViewById(R.id.btn_download_bootloader);
		updateBootloaderButton = (Button) view.findViewById(R.id.btn_update_bootloader);
		downloadFirmwareButton = (Button) view.findViewById(R.id.btn_download_firmware);
		updateFirmwareButton = (Button) view.findViewById(R.id.btn_update_firmware);

		downloadFirmwareButton.setOnClickListener(v -> onDownloadFirmwareClicked(v));
		downloadBootloaderButton.setOnClickListener(v -> onDownloadBootloaderClicked(v));
		updateFirmwareButton.setOnClickListener(v -> onUpdateFirmwareClicked(v));
		updateBootloaderButton.setOnClickListener(v -> onUpdateBootloaderClicked(v));
		view.findViewById(R.id.btn_refresh).setOnClickListener(v -> onRefreshClicked(v));

		// The empty handler is enough, because AlertDialog dismisses itself after a button click.
		builder.setPositiveButton("Close", (dialog, which) -> {
		});

		builder.setView(view);
		return builder.create();
	}

	/**
	 * Hands the bound DeviceService to the fragment and clears it on disconnect.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			deviceService = null;
		}

		@Override public void onServiceConnected(ComponentName name, IBinder service)
		{
			DeviceService.LocalBinder binder = (DeviceService.LocalBinder) service;
			deviceService = binder.getService();
			// Version lookups need the device, so the first refresh waits for the service to
			// connect.
			refreshVersions();
		}
	};
}
