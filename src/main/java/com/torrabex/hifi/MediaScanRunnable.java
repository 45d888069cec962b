/*
 * Asks the system media scanner to index the given file paths. It passes no MIME types, so the
 * scanner infers them, and it relies on TransferFragment's static context having been set.
 */
package com.torrabex.hifi;

import android.media.MediaScannerConnection;

class MediaScanRunnable implements Runnable {

	private String[] paths = null;

	public MediaScanRunnable(String[] paths) {
		this.paths = paths;
	}

	@Override
	public void run() {
		MediaScannerConnection.OnScanCompletedListener listener = 
				new ScanCompletedListener(this);
		MediaScannerConnection.scanFile(TransferFragment.context, paths, null, listener);
	}
}
