package ru.talvovan.metaltorg.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GraphicUtils {

    /**
     * Decodes the image, scales it so its longer side is at most maxSide (keeping the aspect
     * ratio), and encodes it in the given format. The input stream is closed; an image that
     * can't be decoded gives null.
     */
    public static InputStream getResizedBmpStream(InputStream in, int maxSide, Bitmap.CompressFormat format) throws IOException {
        if (in == null)
            return null;
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bmp == null)
            return null;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (Math.max(w, h) > maxSide) {
            if (w > h) {
                h = h * maxSide / w;
                w = maxSide;
            } else {
                w = w * maxSide / h;
                h = maxSide;
            }
            bmp = Bitmap.createScaledBitmap(bmp, Math.max(w, 1), Math.max(h, 1), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(format, 90, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
