/*
 * Handles the device list's Retry button by closing the dialog and asking MainActivity to restart
 * discovery.
 */
package com.torrabex.hifi;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {

	final ListDialog listDialog;

	RetryClickListener(ListDialog listDialog) {
		this.listDialog = listDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		((MainActivity) listDialog.getActivity()).restartDiscovery();
	}
}
