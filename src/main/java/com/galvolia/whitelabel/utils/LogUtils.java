/*
 * Writes verbose log lines under one fixed tag; the class is never instantiated.
 */
package com.galvolia.whitelabel.utils;

import android.util.Log;

public final class LogUtils {

    private static final String TAG = "whitelabel";

    private LogUtils() {
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }
}
