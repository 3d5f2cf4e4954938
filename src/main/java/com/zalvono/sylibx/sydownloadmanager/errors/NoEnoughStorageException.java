/*
 * IOException subtype that getErrInfo maps to ERR_NO_ENOUGH_STORAGE, with message and cause
 * constructors.
 */
package com.zalvono.sylibx.sydownloadmanager.errors;

import java.io.IOException;

public class NoEnoughStorageException extends IOException {
	private static final long serialVersionUID = -7887396095926071658L;

	public NoEnoughStorageException(String message) {
		super(message);
	}

	public NoEnoughStorageException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}

	public NoEnoughStorageException(Throwable cause) {
		// A null cause gives a null message; otherwise the cause's toString becomes the message.
		super(cause == null ? null : cause.toString());
		initCause(cause);
	}
}
