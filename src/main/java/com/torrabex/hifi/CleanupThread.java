/*
 * Tears down a connection off the main thread. It closes sockets and object streams, waits for the
 * transfer threads to finish, tells MainActivity to disconnect, then clears the fragment's
 * connection state.
 */
package com.torrabex.hifi;

import java.io.IOException;

class CleanupThread extends Thread {

	final TransferFragment fragment;

	CleanupThread(TransferFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void run() {
		// Sockets are closed first so a thread blocked in accept or read fails out, which lets the
		// joins in stop() return.
		fragment.closeSockets();
		try {
			if (fragment.input != null)
				fragment.input.close();
			if (fragment.output != null)
				fragment.output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (fragment.transfer != null)
			fragment.transfer.stop();
		((MainActivity) fragment.getActivity()).disconnect();
		fragment.reset();
	}
}
