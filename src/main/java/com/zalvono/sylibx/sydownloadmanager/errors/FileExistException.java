/*
 * IOException subtype that getErrInfo maps to ERR_FILE_ALREADY_EXIST.
 */
package com.zalvono.sylibx.sydownloadmanager.errors;

import java.io.IOException;

public class FileExistException extends IOException {
	private static final long serialVersionUID = 6738385759990613717L;

	public FileExistException(String message) {
		super(message);
	}

	public FileExistException(String message, Throwable cause) {
		// super(message) leaves the cause unset, so the single permitted initCause call succeeds
		// here.
		super(message);
		initCause(cause);
	}

	public FileExistException(Throwable cause) {
		super(cause == null ? null : cause.toString());
		initCause(cause);
	}
}
