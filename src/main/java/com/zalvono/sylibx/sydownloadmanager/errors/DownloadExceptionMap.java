/*
 * Translates exceptions raised during a download into the integer codes of ErrorCode. A fixed,
 * read-only table pairs exception classes with codes. getErrInfo looks up the runtime class of the
 * given exception in that table. When the class is not listed, it logs the exception and falls
 * back to ERR_UNKNOWN.
 */
package com.zalvono.sylibx.sydownloadmanager.errors;

import android.accounts.NetworkErrorException;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class DownloadExceptionMap {
	private static final String TAG = DownloadExceptionMap.class.getSimpleName();

	/**
	 * Built once at class load by filling an anonymous HashMap subclass in its initializer block,
	 * then wrapped so that put or remove calls on exceptionMap throw
	 * UnsupportedOperationException.
	 */
	public static final Map<Class<?>, Integer> exceptionMap = Collections.unmodifiableMap(new HashMap<Class<?>, Integer>() {
		// The anonymous subclass is Serializable through HashMap, so it carries its own version
		// id.
		private static final long serialVersionUID = 1L;

		{
			put(ConnectException.class, ErrorCode.ERR_NETWORK);
			put(SocketTimeoutException.class, ErrorCode.ERR_TIMEOUT);
			put(SocketException.class, ErrorCode.ERR_NETWORK);
			put(UnknownHostException.class, ErrorCode.ERR_NETWORK);
			put(NetworkErrorException.class, ErrorCode.ERR_NETWORK);
			put(FileNotFoundException.class, ErrorCode.ERR_NETWORK);
			put(IOException.class, ErrorCode.ERR_NETWORK);
			put(SSLException.class, ErrorCode.ERR_SSL);
			put(CertificateException.class, ErrorCode.ERR_SSL);
			put(SignatureException.class, ErrorCode.ERR_SSL);
			put(NoSuchProviderException.class, ErrorCode.ERR_SSL);
			put(InvalidKeyException.class, ErrorCode.ERR_SSL);
			put(NoSuchAlgorithmException.class, ErrorCode.ERR_SSL);
			put(SSLHandshakeException.class, ErrorCode.ERR_SSL);
			put(FileExistException.class, ErrorCode.ERR_FILE_ALREADY_EXIST);
			put(NoEnoughStorageException.class, ErrorCode.ERR_NO_ENOUGH_STORAGE);
			put(DownloadIncompleteException.class, ErrorCode.ERR_DOWNLOAD_INCOMPLETE);
			put(NoStorageAccessPermissionException.class, ErrorCode.ERR_NO_STORAGE_ACCESS_PERM);
			put(PermissionDeniedException.class, ErrorCode.ERR_NO_PERMISSION);
		}
	});

	public static int getErrInfo(Exception exception) {
		// Keys match by exact runtime class, not by inheritance: EOFException is an IOException
		// but has no entry, so it yields ERR_UNKNOWN rather than ERR_NETWORK. A null exception
		// throws NullPointerException here.
		Class<? extends Exception> key = exception.getClass();
		if (exceptionMap.containsKey(key)) {
			return exceptionMap.get(key);
		} else {
			Log.e(TAG, "getErrInfo: ", exception);
			return ErrorCode.ERR_UNKNOWN;
		}
	}
}
