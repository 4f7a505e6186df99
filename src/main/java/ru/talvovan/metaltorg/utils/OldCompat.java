/*
 * Sets a view's background to the given drawable, and does nothing when the view is null.
 */
package ru.talvovan.metaltorg.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

public class OldCompat {

    public static void setBackground(View view, Drawable drawable) {
        if (view == null)
            return;
        view.setBackground(drawable);
    }
}
