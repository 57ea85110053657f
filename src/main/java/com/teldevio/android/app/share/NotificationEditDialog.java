/*
 * Shows a non-cancelable dialog for creating or editing one notification recipient: an address
 * field with autocomplete hints plus spinners for delivery type, language and time zone.
 * newInstance packs the starting values and hints into the arguments. onCreateDialog builds the
 * views and fills them from those arguments, or from saved state after recreation. validateAddress
 * re-checks the address whenever the text or type changes and enables OK only for a valid value.
 * Pressing OK hands both the original and the edited values to the target fragment's
 * onActivityResult, under the request code given to newInstance.
 */
package com.teldevio.android.app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.helpers.AppUtils;
import pl.esterownik.android.ecoal.R;

public class NotificationEditDialog extends DialogFragment {

    private AutoCompleteTextView addressInput;
    private Spinner langSpinner;
    private Spinner typeSpinner;
    private Button okButton;
    private TextView addressHint;
    private Spinner tzSpinner;

    /**
     * Returns the text of the selected entry, so the type, language and time-zone values that get
     * saved or returned are these display strings.
     */
    private String getSpinnerValue(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        return item.toString();
    }

    /**
     * The item's fields are stored under the same keys onSaveInstanceState uses, so onCreateDialog
     * can read either source the same way. The dialog is made non-cancelable, so it closes only
     * through its buttons. The target fragment and request code tell the OK handler where the
     * result goes.
     */
    public static NotificationEditDialog newInstance(Fragment fragment, int requestCode, String title, NotificationShareFragment.NotificationItem item, String[] hints) {
        NotificationEditDialog frag = new NotificationEditDialog();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("type", item.type);
        args.putString("address", item.address);
        args.putString("lang", item.lang);
        args.putString("tz", item.timezone);
        args.putStringArray("ac", hints);
        frag.setArguments(args);
        frag.setCancelable(false);
        frag.setTargetFragment(fragment, requestCode);
        return frag;
    }

    /**
     * The index found in the string-array resource is used directly as the spinner position, so
     * the resource order decides which row gets selected.
     */
    private void setSpinnerFromResource(Spinner spinner, int id, String value) {
        String[] tab = getResources().getStringArray(id);
        selectSpinnerValue(spinner, tab, value);

    }

    /**
     * Linear search for an exact, case-sensitive match where the first match wins; when nothing
     * matches, idx stays -1 and is passed to setSelection as it is.
     */
    private void selectSpinnerValue(Spinner spinner, String[] tab, String value) {
        int idx = -1;
        for (int i = 0; i < tab.length; i++) {
            if (tab[i].equals(value)) {
                idx = i;
                break;
            }
        }
        spinner.setSelection(idx);
    }

    /**
     * okButton is assigned only in onStart, so calls made while onCreateDialog fills the fields
     * return here without changing the hint or the error.
     */
    private void validateAddress() {
        if (okButton == null)
            return;

        // Type position 2 switches the label to the phone-number prompt; any other position keeps
        // the e-mail label.
        int id = R.string.email;
        if (typeSpinner.getSelectedItemPosition() == 2)
            id = R.string.notification_phone_number;
        addressHint.setText(id);

        boolean valid = false;
        switch (typeSpinner.getSelectedItemPosition()) {
            case 0:
                valid = AppUtils.isValidEmailAddress(addressInput.getText().toString().trim());
                break;
            case 1:
                valid = AppUtils.isValidEmail(addressInput.getText().toString().trim());
                break;
            case 2:
                valid = AppUtils.isValidPhone(addressInput.getText().toString().trim());
                break;
        }

        // The error on the field and the state of OK are set from the same flag, so they always
        // change together.
        addressInput.setError(valid ? null : getString(R.string.invalid_format));
        okButton.setEnabled(valid);
    }


    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("address", addressInput.getText().toString());
        out.putString("lang", getSpinnerValue(langSpinner));
        out.putString("type", getSpinnerValue(typeSpinner));
        out.putString("tz", getSpinnerValue(tzSpinner));
    }


    @Override
    public void onStart() {
        super.onStart();
        AlertDialog alertDialog = (AlertDialog) getDialog();
        okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dlgView = inflater.inflate(R.layout.dialog_notification, null, false);
        builder.setView(dlgView);
        builder.setTitle(getArguments().getString("TITLE"));
        addressHint = (TextView) dlgView.findViewById(R.id.dn_txt_address);
        addressInput = (AutoCompleteTextView) dlgView.findViewById(R.id.et_notification_address);
        // Every edit re-runs validation, so OK tracks the current text.
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateAddress();
            }
        });
        langSpinner = (Spinner) dlgView.findViewById(R.id.sp_notification_lang);
        typeSpinner = (Spinner) dlgView.findViewById(R.id.sp_notification_type);
        // Changing the type changes both the label and the validator, so the address is validated
        // again.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                validateAddress();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                validateAddress();
            }
        });
        tzSpinner = (Spinner) dlgView.findViewById(R.id.sp_notification_tz);
        // The type spinner takes its entries from this fixed array, so a stored type is
        // preselected only if it is exactly "mail" or "push"; these are positions 0 and 1 in
        // validateAddress.
        String[] items = new String[]{"mail", "push"};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getArguments().getStringArray("ac"));
        addressInput.setAdapter(adapter);
        String address = getArguments().getString("address");
        String lang = getArguments().getString("lang");
        String type = getArguments().getString("type");
        String tz = getArguments().getString("tz");
        // After recreation, the values the user had entered replace the originals from the
        // arguments.
        if (savedInstanceState != null) {
            address = savedInstanceState.getString("address");
            lang = savedInstanceState.getString("lang");
            type = savedInstanceState.getString("type");
            tz = savedInstanceState.getString("tz");
        }
        // setText fires the TextWatcher, but with okButton still null the check is skipped.
        addressInput.setText(address);
        setSpinnerFromResource(langSpinner, R.array.notification_lang, lang);
        selectSpinnerValue(typeSpinner, items, type);
        setSpinnerFromResource(tzSpinner, R.array.notification_tz, tz);

        // Cancel does nothing beyond the default dismissal, so no result reaches the target
        // fragment.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The "...in" extras carry the values the dialog was opened with, always taken
                // from the arguments even after recreation, so the receiver can identify the entry
                // being changed. The plain keys carry the edited values, with the address trimmed.
                // The extras are written onto the host activity's own Intent, which is then passed
                // straight to the target fragment's onActivityResult.
                Intent i = getActivity().getIntent();
                i.putExtra("addressin", getArguments().getString("address"));
                i.putExtra("typein", getArguments().getString("type"));
                i.putExtra("langin", getArguments().getString("lang"));
                i.putExtra("tzin", getArguments().getString("tz"));
                i.putExtra("address", addressInput.getText().toString().trim());
                i.putExtra("lang", getSpinnerValue(langSpinner));
                i.putExtra("type", getSpinnerValue(typeSpinner));
                i.putExtra("tz", getSpinnerValue(tzSpinner));
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
            }
        });

        return builder.create();
    }
}
