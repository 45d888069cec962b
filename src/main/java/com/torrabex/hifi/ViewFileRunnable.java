/*
 * Opens a chooser for apps that handle viewing any MIME type, or shows a toast when none is
 * installed; the intent carries no data URI.
 */
package com.torrabex.hifi;

import android.content.Intent;

class ViewFileRunnable implements Runnable {

	final MainActivity activity;

	ViewFileRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setType("*/*");
		Intent chooser = Intent.createChooser(intent,
				activity.getString(R.string.viewer));
		if (intent.resolveActivity(activity.getPackageManager()) != null)
			activity.startActivity(chooser);
		else
			activity.showToast(R.string.toast_noviewapp);
	}
}
