/*
 * Runs one send or receive over the fragment's socket using two threads. TransferWorker builds or
 * parses the stream and fills the shared buffer through readChunk, while ProgressWriter writes
 * each filled part to a file or the socket. They hand off through lock, pending and offset, with
 * at most one unconsumed part at a time. The stream is a header (long total, int count, int media
 * type, long port slot), then per file a long size, int name length, long port slot, UTF-8 name
 * and the content.
 */
package com.torrabex.hifi;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class TransferTask {

	/**
	 * These are message codes for the fragment's handler, and state ends as one of them, posted by
	 * the worker as the result.
	 */
	final static int TASK_CONNECTION_OK = 5;
	final static int TASK_CONNECTION_ERROR = 6;
	final static int TASK_CONFIRMATION_ERROR = 3;
	final static int TASK_FILE_ERROR = 7;
	final static int TASK_TRANSFER_ERROR = 2;
	final static int TASK_TRANSFER_SUCCESS = 1;
	final static int TASK_WRITE_PROGRESS = 4;

	final TransferFragment fragment;
	
	TransferHeader header;
	int state;

	private final Thread workerThread;
	final Thread writerThread;

	private List files;

	private InputStream fileInput = null;

	OutputStream fileOutput = null;

	private long remaining = 0;

	/**
	 * pending is the byte count of the part awaiting the writer, or 0 when nothing is waiting;
	 * offset is the writer's position in the shared buffer.
	 */
	int pending = 0;
	int offset = 0;

	Object lock;

	TransferTask(TransferFragment fragment) {
		this.fragment = fragment;
		files = new ArrayList();
		header = null;
		state = TASK_TRANSFER_SUCCESS;
		lock = new Object();
		
		workerThread = new TransferWorker(this);
		writerThread = new ProgressWriter(this);
	}

	/**
	 * Maps media types 1 to 4 to public storage folders; any other value gives null.
	 */
	private String mediaDirectory(int type) {
		String directory;
		switch (type) {
		case 1:
			directory = Environment.DIRECTORY_MUSIC;
			break;
		case 2:
			directory = Environment.DIRECTORY_PICTURES;
			break;
		case 3:
			directory = Environment.DIRECTORY_MOVIES;
			break;
		case 4:
			directory = Environment.DIRECTORY_DOWNLOADS;
			break;
		default:
			directory = null;
		}
		return directory;
	}

	private byte[] readName(int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid name length: " + length);
		// Capacity is capped so that a large claimed length allocates nothing up front. A length
		// of 10000 is read as 4096, 4096 and 1808 when each read fills.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] chunk = new byte[4096];
		int left = length;
		while (left > 0) {
			int n = fragment.input.read(chunk, 0, Math.min(left, chunk.length));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			left -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Marks the whole transfer as failed: setting cancelled stops both loops, and the notify wakes
	 * a partner blocked on lock.
	 */
	void fail(Exception e) {
		e.printStackTrace();
		fragment.cancelled = true;
		synchronized (lock) {
			lock.notify();
		}
		state = TASK_TRANSFER_ERROR;
	}

	/**
	 * Reads the header, then writes each file into destDir, deleting a partial file and stopping
	 * once cancelled. Saved paths go to the media scanner on a new thread. A total size of 0 or
	 * less reads nothing more and leaves state at success.
	 */
	final void receiveFiles() {
		try {
			fragment.input = new ObjectInputStream(fragment.socket.getInputStream());
			if (fragment.input != null) {
				header = new TransferHeader();
				header.totalSize = fragment.input.readLong();
				header.fileCount = fragment.input.readInt();
				header.mediaType = fragment.input.readInt();
				// skip the port number sent in this slot
				fragment.input.readLong();
			}
			if (header.totalSize > 0) {
				if (header.fileCount < 0)
					throw new IOException("Invalid file count: " + header.fileCount);
				List<String> dests = new ArrayList<String>();
				File destDir = Environment
						.getExternalStoragePublicDirectory(mediaDirectory(header.mediaType));
				if (!destDir.isDirectory())
					destDir.mkdirs();
				// The writer is started before the first readChunk so that handed-off parts get
				// drained.
				writerThread.start();
				for (int i = 0; i < header.fileCount; ++i) {
					remaining = fragment.input.readLong();
					int bytes = fragment.input.readInt(); // name size in bytes
					// skip the port number sent in this slot
					fragment.input.readLong();
					byte[] name = readName(bytes);
					// keep only the last path part so the file stays in destDir
					String fileName = new File(new String(name, "UTF-8")).getName();
					File f = new File(destDir, fileName);
					// Picks a fresh name on collision, so song.mp3 becomes something like
					// wifi4821_song.mp3, retrying until the name is unused.
					while (f.exists()) {
						String p = "wifi"
								+ Integer.toString(new Random().nextInt(99999))
								+ "_";
						f = new File(destDir, p + fileName);
					}
					fileOutput = new FileOutputStream(f);
					readChunk();
					fileOutput.close();
					if (fragment.cancelled) {
						f.delete();
						break;
					}
					dests.add(f.getPath());
				}
				if (!dests.isEmpty())
					new Thread(new MediaScanRunnable(
							dests.toArray(new String[dests.size()]))).start();
			}
		} catch (Exception e) {
			state = TASK_TRANSFER_ERROR;
			e.printStackTrace();
		}
	}

	/**
	 * Collects files from the fragment's URIs, sends the header, then sends each file's metadata
	 * and content. Only file and content URIs with a positive size are counted, and other schemes
	 * are skipped.
	 */
	final void sendFiles() {
		long totalSize = 0;
		String[] projection = { OpenableColumns.DISPLAY_NAME,
				OpenableColumns.SIZE };
		ContentResolver cr = TransferFragment.context.getContentResolver();
		for (int i = 0; i < fragment.uris.size(); i++) {
			// A file URI is sized from disk, while a content URI is sized and named from its
			// provider's SIZE and DISPLAY_NAME columns.
			if (((Uri) fragment.uris.get(i)).getScheme().equals("file")) {
				File f = new File(((Uri) fragment.uris.get(i)).getPath());
				if (f.exists() && f.length() > 0) {
					totalSize += f.length();
					files.add(new FileEntry(f.length(), f.getName(),
							(Uri) fragment.uris.get(i)));
				}
			} else if (((Uri) fragment.uris.get(i)).getScheme().equals(
					"content")) {
				Cursor c = cr.query((Uri) fragment.uris.get(i), projection,
						null, null, null);
				try {
					if (c != null) {
						c.moveToFirst();
						int nameIndex = c
								.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						int sizeIndex = c
								.getColumnIndex(OpenableColumns.SIZE);
						if (c.getLong(sizeIndex) > 0) {
							totalSize += c.getLong(sizeIndex);
							files.add(new FileEntry(c.getLong(sizeIndex), c
									.getString(nameIndex),
									(Uri) fragment.uris.get(i)));
						}
					}
				} finally {
					if (c != null)
						c.close();
				}
			}
		}
		// Nothing is sent when no file has data or when the transfer was cancelled in the
		// meantime; in the first case state stays at success.
		if (totalSize > 0 && !fragment.cancelled) {
			header = new TransferHeader(totalSize, files.size(),
					fragment.mediaType);
			writerThread.start();
			try {
				fragment.output = new ObjectOutputStream(fragment.socket.getOutputStream());
				fragment.output.writeLong(header.totalSize);
				fragment.output.writeInt(header.fileCount);
				fragment.output.writeInt(header.mediaType);
				// the port number fills this slot; the receiver skips it
				fragment.output.writeLong(42733L);
				fragment.output.flush();
				for (int i = 0; i < files.size(); ++i) {
					try {
						// A file that cannot be opened ends the send, with its name posted as
						// TASK_FILE_ERROR and state set to error.
						fileInput = cr
								.openInputStream(((FileEntry) files.get(i)).uri);
					} catch (Exception e) {
						fragment.handler
								.obtainMessage(TASK_FILE_ERROR,
										((FileEntry) files.get(i)).name)
								.sendToTarget();
						state = TASK_TRANSFER_ERROR;
						return;
					}
					fragment.output.writeLong(((FileEntry) files.get(i)).size);
					byte[] name = ((FileEntry) files.get(i)).name
							.getBytes("UTF-8");
					fragment.output.writeInt(name.length);
					// the port number fills this slot; the receiver skips it
					fragment.output.writeLong(42733L);
					fragment.output.write(name, 0, name.length);
					fragment.output.flush();
					// remaining tells readChunk how many content bytes follow the name.
					remaining = ((FileEntry) files.get(i)).size;
					readChunk();
					fileInput.close();
					if (fragment.cancelled)
						return;
				}
			} catch (IOException e) {
				state = TASK_TRANSFER_ERROR;
				e.printStackTrace();
				if (fileInput != null) {
					try {
						fileInput.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}

	// reads into the shared buffer and hands filled parts to the writer thread
	private void readChunk() {

		long toRead = remaining;
		int offset = 0;
		int count = 0;
		int r;

		// Each call reads at most 4096 bytes into the buffer at offset, from the socket when
		// receiving or from the file when sending.
		while (toRead > 0 && !fragment.cancelled) {
			if (toRead > 4096)
				r = 4096;
			else
				r = (int) toRead;
			try {
				if (fragment.receiving)
					r = fragment.input.read(TransferFragment.buffer,
							offset, r);
				else
					r = fileInput.read(TransferFragment.buffer,
							offset, r);
			} catch (Exception e) {
				fail(e);
				break;
			}
			toRead -= r;
			count += r;
			offset += r;
			// A part is handed over after 128 KiB, at the end of the file, or once offset passes
			// 520192, so the next 4096-byte read still fits. A 10000-byte file whose reads fill
			// goes over as one 10000-byte part.
			if (count >= 131072 || toRead == 0
					|| offset > 520192) {
				synchronized (lock) {
					// Only one part may be pending, so the reader waits here until the writer
					// clears the previous one.
					if (pending > 0 && !fragment.cancelled)
						try {
							lock.wait();
						} catch (InterruptedException ignored) {
							break;
						}
					pending = count;
					lock.notify();
				}
				if (offset > 520192) {
					offset = 0;
				}
				count = 0;
			}
		}
		// Waits for the last part to drain, then resets the shared offset to match the local one,
		// so the next file starts at buffer position 0.
		synchronized (lock) {
			if (pending > 0 && !fragment.cancelled) {
				try {
					lock.wait();
				} catch (InterruptedException ignored) {
				}
			}
			this.offset = 0;
		}
	}

	/**
	 * These are only warnings: the worker starts even when storage is not mounted or confirmation
	 * is still pending.
	 */
	protected void start() {
		if (fragment.receiving) {
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				((MainActivity) fragment.getActivity())
						.showToast(R.string.toast_storage_error);
		} else {
			if (!fragment.handshakeDone)
				((MainActivity) fragment.getActivity())
						.showToast(R.string.toast_confirm);
		}
		workerThread.start();
	}

	/**
	 * Wakes a thread waiting on lock, then joins the writer and the worker. CleanupThread sets
	 * cancelled and closes the sockets before calling this, so blocked loops can end.
	 */
	public void stop() {
		try {
			synchronized (lock) {
				lock.notify();
			}
			if (writerThread.isAlive()) {
				writerThread.join();
			}
			if (workerThread.isAlive()) {
				workerThread.join();
			}
		} catch (InterruptedException ignored) {
		}
		if (files != null) {
			files.clear();
			files = null;
		}
	}
}
