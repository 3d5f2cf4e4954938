/*
 * IOException subtype that getErrInfo maps to ERR_NO_STORAGE_ACCESS_PERM.
 */
package com.zalvono.sylibx.sydownloadmanager.errors;

import java.io.IOException;

/**
 * Declares no serialVersionUID, so its serialized form uses a computed default id.
 */
public class NoStorageAccessPermissionException extends IOException {
	public NoStorageAccessPermissionException(String message) {
		super(message);
	}

	public NoStorageAccessPermissionException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}

	public NoStorageAccessPermissionException(Throwable cause) {
		super(cause == null ? null : cause.toString());
		initCause(cause);
	}
}
