/*
 * Builds an alert dialog from the id, message and button labels that newInstance stores in its
 * arguments. The dialog cannot be dismissed except through its buttons. Each button listener gets
 * the dialog id and reports it to MainActivity's click handlers. The negative button is added only
 * when a label for it was given.
 */
package com.torrabex.hifi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class MessageDialogFragment extends DialogFragment {

    /**
     * Argument keys shared by newInstance and onCreateDialog. TAG holds the dialog id, not a
     * fragment tag.
     */
    private static final String TAG = "tag";
    private static final String MSG = "msg";
    private static final String BTN_P = "btn_p";
    private static final String BTN_N = "btn_n";

    /**
     * These ids are shared with MainActivity's switches and taskFragment.deferredDialog. They
     * must stay distinct and nonzero, since 0 means no deferred dialog.
     */
    public static final int DIALOG_NO_PICKER = 1;
    public static final int DIALOG_NO_PICKER_DATA = 2;
    public static final int DIALOG_SEND_MORE = 3;
    public static final int DIALOG_NO_FILE = 8;
    public static final int DIALOG_USER_CONFIRM = 6;

    /**
     * The values go into the arguments Bundle, so they are restored when the framework recreates
     * the fragment.
     */
    public static MessageDialogFragment newInstance(int dialogId, String message,
                                                    String posButton, String negButton) {
        MessageDialogFragment frag = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TAG, dialogId);
        args.putString(MSG, message);
        args.putString(BTN_P, posButton);
        args.putString(BTN_N, negButton);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int dialogId = getArguments().getInt(TAG);
        String messageButtonP = getArguments().getString(BTN_P);
        String messageButtonN = getArguments().getString(BTN_N);
        String message = getArguments().getString(MSG);

        AlertDialog.Builder builder =
            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_TRADITIONAL);
        // The positive button is always present, so a one-button dialog is made by passing a null
        // negative label.
        builder.setPositiveButton(messageButtonP, new PositiveClickListener(this, dialogId));

        if (messageButtonN != null) {
            builder.setNegativeButton(messageButtonN, new NegativeClickListener(this, dialogId));
        }

        AlertDialog dialog = builder.create();
        View layout = getActivity().getLayoutInflater().inflate(R.layout.infodialog, null);
        TextView copy = (TextView) layout.findViewById(R.id.info_message);
        copy.setText(message);

        dialog.setView(layout, 0, 0, 0, 0);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_anim;
        // Back and outside touches cannot close it, so every dismissal runs through a listener
        // that calls back into MainActivity.
        setCancelable(false);

        return dialog;
    }
}
