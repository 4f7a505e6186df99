package ru.talvovan.metaltorg.network;

import android.net.Uri;
import android.os.Build;

public class RVS {

    /**
     * Adds the signed-in user's id as "user_id", so the server knows who acts. Without a
     * signed-in user the URL stays as it is.
     */
    public static String prepareUrlForTalvovan(String url) {
        if (url == null || url.length() == 0)
            return url;
        NClient.User user = NClient.currentUser();
        if (user == null || user.userElement == null)
            return url;
        return Uri.parse(url).buildUpon().appendQueryParameter("user_id", String.valueOf(user.userElement.getId())).build().toString();
    }

    /**
     * True when the device's SDK level is at least nVersion.
     */
    public static boolean isVersionValid(int nVersion) {
        return Build.VERSION.SDK_INT >= nVersion;
    }
}
