/*
 * Plain holder for a batch's total byte size, file count and media type.
 */
package com.torrabex.hifi;

class TransferHeader {

	public long totalSize;
	public int fileCount;
	public int mediaType;

	public TransferHeader() {
	}

	public TransferHeader(long totalSize, int fileCount, int mediaType) {
		this.totalSize = totalSize;
		this.fileCount = fileCount;
		this.mediaType = mediaType;
	}
}
