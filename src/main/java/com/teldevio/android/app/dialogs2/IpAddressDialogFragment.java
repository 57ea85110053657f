/*
 * Shows a dialog with a numeric text field that accepts only partial or complete dotted IPv4
 * addresses, prefilled with the parameter's current raw value. newInstance packs the parameter's
 * label, value, tid and device id into the arguments, and onCreateDialog builds the field and the
 * buttons from them. onSaveInstanceState stores the edited text so that a recreated dialog
 * restores it instead of the original value. On OK, the URL-encoded text goes with the device id
 * and tid to the parent fragment's onResult when the parent implements ResponseListener.
 */
package com.teldevio.android.app.dialogs2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.helpers.ResponseListener;

import java.net.URLEncoder;

public class IpAddressDialogFragment extends DialogFragment
{
	/**
	 * Created in onCreateDialog; onSaveInstanceState reads it, so it relies on the dialog having
	 * been built first.
	 */
	private EditText editText;

	public IpAddressDialogFragment()
	{
	}

	public static IpAddressDialogFragment newInstance(DeviceParam param)
	{
		IpAddressDialogFragment ipAddressDialogFragment = new IpAddressDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", param.label);
		args.putString("value", param.getRawValue());
		args.putString("tid", param.tid);
		args.putInt("vid", param.node.deviceId);
		ipAddressDialogFragment.setArguments(args);
		return ipAddressDialogFragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("value", editText.getEditableText().toString());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		editText = new EditText(getActivity());
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// The key listener limits typing to digits and dots; the filter below then enforces the
		// dotted-group structure and the per-group range.
		editText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));

		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				// An empty source is a deletion and is always let through, so the user can clear
				// "192.168" down to nothing even though an empty result would fail the pattern.
				if (end > start)
				{
					String destTxt = dest.toString();
					// Builds the text as it would look after this edit, so the check sees the
					// whole candidate rather than just the typed characters.
					String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
					// Accepts one to four groups of one to three digits, each of the first three
					// optionally followed by a dot, so "10." and "10.0.1" pass while "1..2" and
					// "1234" are rejected; returning "" discards the edit.
					if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?"))
					{
						return "";
					}
					else
					{
						// Every group is digits here, so parsing cannot fail; "10." splits to just
						// ["10"] because trailing empty strings are dropped, and "10.300" is
						// rejected because 300 is above 255.
						String[] splits = resultingTxt.split("\\.");
						for (int i = 0; i < splits.length; i++)
						{
							if (Integer.valueOf(splits[i]) > 255)
							{
								return "";
							}
						}
					}
				}
				// Returning null keeps the edit exactly as typed.
				return null;
			}
		};
		editText.setFilters(filters);

		// After recreation the saved, possibly edited text wins over the value passed to
		// newInstance.
		if (savedInstanceState != null)
			editText.setText(savedInstanceState.getString("value"));
		else
			editText.setText(getArguments().getString("value"));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString("title"));
		builder.setView(editText);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Only a parent fragment receives the result; when the dialog is hosted elsewhere,
				// OK just closes it.
				if (getParentFragment() instanceof ResponseListener)
				{
					((ResponseListener) getParentFragment()).onResult(
							getArguments().getInt("vid"), getArguments().getString("tid"),
							URLEncoder.encode(editText.getEditableText().toString()));
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		return builder.create();
	}
}
