/*
 * IOException subtype that getErrInfo maps to ERR_NO_PERMISSION, not to
 * ERR_NO_STORAGE_ACCESS_PERM.
 */
package com.zalvono.sylibx.sydownloadmanager.errors;

import java.io.IOException;

public class PermissionDeniedException extends IOException {
	public PermissionDeniedException(String message) {
		super(message);
	}

	public PermissionDeniedException(String message, Throwable cause) {
		super(message);
		// initCause is allowed once here because super(message) did not set a cause.
		initCause(cause);
	}

	public PermissionDeniedException(Throwable cause) {
		super(cause == null ? null : cause.toString());
		initCause(cause);
	}
}
