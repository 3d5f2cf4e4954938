/*
 * Declares an empty utility class with no fields or methods.
 */
package com.zalvono.sylibx.sydownloadmanager.utils;

public class ConfigUtils {
}
