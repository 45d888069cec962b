/*
 * Consumer side of the transfer pipeline. It waits on the task's lock until readChunk hands over a
 * filled part of the shared buffer, writes that part to the received file or to the socket, then
 * clears pending and notifies the reader. It counts the header's total size down across all files
 * and posts MiB progress such as "2.50/10.00".
 */
package com.torrabex.hifi;

class ProgressWriter extends Thread {

	final TransferTask transfer;

	ProgressWriter(TransferTask transfer) {
		super();
		this.transfer=transfer;
	}

	@Override
	public void run() {

		long left = transfer.header.totalSize;
		long chunk = 0;
		long transferred = 0;
		String total = "/" + String.format("%.02f", transfer.header.totalSize / 1048576f);
		transfer.fragment.handler
				.obtainMessage(TransferTask.TASK_WRITE_PROGRESS,
						String.format("%.02f", 0f) + total)
				.sendToTarget();
		while (left > 0 && !transfer.fragment.cancelled) {
			synchronized (transfer.lock) {
				try {
					if (transfer.pending == 0)
						transfer.lock.wait();
				} catch (InterruptedException ignored) {
					break;
				}
			}
			if (transfer.fragment.cancelled)
				break;
			try {
				if (transfer.fragment.receiving) {
					transfer.fileOutput.write(TransferFragment.buffer,
							transfer.offset, transfer.pending);
				} else {
					transfer.fragment.output.write(TransferFragment.buffer,
							transfer.offset, transfer.pending);
					transfer.fragment.output.flush();
				}
			} catch (Exception e) {
				transfer.fail(e);
				break;
			}
			// offset is advanced before pending is cleared, so readChunk's reset of it after its
			// final wait is not overwritten.
			left -= transfer.pending;
			transfer.offset += transfer.pending;
			chunk += transfer.pending;
			synchronized (transfer.lock) {
				transfer.pending = 0;
				transfer.lock.notify();
			}
			// This uses the same wrap rule as readChunk: past 520192, which is one 4096-byte read
			// short of the 524288-byte buffer, both sides restart at 0 in step.
			if (transfer.offset > 520192) {
				transfer.offset = 0;
			}
			// With 128 KiB parts, the 17th part takes chunk to 2.125 MiB and triggers a report,
			// and the last part always reports because left reaches 0.
			if (chunk > 2097152L || left == 0) {
				transferred += chunk;
				chunk = 0;
				transfer.fragment.handler
						.obtainMessage(
								TransferTask.TASK_WRITE_PROGRESS,
								String.format("%.02f", transferred / 1048576f)
										+ total).sendToTarget();
			}
		}
	}
}
