/*
 * Declares an empty class with no members or logging behavior.
 */
package com.zalvono.dsvideo;

public class FileLogger {
}
