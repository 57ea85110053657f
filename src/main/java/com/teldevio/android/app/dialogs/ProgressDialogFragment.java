/*
 * Shows a titled dialog whose body can switch between a progress bar, an icon, a message and a
 * dismiss button. onCreateDialog inflates the layout, keeps its views in fields, hides the icon
 * and sets the initial message. updateStatus later rewrites all four parts and moves to the UI
 * thread when called from another thread. applyStatus uses the cached views, so onCreateDialog
 * must have run first.
 */
package com.teldevio.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import pl.esterownik.android.ecoal.R;

public class ProgressDialogFragment extends DialogFragment {

    private TextView messageView;
    private ProgressBar progressBar;
    private ImageView iconView;
    private Button actionButton;

    public ProgressDialogFragment() {
    }

    public static ProgressDialogFragment newInstance(String title, String msg) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null, false);
        String title = getArguments().getString("title");
        String msg = getArguments().getString("msg");
        iconView = (ImageView) dialogView.findViewById(R.id.iv_dc);
        // Stays hidden until updateStatus supplies a non-zero icon.
        iconView.setVisibility(View.GONE);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.pb_dc);
        messageView = (TextView) dialogView.findViewById(R.id.txt_cd_text);
        messageView.setText(msg);
        actionButton = (Button) dialogView.findViewById(R.id.cd_btn);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action button just closes the dialog.
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setView(dialogView)
                .setCancelable(true);

        return builder.create();
    }

    /**
     * Sets all four parts at once; an icon of 0 means no icon, and the previous image is kept but
     * hidden.
     */
    private void applyStatus(final boolean progress, final int icon, final Spanned msg, final boolean button) {
        actionButton.setVisibility(button ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
        iconView.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
        if (icon != 0) iconView.setImageResource(icon);
        messageView.setText(msg);
    }

    public void updateStatus(final boolean progress, final int icon, final Spanned msg, final boolean button) {

        // Views may be changed only on the main thread, so calls from other threads are posted
        // through the activity.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            // When the fragment has no activity there is nothing to post to, and the update is
            // dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        applyStatus(progress, icon, msg, button);
                    }
                });
            }
        } else {
            applyStatus(progress, icon, msg, button);
        }
    }
}
