/*
 * Holds one process-wide pin code in static state, empty meaning none. skipClearPinCodeOnce makes
 * only the next clearPinCode keep the pin; that skipped call and setPinCode both reset the guard.
 */
package com.zalvono.dsvideo;

import android.text.TextUtils;

public class PinCodeManager {

    private static String sPinCode = "";
    private static boolean sSkipOnce = false;

    public static String getPinCode() {
        return sPinCode;
    }

    public static void setPinCode(String pinCode) {
        sSkipOnce = false;
        sPinCode = pinCode;
    }

    public static void clearPinCode() {
        if (sSkipOnce) {
            sSkipOnce = false;
        }
        else {
            setPinCode("");
        }
    }

    public static boolean hasPinCode() {
        return !TextUtils.isEmpty(sPinCode);
    }

    public static void skipClearPinCodeOnce() {
        sSkipOnce = true;
    }
}
