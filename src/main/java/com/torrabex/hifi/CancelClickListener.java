/*
 * Handles the Cancel button of a list dialog by closing the dialog and reporting the list id to
 * the hosting MainActivity.
 */
package com.torrabex.hifi;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	final ListDialog listDialog;
	final int listId;

	CancelClickListener(ListDialog listDialog, int listId) {
		this.listDialog = listDialog;
		this.listId = listId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		((MainActivity) listDialog.getActivity()).onListCancelled(listId);
	}
}
