package com.torrabex.hifi;

import android.content.DialogInterface;

/**
 * Dismisses the dialog and forwards its id to onNegativeClick. The host activity must be a
 * MainActivity.
 */
class NegativeClickListener
    implements DialogInterface.OnClickListener {

    final MessageDialogFragment fragment;
    final int dialogId;

    NegativeClickListener(MessageDialogFragment fragment, int dialogId) {
        this.fragment = fragment;
        this.dialogId = dialogId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ((MainActivity) fragment.getActivity()).onNegativeClick(dialogId);
    }
}
