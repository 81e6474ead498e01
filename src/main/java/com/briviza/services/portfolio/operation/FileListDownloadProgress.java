/*
 * Adds per-file byte counts into one running total measured against a fixed maximum, replacing
 * each file's previous report rather than adding to it.
 */
package com.briviza.services.portfolio.operation;

import java.io.File;
import java.util.HashMap;

public class FileListDownloadProgress implements OperationProgress {
	private final long _totalBytes;
	private long _bytesDownloaded = 0;
	
	private final HashMap<File, Long> _bytesDownloadedMap = new HashMap<File, Long>();
	
	public FileListDownloadProgress(long totalBytes) {
		_totalBytes = totalBytes;
	}

	@Override
	public long getMaxProgress() {
		return _totalBytes;
	}

	public void setBytesDownloaded(File file, long bytesDownloaded) {
		final Long _previousBytesDownloaded = _bytesDownloadedMap.put(file, bytesDownloaded);
		// Example: a file reported at 100 and then at 250 adds 100 and then 150, giving 250 in
		// total.
		final long diff = bytesDownloaded - (_previousBytesDownloaded == null ? 0 : _previousBytesDownloaded.longValue());
		
		_bytesDownloaded += diff;
	}
	
	@Override
	public long getCurrentProgress() {
		return _bytesDownloaded;
	}

	@Override
	public double getProgressPercent() {
		// Returns a fraction rather than a percentage, for example 250 of 1000 gives 0.25.
		return (double) _bytesDownloaded / _totalBytes;
	}

}
