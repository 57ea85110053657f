/*
 * Edits a device login and password in a dialog and returns them as a single token. The register's
 * display value arrives as URL-safe, unwrapped Base64 of "login:password". loadAuth splits that
 * token into the checkbox and the two fields, and encodeAuth rebuilds it from them, both when
 * state is saved and when OK is pressed. On OK the token is URL-encoded and passed with the device
 * id and target id to the parent fragment, but only if that fragment is a ResponseListener.
 */
package com.teldevio.android.app.dialogs2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.teldevio.android.app.api.DeviceParam;
import com.teldevio.android.app.helpers.ResponseListener;

import java.net.URLEncoder;

import pl.esterownik.android.ecoal.R;

public class AuthDialog extends DialogFragment {
    private EditText loginInput;
    private EditText passwordInput;
    private CheckBox enabledBox;
    private View contentView;

    private void loadAuth(String auth) {
        // Splitting with a limit of 2 keeps any later colons in the password: "a:b:c" gives login
        // "a" and password "b:c". A token with no colon yields one part and falls into the cleared
        // branch.
        String [] parts = new String(Base64.decode(auth, Base64.URL_SAFE | Base64.NO_WRAP)).split(":", 2);
        // ":" is a disabled account; a password may hold ':' or be empty
        if(parts.length == 2 && !(parts[0].isEmpty() && parts[1].isEmpty())) {
            enabledBox.setChecked(true);
            loginInput.setText(parts[0]);
            passwordInput.setText(parts[1]);
        } else {
            enabledBox.setChecked(false);
            loginInput.setText("");
            passwordInput.setText("");
        }
    }

    /**
     * Copies only plain values into the arguments bundle so the framework can recreate the
     * fragment without the DeviceParam object.
     */
    public static AuthDialog newInstance(DeviceParam register) {
        AuthDialog dialog = new AuthDialog();
        Bundle arguments = new Bundle();
        arguments.putString("title", register.label);
        arguments.putString("auth", register.getDisplayValue());
        arguments.putString("tid", register.tid);
        arguments.putInt("vid", register.node.deviceId);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * An unchecked box encodes ":", discarding the field text; loadAuth reads that form back as
     * unchecked. For example, login "u" and password "p" encode the bytes of "u:p".
     */
    private String encodeAuth() {
        String authData;
        if(enabledBox.isChecked()) {
            authData = loginInput.getText().toString() + ":" + passwordInput.getText().toString();
        } else {
            authData = ":";
        }
        return Base64.encodeToString(authData.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores the current fields as a token under the same key the arguments use, so
        // onCreateDialog restores both cases through the one loadAuth path.
        bundle.putString("auth", encodeAuth());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_string_auth, null);
        loginInput = contentView.findViewById(R.id.et_login);
        passwordInput = contentView.findViewById(R.id.et_password);
        enabledBox = contentView.findViewById(R.id.cb_disabled);

        // Attached before loadAuth, so a checked-state change made while loading also enables or
        // disables the two fields.
        enabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                loginInput.setEnabled(isChecked);
                passwordInput.setEnabled(isChecked);
            }
        });

        // Saved state takes precedence over the arguments, so edits survive recreation.
        if(savedInstanceState != null) {
            loadAuth(savedInstanceState.getString("auth"));
        } else {
            loadAuth(getArguments().getString("auth"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"));
        builder.setView(contentView);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if(getParentFragment() instanceof ResponseListener) {
                    ((ResponseListener)getParentFragment()).onResult(getArguments().getInt("vid"), getArguments().getString("tid"), URLEncoder.encode(encodeAuth()));
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        return builder.create();
    }
}
