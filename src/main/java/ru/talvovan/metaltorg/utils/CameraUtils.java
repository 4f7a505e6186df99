package ru.talvovan.metaltorg.utils;

import android.net.Uri;

import java.io.File;

/**
 * The file a camera app writes its photo to. Each request code has its own file in the app's
 * temporary folder, so the result of that request is read back from the same file.
 */
public class CameraUtils {

    public static File getFileForRequestCode(int requestCode) {
        return new File(System.getProperty("java.io.tmpdir"), "camera_" + requestCode + ".jpg");
    }

    /**
     * An old photo of the same request code is removed; null when the file can't be made.
     */
    public static File createFileForRequestCode(int requestCode) {
        File file = getFileForRequestCode(requestCode);
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs())
                return null;
            if (file.exists() && !file.delete())
                return null;
            if (!file.createNewFile())
                return null;
            return file;
        } catch (Exception e) {
            RVSLog.logError("CAMU", "createFileForRequestCode " + requestCode, e);
            return null;
        }
    }

    public static Uri getUriForImgFile(File file) {
        if (file == null)
            return null;
        return Uri.fromFile(file);
    }
}
