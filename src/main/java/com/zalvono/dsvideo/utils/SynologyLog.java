/*
 * Writes log lines prefixed with the calling class, method and line number, taken from the current
 * thread's stack trace.
 */
package com.zalvono.dsvideo.utils;

import android.util.Log;

public class SynologyLog {
    private static final String LOG_TAG = "SynologyDSvideo";
    private static final boolean DEBUG_ENABLE = false;

    private static String[] getAutoJumpLogInfos(){
        String[] infos = {"", "", ""};
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        // Fewer than five frames means no caller frame exists at index 4, so empty strings are
        // returned.
        if( trace.length < 5){
            Log.e("MyLogger", "Stack is too shallow!!!");
            return infos;
        }

        // Index 4 is treated as the frame that called i, w or e; this only holds while these
        // helpers are called directly from those methods, since an extra layer would shift the
        // frame. The class name is cut after its last dot.
        infos[0] = trace[4].getClassName().substring(
                trace[4].getClassName().lastIndexOf(".") + 1);

        infos[1] = (trace[4].getMethodName()) + "()";
        infos[2] = " at (" + trace[4].getClassName() + ".java:"
                + trace[4].getLineNumber() + ")";

        return infos;
    }

    private static int getLineNumber() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Reads the same index 4 frame, with no length check.
        return trace[4].getLineNumber();
    }

    public static void d(String message) {
    }

    public static void i(String message) {
        String[] logInfos = getAutoJumpLogInfos();
        Log.i(LOG_TAG, "[" + logInfos[0] + "." + logInfos[1] + " - " + SynologyLog.getLineNumber() + "] " + message);
    }

    public static void w(String message) {
        String[] logInfos = getAutoJumpLogInfos();
        Log.w(LOG_TAG, "[" + logInfos[0] + "." + logInfos[1] + " - " + SynologyLog.getLineNumber() + "] " + message);
    }

    public static void e(String message) {
        String[] logInfos = getAutoJumpLogInfos();
        Log.e(LOG_TAG, "[" + logInfos[0] + "." + logInfos[1] + " - " + SynologyLog.getLineNumber() + "] " + message);
    }

    public static void e(String tagName, String message, Throwable e) {
        // Uses the given tag name in place of the stack-derived class and method, and passes the
        // throwable so its stack trace is logged too.
        Log.e(LOG_TAG, "[" + tagName + "(" + getLineNumber() + ")] " + message, e);
    }



}
