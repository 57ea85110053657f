/*
 * Shows a dialog with seven day checkboxes for choosing the days that one source day is copied to.
 * The source day's index comes from the arguments, and its own checkbox is disabled. On OK, the
 * source index and a seven-entry boolean array of checked days are written as extras onto the host
 * activity's intent. That intent goes to the target fragment through onActivityResult or, when
 * there is no target, to an activity that implements ResultListener. Checkbox states survive
 * recreation through the saved instance state.
 */
package com.teldevio.android.app.rooms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import pl.esterownik.android.ecoal.R;

public class CopyDayDialogFragment extends DialogFragment {
    /**
     * Stays -1 until onCreateDialog reads it from the arguments, and it is used as an index into
     * dayCheckBoxes, so it must be 0 to 6.
     */
    private int sourceDay = -1;
    private CheckBox[] dayCheckBoxes;
    public interface ResultListener {
        void onResult(int requestCode, Intent intent);
    }
    private ResultListener resultListener = null;

    /**
     * Entry i mirrors the i-th checkbox. This needs onCreateDialog to have filled dayCheckBoxes
     * first.
     */
    private boolean[] selectedDays() {
        boolean[] cb = new boolean[7];
        for (int i = 0; i < 7; ++i)
            cb[i] = dayCheckBoxes[i].isChecked();

        return cb;
    }

    private void onConfirm(DialogInterface dialog, int which) {
        Intent intent = getActivity().getIntent();
        intent.putExtra("src_day", sourceDay);
        intent.putExtra("cb", selectedDays());
        // The target fragment takes precedence. The listener gets the request code from the
        // arguments because it has no target request code. If neither receiver exists, the result
        // goes nowhere.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        } else if (resultListener != null) {
            resultListener.onResult(getArguments().getInt("ARG_REQUEST_CODE"), intent);
        }
    }

    public static CopyDayDialogFragment newInstance(
            Fragment targetFragment,
            int requestCode,
            String title,
            int day
    ) {
        CopyDayDialogFragment frag = new CopyDayDialogFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_REQUEST_CODE", requestCode);
        args.putString("Title", title);
        args.putInt("src_day", day);

        frag.setArguments(args);
        // Back and outside touches do not dismiss it, so it closes only through Cancel or OK.
        frag.setCancelable(false);
        frag.setTargetFragment(targetFragment, requestCode);

        return frag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBooleanArray("cb", selectedDays());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        sourceDay = getArguments().getInt("src_day");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("Title"));
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_copytoday, null, false);
        builder.setView(view);
        dayCheckBoxes = new CheckBox[]{
                view.findViewById(R.id.cb_day0),
                view.findViewById(R.id.cb_day1),
                view.findViewById(R.id.cb_day2),
                view.findViewById(R.id.cb_day3),
                view.findViewById(R.id.cb_day4),
                view.findViewById(R.id.cb_day5),
                view.findViewById(R.id.cb_day6)
        };

        // The day being copied from cannot also be picked as a destination.
        dayCheckBoxes[sourceDay].setEnabled(false);

        // After recreation, this restores the checks saved in onSaveInstanceState, one per
        // checkbox.
        if (savedInstanceState != null) {
            boolean[] cb = savedInstanceState.getBooleanArray("cb");
            for (int i = 0; i < cb.length; ++i)
                dayCheckBoxes[i].setChecked(cb[i]);
        }
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            onConfirm(dialog, which);
        });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an activity implementing the interface becomes the fallback receiver, so otherwise
        // resultListener stays null.
        if (getActivity() instanceof ResultListener)
            resultListener = (ResultListener) getActivity();
    }
}
