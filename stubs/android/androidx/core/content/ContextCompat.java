/*
 * Stand-in for AndroidX's androidx.core.content.ContextCompat, which the registries here do not serve:
 * the platform's own Context.checkSelfPermission.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
