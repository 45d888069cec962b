/*
 * Describes one outgoing file by its byte size, display name and source URI.
 */
package com.torrabex.hifi;

import android.net.Uri;

class FileEntry {

	public long size;
	public String name;
	public Uri uri;

	public FileEntry(long size, String name, Uri uri) {
		this.size = size;
		this.name = name;
		this.uri = uri;
	}
}
