/*
 * Opens the single TCP connection for a transfer on a background thread, either listening or
 * calling out on port 42733, and posts the outcome through the fragment's handler to the main
 * thread.
 */
package com.torrabex.hifi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

class ConnectThread extends Thread {

	final TransferFragment fragment;

	ConnectThread(TransferFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void run() {
		try {
			if (fragment.server) {
				fragment.serverSocket = new ServerSocket(42733);
				fragment.socket = fragment.serverSocket.accept();
			} else {
				fragment.socket = new Socket();
				// A null address binds to an ephemeral port on any valid local address, and the
				// timeout of 0 below makes connect wait indefinitely.
				fragment.socket.bind(null);
				fragment.socket.connect(new InetSocketAddress(
						fragment.address, 42733), 0);
			}
			if (fragment.socket != null && fragment.socket.isConnected()) {
				fragment.handler.obtainMessage(TransferTask.TASK_CONNECTION_OK,
						null).sendToTarget();
			}
		} catch (IOException e) {
			fragment.handler.obtainMessage(TransferTask.TASK_CONNECTION_ERROR,
					null).sendToTarget();
			e.printStackTrace();
		}
	}
}
