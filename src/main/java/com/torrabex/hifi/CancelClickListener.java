package com.torrabex.hifi;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	final ListDialog listDialog;
	final int tag;

	CancelClickListener(ListDialog listDialog, int tag) {
		this.listDialog = listDialog;
		this.tag = tag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		((MainActivity) listDialog.getActivity()).resetAfterTransfer(tag);
	}
}
