/*
 * Retained fragment that owns one peer-to-peer connection and its transfer state, shared by the
 * connect, transfer and cleanup threads. connect resets the state and starts ConnectThread. Once
 * the handler reports the connection, sendCommand or sendFiles start a TransferTask. disconnect
 * sets cancelled and hands teardown to CleanupThread, which ends by calling reset. Events reach
 * MainActivity on the main thread through the handler.
 */
package com.torrabex.hifi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class TransferFragment extends Fragment {

	public boolean stopped = false;
	public int deferredDialog = 0;

	boolean receiving;
	boolean server;
	InetAddress address;
	ArrayList uris;
	int mediaType;
	TransferTask transfer = null;

	ServerSocket serverSocket = null;

	Socket socket = null;

	ObjectInputStream input = null;

	ObjectOutputStream output = null;

	/**
	 * A 512 KiB buffer that readChunk fills and ProgressWriter drains; it is static, so all
	 * fragment instances share it.
	 */
	static byte[] buffer = new byte[524288];

	/**
	 * When this is false, the sending worker reads a confirmation int from the peer before sending
	 * anything.
	 */
	boolean handshakeDone = true;
	static Context context;
	boolean cancelled = false;

	final Handler handler = new TransferHandler(this, Looper.getMainLooper());
	
	public static void setContext(Context c) {
		context = c;
	}

	/**
	 * Only drops references, so sockets and streams have to be closed beforehand, as CleanupThread
	 * does.
	 */
	final void reset() {
		if (uris != null)
			uris.clear();
		transfer = null;
		uris = null;
		input = null;
		output = null;
		serverSocket = null;
		socket = null;
		handshakeDone = true;
		cancelled = false;
	}

	final void closeSockets() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void disconnect() {
		// This is set before cleanup starts so that running loops stop and the handler drops any
		// further events.
		cancelled = true;
		new CleanupThread(this).start();
	}

	public void sendCommand(int command) {
		if (socket != null && socket.isConnected()) {
			// Each new ObjectOutputStream writes its own stream header before the command int.
			// Commands of 0 or less skip the write but still start a transfer.
			if (command > 0) {
				try {
					output = new ObjectOutputStream(socket.getOutputStream());
					output.writeInt(command);
					output.flush();
				} catch (IOException e) {
					e.printStackTrace();
					handler.obtainMessage(TransferTask.TASK_CONNECTION_ERROR, null).sendToTarget();
					return;
				}
			}
			// no transfer follows command 7
			if (command != 7) {
				transfer = new TransferTask(this);
				transfer.start();
			}
		}
	}

	public void sendFiles(ArrayList files, int mediaType) {
		uris = files;
		this.mediaType = mediaType;
		if (socket != null && socket.isConnected()) {
			transfer = new TransferTask(this);
			transfer.start();
		} else {
			((MainActivity) getActivity()).showToast(R.string.toast_error);
		}
	}

	public void connect(boolean receiving, boolean server,
			InetAddress address) {
		this.receiving = receiving;
		this.server = server;
		this.address = address;
		reset();
		new ConnectThread(this).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the sockets, threads and handler attached across activity recreation.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
