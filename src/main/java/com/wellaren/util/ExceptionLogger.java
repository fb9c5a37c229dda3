/*
 * Writes an exception with its stack trace to logcat, at error level, under the tag Forum.
 */
package com.wellaren.util;

import android.util.Log;

public final class ExceptionLogger {
    private ExceptionLogger() {
    }

    public static void log(Exception ex) {
        Log.e("Forum", ex.toString(), ex);
    }
}
