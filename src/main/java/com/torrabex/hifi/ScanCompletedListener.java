/*
 * Completion callback for a media scan that keeps a reference to the requesting runnable but does
 * nothing when a scan completes.
 */
package com.torrabex.hifi;

import android.media.MediaScannerConnection;
import android.net.Uri;

class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {

	final MediaScanRunnable task;
	
	ScanCompletedListener(MediaScanRunnable task) {
		this.task=task;
	}
	
	@Override
	public void onScanCompleted(String path, Uri uri) {
	}

}
