/*
 * Tints a menu item's icon with a colour resource and sets the tinted copy back on the item.
 */
package app.core.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuTinter {

    /** Tints the item's icon with the colour resource. */
    public static void tint(Context context, MenuItem item, int colorRes) {
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same icon resource.
        Drawable icon = DrawableCompat.wrap(item.getIcon()).mutate();
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
