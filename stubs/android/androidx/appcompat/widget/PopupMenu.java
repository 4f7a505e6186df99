/*
 * Stand-in for AndroidX's androidx.appcompat.widget.PopupMenu, which the registries here do not serve:
 * the platform's own android.widget.PopupMenu under the AndroidX name.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {

    public PopupMenu(Context context, View anchor, int gravity) {
        super(context, anchor, gravity);
    }
}
