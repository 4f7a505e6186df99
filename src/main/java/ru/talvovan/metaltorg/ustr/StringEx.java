/*
 * String helpers that mostly absorb null or bad input. trimStr passes null on, strDef and strToInt
 * return the caller's default, getUTF8Bytes gives an empty array and safeGetStringFromRes gives
 * "". readStream builds on copyStream, and I/O errors from either reach the caller.
 */
package ru.talvovan.metaltorg.ustr;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import ru.talvovan.metaltorg.utils.RVSLog;

public class StringEx {

    /**
     * A missing context or resource gives "".
     */
    public static String safeGetStringFromRes(Context context, int resId) {
        if (context == null)
            return "";
        try {
            return context.getString(resId);
        } catch (Exception e) {
            RVSLog.logError("STREX", "safeGetStringFromRes " + resId, e);
            return "";
        }
    }

    public static String trimStr(String str) {
        if (str == null)
            return null;
        return str.trim();
    }

    public static String strDef(String str, String defValue) {
        // Only null is replaced; an empty string is kept.
        return str != null ? str : defValue;
    }

    public static byte[] getUTF8Bytes(String str) {
        if (str == null)
            return new byte[0];
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        if (in == null || out == null)
            return;
        // Copies in 8 KB chunks, writing only the n bytes of each read.
        byte[] buffer = new byte[8192];
        int n;
        // The loop stops when read returns no bytes; at end of stream it returns -1.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it; a null stream gives null.
     */
    public static String readStream(InputStream in) throws IOException {
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            // Decoding once after all bytes are gathered keeps a multi-byte character whole even
            // when two reads split it.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when reading throws.
            in.close();
        }
    }

    public static int strToInt(String str, int defValue) {
        if (str == null)
            return defValue;
        try {
            // Spaces are trimmed first, so " 42 " gives 42; "4x" or a number outside int range
            // gives defValue.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
