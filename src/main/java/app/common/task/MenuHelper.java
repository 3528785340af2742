/*
 * Passes menu-item icon tinting straight to MenuTinter.tint with the same context, item and colour
 * resource.
 */
package app.common.task;

import android.content.Context;
import android.view.MenuItem;

import app.core.support.MenuTinter;

/** Twin of app.core.support.MenuTinter. */
public class MenuHelper {

    public static void tintMenuItem(Context context, MenuItem item, int colorRes) {
        MenuTinter.tint(context, item, colorRes);
    }
}
