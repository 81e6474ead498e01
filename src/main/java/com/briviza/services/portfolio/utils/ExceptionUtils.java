/*
 * Maps I/O failures onto distribution error codes and classifies distribution failures for
 * download handling. convertIOException decides first from the exception type, then asks
 * NetworkUtils whether the device is online and FileUtils for free space. getDownloadFailureType
 * reads back the error code and HTTP response code of such an exception.
 */
package com.briviza.services.portfolio.utils;

import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

/**
 * Utilities for handling and classifying exceptions.
 */
@Singleton
public class ExceptionUtils {
	private final NetworkUtils _networkUtils;
	private final FileUtils _fileUtils;

	@Inject
	public ExceptionUtils(NetworkUtils networkUtils, FileUtils fileUtils) {
		_networkUtils = networkUtils;
		_fileUtils = fileUtils;
	}

	/**
	 * Convert IOException of various subtypes into a DistributionException.
	 */
	public DistributionException convertIOException(IOException e) {
		DistributionException de;
		// Connection, DNS, interrupted or timed-out I/O and TLS failures count as network errors
		// without checking connectivity.
		if (e instanceof SocketException
				|| e instanceof UnknownHostException
				|| e instanceof InterruptedIOException
				|| e instanceof SSLException) {
			// Connection-level and interrupted failures are reported as a network error.
			de = new DistributionException( ViewerExceptionCode.NETWORK_UNAVAILABLE,
					"No network error", e, null, -1 );
		} else {
			if (_networkUtils.isOnline()) {
				// Compares against a fixed threshold of 30000000 in the units FileUtils returns.
				// Below it, an online I/O error is reported as out of space; at or above it, as
				// unknown.
				if(_fileUtils.getAvailableSpaceOnSdCard() < 30000000L){
					de = new DistributionException( ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
							"Out of disk space error", e, null, -1 );
				}else{
					de = new DistributionException( ViewerExceptionCode.UNKNOWN_ERROR,
							"Unknown Error", e, null, -1 );
				}
			} else {
				// A generic I/O error while offline is treated as a network failure.
				de = new DistributionException( ViewerExceptionCode.NETWORK_UNAVAILABLE,
						"No network error", e, null, -1 );
			}
		}
		return de;
	}

	public enum DownloadFailureType {
		NETWORK, FULL_DISK, AUTHENTICATION, OTHER
	}

	/**
	 * Classifies a download failure based on the error code and response code of a DistributionException.
	 */
	public DownloadFailureType getDownloadFailureType(Throwable throwable) {
		if (throwable instanceof DistributionException) {
			DistributionException de = ((DistributionException) throwable);
			ViewerExceptionCode errorCode = de.getErrorCode();
			if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
				return DownloadFailureType.NETWORK;
			} else if (errorCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD) {
				return DownloadFailureType.FULL_DISK;
			} else {
				// Checked only when the code is neither network nor disk. For example, a 403
				// response with UNKNOWN_ERROR yields AUTHENTICATION, while a 401 carrying
				// NETWORK_UNAVAILABLE still yields NETWORK.
				int responseCode = de.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
						|| responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
					return DownloadFailureType.AUTHENTICATION;
				}
			}
		}
		return DownloadFailureType.OTHER;
	}
}
