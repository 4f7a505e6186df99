/*
 * Writes the app's log to android.util.Log under the single tag RVS, putting the caller's tag into
 * the message as "tag: message". Info, warning and error lines go through the matching Log level,
 * while exception stack traces and HTTP response headers are written at error level.
 */
package ru.talvovan.metaltorg.utils;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * The app's log, written to android.util.Log.
 */
public class RVSLog {

    public static final String TAG = "RVS";

    public static void logInfo(String tag, String message) {
        Log.i(TAG, tag + ": " + message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(TAG, tag + ": " + message);
    }

    public static void logError(String tag, String message) {
        Log.e(TAG, tag + ": " + message);
    }

    public static void logError(String tag, String message, Throwable e) {
        Log.e(TAG, tag + ": " + message, e);
    }

    public static void logExceptStackTrace(Exception e) {
        if (e == null)
            return;
        // getStackTraceString turns the whole trace, causes included, into one string, so it goes
        // out as a single log entry.
        Log.e(TAG, Log.getStackTraceString(e));
    }

    /**
     * Logs the response headers of a connection, one line each.
     */
    public static void logHeaders(HttpURLConnection connection) {
        if (connection == null)
            return;
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers == null)
            return;
        // Each header name is printed with its full list of values, so a header that repeats shows
        // all its values on one line.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            Log.e(TAG, "header " + entry.getKey() + "=" + entry.getValue());
        }
    }
}
