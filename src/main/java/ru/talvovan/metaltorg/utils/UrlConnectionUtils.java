/*
 * Gives an HTTP request a User-Agent of the form metaltorg-android/<SDK level>, for example
 * metaltorg-android/33.
 */
package ru.talvovan.metaltorg.utils;

import android.os.Build;

import java.net.HttpURLConnection;

public class UrlConnectionUtils {

    public static void addUserAgentToUrlConnection(HttpURLConnection connection) {
        if (connection == null)
            return;
        connection.setRequestProperty("User-Agent", "metaltorg-android/" + Build.VERSION.SDK_INT);
    }
}
