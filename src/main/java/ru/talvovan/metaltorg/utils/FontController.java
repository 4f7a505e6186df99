/*
 * Applies the system default typeface and sp text sizes to TextViews and to menu titles. The
 * medium size and the menu size both come from FontAdjustmentRepresentationController, so a change
 * there takes effect on the next call. Conversions to pixels use the context's display metrics.
 */
package ru.talvovan.metaltorg.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import ru.talvovan.metaltorg.controllers.FontAdjustmentRepresentationController;

/**
 * The app's font (the system default typeface) and text sizes in sp.
 */
public class FontController {

    public static void setFontToChild(TextView tv, Context context, float sizeSP) {
        setDefaultTypefaceToView(tv, context);
        setTextSizeToView(tv, sizeSP);
    }

    public static void setDefaultTypefaceToView(TextView tv, Context context) {
        if (tv == null)
            return;
        tv.setTypeface(Typeface.DEFAULT);
    }

    public static void setTextSizeToView(TextView tv, float sizeSP) {
        // A zero or negative size leaves the view's current size.
        if (tv == null || sizeSP <= 0)
            return;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSP);
    }

    /**
     * The medium size is the user's message text size.
     */
    public static void setTextSizeToViewMedium(TextView tv) {
        setTextSizeToView(tv, FontAdjustmentRepresentationController.getMessagesTextSPSize());
    }

    public static int getPixelsFromDP(float dp, Context context) {
        // Without a context, dp is taken as pixels, as at density 1; for example, 16dp gives 16.
        if (context == null)
            return (int) dp;
        // Rounded, not truncated: 16dp at density 1.5 gives 24, and 10dp at 1.33 gives 13.3, which
        // becomes 13.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static void setTextSizeToMenuItems(Menu menu, Context context) {
        if (menu == null || context == null)
            return;
        // Menu titles take an absolute pixel size, so sp is converted once before the loop; 16 sp
        // at a scaled density of 2.0 gives 32 pixels.
        int sizePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, FontAdjustmentRepresentationController.getMessagesTextSPSize(), context.getResources().getDisplayMetrics()));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items without a title are left as they are.
            if (item == null || item.getTitle() == null)
                continue;
            SpannableString title = new SpannableString(item.getTitle());
            // The span covers the whole title, and the text stays the same.
            title.setSpan(new AbsoluteSizeSpan(sizePx), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            item.setTitle(title);
        }
    }
}
