/*
 * Delivers transfer events on the main looper to MainActivity and drops them once the fragment is
 * cancelled.
 */
package com.torrabex.hifi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class TransferHandler extends Handler {

	final TransferFragment fragment;

	TransferHandler(TransferFragment fragment, Looper looper) {
		super(looper);
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		// msg.obj has to be a String or null because of this cast.
		if (!fragment.cancelled)
			((MainActivity) fragment.getActivity()).onTransferEvent(msg.what,
					(String) msg.obj);
	}
}
