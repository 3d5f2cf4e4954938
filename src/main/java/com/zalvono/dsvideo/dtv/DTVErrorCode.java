/*
 * Holds the numeric error codes that the DTV screens handle and maps each one to a string resource
 * used in error dialogs.
 */
package com.zalvono.dsvideo.dtv;

import com.zalvono.dsvideo.R;

/**
 * DTV error codes and their message resources
 */
public class DTVErrorCode {

	public static final int NO_PERMISSION = 105;

	// Other DTV Errors
	public static final int DTVAPI_ERR_NOTING = 400;
	public static final int DTVAPI_ERR_STREAMMING = 401;
	public static final int DTVAPI_ERR_SCANNING = 402;
	public static final int DTVAPI_ERR_CHANNELS_FILE_NOT_FOUND = 403;
	public static final int DTVAPI_ERR_PROGRAM_NOT_FOUND = 404;
	public static final int DTVAPI_ERR_SCHEDULE_COLLISION = 405;
	public static final int DTVAPI_ERR_FOLDER_NOT_FOUND = 406;
	public static final int DTVAPI_ERR_DEVICE_NOT_FOUND = 407;
	public static final int DTVAPI_ERR_NOT_SCANNING = 408;
	public static final int DTVAPI_ERR_EPG_FILE_NOT_FOUND = 409;

	/**
	 * Codes 403 and 408 share the channel table message, and 105 maps to the session timeout text.
	 * Any code without a case, such as 407 or 409, gets the generic unknown-error string.
	 */
	public static int getResIdForCode(int errCode) {
		switch (errCode) {
			case DTVAPI_ERR_NOTING:
				return R.string.error_dtv_request_dongle;
			case DTVAPI_ERR_STREAMMING:
				return R.string.error_someone_streaming;
			case DTVAPI_ERR_SCANNING:
				return R.string.error_someone_scaning;
			case DTVAPI_ERR_CHANNELS_FILE_NOT_FOUND:
			case DTVAPI_ERR_NOT_SCANNING:
				return R.string.error_dtv_channeltable_not_found;
			case DTVAPI_ERR_PROGRAM_NOT_FOUND:
				return R.string.error_program_list_not_exist;
			case DTVAPI_ERR_SCHEDULE_COLLISION:
				return R.string.error_dtv_record_duplicate;
			case DTVAPI_ERR_FOLDER_NOT_FOUND:
				return R.string.error_dtv_folder_not_found;

			case NO_PERMISSION:
				return R.string.error_session_timeout;
			default:
				return R.string.error_unknow;
		}
	}
}
