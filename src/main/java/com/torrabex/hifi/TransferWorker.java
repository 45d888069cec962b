/*
 * Body of the transfer's worker thread. It receives, or sends after an optional confirmation from
 * the peer, then posts state as the final handler message.
 */
package com.torrabex.hifi;

import java.io.IOException;
import java.io.ObjectInputStream;

class TransferWorker extends Thread {

	final TransferTask transfer;

	TransferWorker(TransferTask transfer) {
		super();
		this.transfer=transfer;
	}

	@Override
	public void run() {
		if (transfer.fragment.receiving) {
			transfer.receiveFiles();
		} else {
			if (!transfer.fragment.handshakeDone) {
				try {
					transfer.fragment.input = new ObjectInputStream(transfer.fragment.socket.getInputStream());
					// 6 confirms the transfer
					if (transfer.fragment.input.readInt() == 6) {
						transfer.fragment.handshakeDone = true;
						transfer.sendFiles();
					} else {
						// Any other reply leaves the files unsent.
						transfer.state = TransferTask.TASK_CONFIRMATION_ERROR;
					}
				} catch (IOException e) {
					transfer.state = TransferTask.TASK_TRANSFER_ERROR;
					e.printStackTrace();
				}
			} else {
				transfer.sendFiles();
			}
		}
		// the writer's last progress event goes out before the result
		try {
			// join returns at once if the writer never started, as happens when there was nothing
			// to send or receive.
			transfer.writerThread.join();
		} catch (InterruptedException ignored) {
		}
		transfer.fragment.handler.obtainMessage(transfer.state, null)
      					.sendToTarget();
	}
}
