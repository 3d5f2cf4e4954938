/*
 * Turns numeric login error codes into message text from the app's string resources, filling
 * placeholder tokens in some messages with fixed values. It reads the shared application context
 * from App and returns a message for every input.
 */
package com.zalvono.dsvideo.net;

import android.content.Context;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.R;

public class LoginErrorCode {
	public static final int USER_CANCEL = 1;
	public static final int NETWORK_NOT_AVAILABLE = 2;
	public static final int NETWORK_ERROR = 3;
	public static final int WEBAPI_NOT_FOUND = 4;
	public static final int PACKAGE_NOT_FOUND = 5;
	public static final int ACCOUNT_ERROR = 7;
	public static final int NEED_UPDATE_PACKAGE = 8;
	public static final int NO_ERROR = 0;
	public static final int ACC_PASS_ERR = 400;
	public static final int NO_PRIVILEGE = 402;
	public static final int NO_PERMISSION = 105;

	public static String getErrStrWithCode(int errCode) {

		// Every branch calls getString on this context, so App must already hold one when this
		// method runs.
		Context context = App.getContext();
		String errStr = null;
		switch (errCode) {
		// Both network codes fall through to the same message.
		case NETWORK_NOT_AVAILABLE:
		case NETWORK_ERROR:
			errStr = context.getString(R.string.network_not_available);
			break;

		case WEBAPI_NOT_FOUND:
			// The resource text carries a placeholder token that is replaced with the fixed text
			// "4.2".
			errStr = context
					.getString(R.string.error_login_server_script_not_found)
					.replace("[__dsmVersion__]", "4.2");
			break;

		case PACKAGE_NOT_FOUND:
			errStr = context.getString(R.string.error_package_not_found)
					.replace("[__PACKAGE_NAME__]", "Video Station");
			break;

		case NO_PRIVILEGE:
			errStr = context.getString(R.string.error_noprivilege);
			break;

		// Code 105 reuses the no-privilege message shown for 402.
		case NO_PERMISSION:
			errStr = context.getString(R.string.error_noprivilege);
			break;

		case ACC_PASS_ERR:
		case ACCOUNT_ERROR:
			errStr = context.getString(R.string.login_error_account);
			break;

		case NEED_UPDATE_PACKAGE:
			errStr = context.getString(R.string.str_video_station_not_support)
					.replace("[__VERSION__]", "1.1");
			break;

		// Unlisted codes, including NO_ERROR and USER_CANCEL, land here, so errStr is never left
		// null.
		default:
			errStr = context.getString(R.string.error_unknow);

		}
		return errStr;

	}
}
