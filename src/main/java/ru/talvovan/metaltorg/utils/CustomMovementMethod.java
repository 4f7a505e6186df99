/*
 * Catches any exception thrown while a link is handled, logs it and shows a short toast through
 * the context given to getInstance. Each getInstance call makes a new instance holding that
 * context.
 */
package ru.talvovan.metaltorg.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Opens links in a text; a link that no app can open gives a message instead of a crash.
 */
public class CustomMovementMethod extends LinkMovementMethod {

    private final Context context;

    private CustomMovementMethod(Context context) {
        this.context = context;
    }

    public static CustomMovementMethod getInstance(Context context) {
        return new CustomMovementMethod(context);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            // Link opening happens inside the parent's touch handling, so a failure surfaces here.
            return super.onTouchEvent(widget, buffer, event);
        } catch (Exception e) {
            RVSLog.logError("CMM", "link not opened", e);
            if (context != null)
                Toast.makeText(context, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show();
            // Returning true marks the touch as handled even after the failure.
            return true;
        }
    }
}
