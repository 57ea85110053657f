/*
 * Dialog for entering an account email and picking one of three privilege levels, used by
 * ZoneFragment both to add and to edit a share. newInstance stores title, login and current
 * privilege as arguments and records the target fragment and request code. onCreateDialog builds
 * the AlertDialog from those arguments, preferring values saved across recreation. The login is
 * checked as an email on each text change and OK is enabled only for a valid address; pressing OK
 * hands the trimmed login and the chosen privilege to the target's onActivityResult with
 * RESULT_OK.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.teldevio.android.app.helpers.AppUtils;

import pl.esterownik.android.ecoal.R;

public class ShareDialog extends DialogFragment {
    /**
     * Maps the radio buttons at index 0, 1 and 2 to privileges 1, 2 and 3, and returns 0 when none
     * is checked.
     */
    private int selectedPrivilege(){
        if(privilegeButtons[0].isChecked()) return 1;
        else if(privilegeButtons[1].isChecked()) return 2;
        else if(privilegeButtons[2].isChecked()) return 3;
        else return 0;
    }

    //------------------------------------------------------------------------------
    private EditText loginField;
    private Button okButton;
    /**
     * Filled in onCreateDialog; selectedPrivilege reads them, so it must not run before the dialog
     * is built.
     */
    private RadioButton[] privilegeButtons = new RadioButton[] {
            null, null, null
    };


    //------------------------------------------------------------------------------
    public static ShareDialog newInstance(Fragment target,
                                           int requestCode,
                                           String title,
                                           String login,
                                           int ownPriv){

        ShareDialog rv = new ShareDialog();

        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putString("LOGIN", login);
        bundle.putInt("PRIV", ownPriv);

        rv.setArguments(bundle);
        rv.setCancelable(false);
        // The target and request code let the OK handler route the result back to the calling
        // fragment with code 1 (add) or 2 (edit).
        rv.setTargetFragment(target, requestCode);

        return rv;
    }

    //------------------------------------------------------------------------------
    private void validateLogin(){
        // okButton stays null until onStart, so checks fired by setText in onCreateDialog are skipped;
        // onStart runs this again once the button is known.
        if(okButton == null) return;

        boolean validated = AppUtils.isValidEmailAddress(
                loginField.getText().toString().trim()
        );

        // The address is trimmed before the check, so surrounding spaces do not make it invalid;
        // an invalid one shows the error and disables OK.
        loginField.setError(validated ? null : getString(R.string.invalid_format));
        okButton.setEnabled(validated);
    }

    //------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String login = getArguments().getString("LOGIN");
        int ownPriv = getArguments().getInt("PRIV");

        // Decided from the arguments before saved state is applied, so an edit dialog keeps its
        // login locked after recreation.
        boolean isNewShare = login.length() == 0;

        if(savedInstanceState != null){
            // Values saved in onSaveInstanceState override the arguments, keeping the user's
            // unsaved edits.
            login = savedInstanceState.getString("LOGIN");
            ownPriv = savedInstanceState.getInt("PRIV");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_share_device, null, false);
        builder.setView(view);
        builder.setTitle(getArguments().getString("TITLE"));

        loginField = view.findViewById(R.id.et_share_device_login);
        loginField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateLogin();
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateLogin();
            }
        });

        loginField.setText(login);
        // The login can be typed only when adding; when editing, the existing email stays fixed.
        loginField.setEnabled(isNewShare);

        privilegeButtons[0] = (RadioButton)view.findViewById(R.id.rb_Priv1);
        privilegeButtons[1] = (RadioButton)view.findViewById(R.id.rb_Priv2);
        privilegeButtons[2] = (RadioButton)view.findViewById(R.id.rb_Priv3);

        // A privilege outside 1..3, such as 0, leaves all three buttons unchecked.
        privilegeButtons[0].setChecked(ownPriv == 1);
        privilegeButtons[1].setChecked(ownPriv == 2);
        privilegeButtons[2].setChecked(ownPriv == 3);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The extras are put onto the host activity's intent, which then carries them to
                // the target fragment.
                final Intent intent = getActivity().getIntent();
                intent.putExtra("LOGIN", loginField.getText().toString().trim());
                intent.putExtra("PRIV", selectedPrivilege());
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
        });

        AlertDialog alert = builder.create();

        return alert;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        // Saves the untrimmed text and the current radio choice; onCreateDialog reads both back.
        bundle.putString("LOGIN", loginField.getText().toString());
        bundle.putInt("PRIV", selectedPrivilege());
    }

    @Override
    public void onStart(){
        super.onStart();
        // getDialog() is cast to AlertDialog to look up its positive button, and validateLogin then sets
        // the button's initial enabled state from the current text.
        okButton = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        validateLogin();
    }
}
