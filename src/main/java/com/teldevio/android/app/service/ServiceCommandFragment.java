/*
 * Service screen for the device held by the enclosing DeviceActivity: buttons send fixed CGI
 * commands, and the raw reply appears in a WebView. Each command passes through
 * runCommandWithConfirm, which may ask for confirmation first. executeCommand then runs on a new
 * thread and hands the XML reply or localized error text to showContent, which posts it to the UI
 * thread. onStart and the sync button load syncvalues.cgi. The host must be a DeviceActivity,
 * because getDeviceApi and onCreateView cast to it.
 */
package com.teldevio.android.app.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.teldevio.android.app.helpers.AppUtils;

import org.w3c.dom.Document;

import pl.esterownik.android.ecoal.R;

public class ServiceCommandFragment extends Fragment implements View.OnClickListener
{
	private WebView webView;

	/**
	 * With showConfirm set, a dialog names the command and only Yes runs it. Cancel just closes
	 * the dialog.
	 */
	private void runCommandWithConfirm(boolean showConfirm, final String cmd)
	{
		if (showConfirm)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Execute command");
			alert.setMessage("Execute command: " + cmd + "?");
			alert.setPositiveButton(R.string.yes, (dialog, which) -> onCommandConfirmed(cmd, dialog, which));
			alert.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
			alert.create().show();
		}
		else
		{
			runCommandInBackground(cmd);
		}
	}

	private void runCommandInBackground(final String cmd)
	{
		new Thread(() -> executeCommand(cmd)).start();
	}

	private void loadSyncValues()
	{
		// The placeholder replaces the previous output while the request is pending.
		showContent("...", "text/plain");

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Newlines become <br/> because the text is shown as text/html, where raw
					// newlines would not break lines.
					String html = getDeviceApi().fetchText("syncvalues.cgi").replace("\n", "<br/>");
					showContent(html, "text/html");
				}
				catch (ApiException e)
				{
					// The thread can outlive the fragment's attachment, and localize needs a
					// context, so the activity is checked first.
					if (getActivity() != null)
						showContent(e.localize(getActivity()), "text/plain");
				}
			}
		}).start();
	}

	private void executeCommand(String cmd)
	{
		try
		{
			Document response = getDeviceApi().fetchXml(cmd);

			// The parsed reply is serialized back to text so the whole response can be shown as
			// text/xml.
			String xml = AppUtils.documentToString(response);
			showContent(xml, "text/xml");
		}
		catch (ApiException e)
		{
			if (getActivity() != null)
				showContent(e.localize(getActivity()), "text/plain");
		}
	}

	private void onCommandConfirmed(String cmd, DialogInterface dialog, int which)
	{
		dialog.dismiss();

		runCommandInBackground(cmd);
	}

	/**
	 * Output is dropped once the fragment is detached. webView is used only on the UI thread and
	 * is assigned in onCreateView, which runs before onStart triggers the first load.
	 */
	private void showContent(final String content, final String type)
	{
		Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				webView.loadData(content, type, "utf-8");
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();

		loadSyncValues();
	}

	public DeviceApi getDeviceApi()
	{
		return ((DeviceActivity) getActivity()).getDeviceApi();
	}

	@Override
	public void onClick(View view)
	{
		// Reset, hard reset, update and cd1 update ask for confirmation. The other commands run at
		// once, and unlisted ids are ignored.
		switch (view.getId())
		{
			case R.id.btn_twin:
				runCommandWithConfirm(false, "setregister.cgi?cmd_updatetwin=1");
				break;
			case R.id.btn_update:
				runCommandWithConfirm(true, "setregister.cgi?cmd_update=1");
				break;
			case R.id.btn_event:
				runCommandWithConfirm(false, "setregister.cgi?cmd_sendevent=1");
				break;
			case R.id.btn_syncvalues:
				loadSyncValues();
				break;
			case R.id.btn_reset:
				runCommandWithConfirm(true, "setregister.cgi?cmd_reset=1");
				break;
			case R.id.btn_hardreset:
				runCommandWithConfirm(true, "setregister.cgi?cmd_hardwarereset=1");
				break;
			case R.id.btn_memory:
				runCommandWithConfirm(false, "memory.cgi");
				break;
			case R.id.btn_tasklist:
				runCommandWithConfirm(false, "tasklist.cgi");
				break;
			case R.id.btn_noisefloor:
				runCommandWithConfirm(false, "noisefloor.cgi");
				break;
			case R.id.btn_cd1_update:
				runCommandWithConfirm(true, "setregister.cgi?cmd_updatecd1=1");
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_service, container, false);
		((DeviceActivity) getActivity()).setActionBarTitle("Service");

		view.findViewById(R.id.btn_twin).setOnClickListener(this);
		view.findViewById(R.id.btn_event).setOnClickListener(this);
		view.findViewById(R.id.btn_syncvalues).setOnClickListener(this);
		view.findViewById(R.id.btn_memory).setOnClickListener(this);
		view.findViewById(R.id.btn_tasklist).setOnClickListener(this);
		view.findViewById(R.id.btn_noisefloor).setOnClickListener(this);
		view.findViewById(R.id.btn_reset).setOnClickListener(this);
		view.findViewById(R.id.btn_hardreset).setOnClickListener(this);
		view.findViewById(R.id.btn_update).setOnClickListener(this);
		view.findViewById(R.id.btn_cd1_update).setOnClickListener(this);
		webView = (WebView) view.findViewById(R.id.webview);

		return view;
	}
}
