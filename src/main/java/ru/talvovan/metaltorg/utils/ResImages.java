/*
 * Keeps one shared, lazily created ResImages whose defWidth and defHeight (1024 each) give a
 * default image size. The static lookups read a drawable or a color from resources; when the
 * context is null they return null or black, and when the lookup throws they log the error and
 * return the same fallback.
 */
package ru.talvovan.metaltorg.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * Resource reads that log instead of throwing, and the default size of images the app shows.
 */
public class ResImages {

    public int defWidth = 1024;
    public int defHeight = 1024;

    private static ResImages instance = null;

    /**
     * synchronized, so two threads calling it for the first time at once still get the same
     * instance.
     */
    public static synchronized ResImages getInstance() {
        if (instance == null)
            instance = new ResImages();
        return instance;
    }

    public static Drawable safeGetDrawableFromResById(Context context, int resId) {
        if (context == null)
            return null;
        try {
            return context.getDrawable(resId);
        } catch (Exception e) {
            RVSLog.logError("RESIMG", "no drawable " + resId, e);
            return null;
        }
    }

    /**
     * A missing color gives black.
     */
    public static int safeGetColorFromResById(Context context, int resId) {
        if (context == null)
            return Color.BLACK;
        try {
            return context.getColor(resId);
        } catch (Exception e) {
            RVSLog.logError("RESIMG", "no color " + resId, e);
            return Color.BLACK;
        }
    }
}
