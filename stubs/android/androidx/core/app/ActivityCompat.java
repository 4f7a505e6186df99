/*
 * Stand-in for AndroidX's androidx.core.app.ActivityCompat, which the registries here do not serve:
 * the platform's own Activity.requestPermissions.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
