/*
 * IOException subtype that getErrInfo maps to ERR_DOWNLOAD_INCOMPLETE.
 */
package com.zalvono.sylibx.sydownloadmanager.errors;

import java.io.IOException;

public class DownloadIncompleteException extends IOException {
	private static final long serialVersionUID = -123418695948969840L;


	public DownloadIncompleteException(String message) {
		super(message);
	}

	public DownloadIncompleteException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}

	public DownloadIncompleteException(Throwable cause) {
		// With a null cause the message is null; otherwise it is the cause's toString text.
		super(cause == null ? null : cause.toString());
		initCause(cause);
	}
}
