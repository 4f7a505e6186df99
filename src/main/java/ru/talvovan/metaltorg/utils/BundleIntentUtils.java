/*
 * Null-checked wrappers that put and get String and int extras. The overload is chosen by the
 * value's type, so an int that was put must be read with the int getter.
 */
package ru.talvovan.metaltorg.utils;

import android.content.Intent;

public class BundleIntentUtils {

    public static void putParamToIntent(Intent intent, String name, String value) {
        // A null intent or name makes the call do nothing.
        if (intent == null || name == null)
            return;
        intent.putExtra(name, value);
    }

    public static void putParamToIntent(Intent intent, String name, int value) {
        if (intent == null || name == null)
            return;
        intent.putExtra(name, value);
    }

    /**
     * A missing intent, extra or a null value gives defValue.
     */
    public static String getParamFromIntent(Intent intent, String name, String defValue) {
        if (intent == null || name == null)
            return defValue;
        String value = intent.getStringExtra(name);
        return value != null ? value : defValue;
    }

    public static int getParamFromIntent(Intent intent, String name, int defValue) {
        if (intent == null || name == null)
            return defValue;
        // An extra stored under this name as a String gives defValue here.
        return intent.getIntExtra(name, defValue);
    }
}
