/*
 * Handles a tap on a list dialog row by dismissing the dialog and passing the list id and tapped
 * position to MainActivity.
 */
package com.torrabex.hifi;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {

	final ListDialog listDialog;
	final AlertDialog dialog;
	final int listId;

	ItemClickListener(ListDialog listDialog, AlertDialog dialog, int listId) {
		this.listDialog = listDialog;
		this.dialog = dialog;
		this.listId = listId;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// A tap in the custom list view does not close the AlertDialog by itself, so the dialog is
		// closed here.
		dialog.dismiss();
		((MainActivity) listDialog.getActivity()).onItemSelected(listId, position);
	}
}
