/*
 * Holds constant settings: a GDPR AppType from china() with udc and pushService passed false.
 */
package com.zalvono.dsvideo.utils

import com.zalvono.sylibx.gdprhelper.AppType

object CrashlyticsUtil {
    val GDPR_APP_TYPE: AppType = AppType.china().udc(false).pushService(false)


    const val IS_CHINA_VERSION = true
}
