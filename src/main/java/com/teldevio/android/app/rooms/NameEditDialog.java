/*
 * Edits a single-line name in an AlertDialog. newInstance stores the title and the starting text
 * in the arguments. onCreateDialog fills the field from saved state if present, otherwise from the
 * arguments. On OK, the trimmed text is sent to the target fragment's onActivityResult.
 */
package com.teldevio.android.app.rooms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class NameEditDialog extends DialogFragment
{
    private EditText nameEdit;

    public static NameEditDialog newInstance(Fragment fragment, int requestCode, String title, String currentValue)
    {
        NameEditDialog dialog = new NameEditDialog();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Name", currentValue);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setTargetFragment(fragment, requestCode);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Depends on onCreateDialog having created nameEdit. The untrimmed text is saved under the
        // same "Name" key as the argument.
        outState.putString("Name", nameEdit.getEditableText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getArguments().getString("Title"));
        nameEdit = new EditText(getActivity());
        builder.setView(nameEdit);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEdit.setSingleLine();
        nameEdit.setLines(1);

        // Saved text takes priority, so edits survive recreation instead of reverting to the
        // original name.
        if(savedInstanceState != null)
        {
            nameEdit.setText(savedInstanceState.getString("Name"));
        }
        else
        {
            nameEdit.setText(getArguments().getString("Name"));
        }

        // Cancel returns no result; the dialog is non-cancelable, so this button is the only way
        // to back out.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The hosting activity's own intent carries the result, so the "Name" extra is
                // added to that intent and stays on it.
                Intent i = getActivity().getIntent();
                i.putExtra("Name", nameEdit.getEditableText().toString().trim());
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
            }
        });

        return builder.create();
    }
}
