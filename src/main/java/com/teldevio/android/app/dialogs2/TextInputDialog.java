/*
 * Edits a free-text register in a plain EditText and returns the text URL-encoded. Both factories
 * store the title, initial text, target and device ids, plus a fallback for an empty field.
 * getInputText substitutes that fallback, and on OK submitValue sends the result to the parent
 * fragment, or else the activity, whichever is a ResponseListener.
 */
package com.teldevio.android.app.dialogs2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.helpers.ResponseListener;

import java.net.URLEncoder;

public class TextInputDialog extends DialogFragment {
    /**
     * Argument key for the text used when the field is left empty.
     */
    private static final String ARG_EMPTY_VALUE = "ARG_EMPTY_VALUE";

    private EditText input;

    private void setInputText(String inputText) {
        input.setText(inputText);
    }

    private void submitValue(DialogInterface dialog, int i) {
        if(getParentFragment() instanceof ResponseListener) {
            ((ResponseListener)getParentFragment()).onResult(getArguments().getInt("vid"), getArguments().getString("tid"), URLEncoder.encode(getInputText()));
        } else if(getActivity() instanceof ResponseListener) {
            ((ResponseListener)getActivity()).onResult(getArguments().getInt("vid"), getArguments().getString("tid"), URLEncoder.encode(getInputText()));
        }
    }

    /**
     * emptyValue replaces an empty field on submit and on save; with "-", clearing the field sends
     * "-".
     */
    public static TextInputDialog newInstanceFromParam(DeviceParam register, String emptyValue) {
        TextInputDialog dialog = new TextInputDialog();
        Bundle arguments = new Bundle();
        arguments.putString("title", register.label);
        arguments.putString("text", register.getDisplayValue());
        arguments.putString("tid", register.tid);
        arguments.putString(ARG_EMPTY_VALUE, emptyValue);
        arguments.putInt("vid", register.node.deviceId);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * The fallback is "", so an empty field is sent as an empty string.
     */
    public static TextInputDialog newInstanceWithText(String title, String text, String targetId, int deviceId) {
        TextInputDialog dialog = new TextInputDialog();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("text", text);
        arguments.putString("tid", targetId);
        arguments.putString(ARG_EMPTY_VALUE, "");
        arguments.putInt("vid", deviceId);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Only a zero-length field triggers the fallback; spaces count as text and are sent as typed.
     */
    private String getInputText() {
        if (input.getText().toString().isEmpty()) {
            return getArguments().getString(ARG_EMPTY_VALUE);
        } else {
            return input.getText().toString();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved through getInputText, so a field that was empty comes back after recreation
        // holding the fallback text.
        bundle.putString("text", getInputText());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The EditText is created in code, without a layout, and is the whole dialog body.
        input = new EditText(getActivity());

        // Saved text takes precedence over the argument, so edits survive recreation.
        if(savedInstanceState != null) {
            setInputText(savedInstanceState.getString("text"));
        } else {
            setInputText(getArguments().getString("text"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"));
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, (dialog, i) -> submitValue(dialog, i));

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {

        });
        return builder.create();
    }
}
