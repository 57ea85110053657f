/*
 * Asks for an email address for password recovery and passes the trimmed text to the hosting
 * context. That context must implement RecoveryListener: onAttach throws if it does not, and
 * onSubmit casts to it. The field starts from the newInstance argument, and its current text is
 * saved under the same key, so a recreated dialog restores what was typed.
 */
package com.teldevio.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import pl.esterownik.android.ecoal.R;

public class PasswordRecoveryDialog extends DialogFragment {

    private EditText emailField;

    public interface RecoveryListener {
        void onEmailEntered(final String addr);
    }

    /**
     * Trims surrounding whitespace before handing the address over, then dismisses once the
     * listener returns.
     */
    private void onSubmit(DialogInterface dialog, int whichButton) {
        ((RecoveryListener) getContext()).onEmailEntered(emailField.getEditableText().toString().trim());
        dialog.dismiss();
    }

    public PasswordRecoveryDialog() {

    }

    public static PasswordRecoveryDialog newInstance(String mail) {
        PasswordRecoveryDialog frag = new PasswordRecoveryDialog();
        Bundle args = new Bundle();
        args.putString("mail", mail);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads emailField, which exists only after onCreateDialog has run.
        outState.putString("mail", emailField.getEditableText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_lost_password, null, false);
        emailField = (EditText) dialogView.findViewById(R.id.et_login);

        String fromArgs = getArguments().getString("mail");
        // Saved state takes precedence over the argument, so edits survive recreation.
        String fromState = savedInstanceState != null ? savedInstanceState.getString("mail") : fromArgs;

        emailField.setText(fromState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.password_recovery);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.send_email, (dialog, which) -> onSubmit(dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, i) -> dialog.dismiss());

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time instead of at the cast in onSubmit.
        if(!(context instanceof PasswordRecoveryDialog.RecoveryListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement OnCompleteListener");
        }
    }
}
