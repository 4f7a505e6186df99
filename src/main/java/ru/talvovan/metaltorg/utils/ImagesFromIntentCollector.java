package ru.talvovan.metaltorg.utils;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Collects the images a picker or the camera returned, as Uri to MIME type.
 */
public class ImagesFromIntentCollector {

    /**
     * From the camera, the photo is the file CameraUtils prepared for cameraRequestCode. From a
     * picker, the images are the intent's data and clip data, each with the ContentResolver's MIME
     * type (or, failing that, the one its name tells). Returns the number of images found, -1 when
     * there are none.
     */
    public static int collectImagesFromIntent(Context context, HashMap<Object, String> resultMap, Intent data, boolean bFromCamera, int cameraRequestCode) {
        if (context == null || resultMap == null)
            return -1;
        if (bFromCamera) {
            File file = CameraUtils.getFileForRequestCode(cameraRequestCode);
            if (file.length() > 0) {
                resultMap.put(CameraUtils.getUriForImgFile(file), "image/jpeg");
            }
        } else if (data != null) {
            addImage(context, resultMap, data.getData());
            ClipData clipData = data.getClipData();
            for (int i = 0; clipData != null && i < clipData.getItemCount(); i++) {
                addImage(context, resultMap, clipData.getItemAt(i).getUri());
            }
        }
        if (resultMap.size() == 0) {
            RVSLog.logWarning("IFIC", "no images in result, camera=" + bFromCamera);
            return -1;
        }
        return resultMap.size();
    }

    private static void addImage(Context context, HashMap<Object, String> resultMap, Uri uri) {
        if (uri == null)
            return;
        String mime = context.getContentResolver().getType(uri);
        if (mime == null)
            mime = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        if (mime != null && mime.startsWith("image/"))
            resultMap.put(uri, mime);
    }
}
