/*
 * Forwards to the core ColorHelper: black or white text for a colour string.
 */
package app.common.util;

/** Twin of app.core.util.ColorHelper. */
public class ColorHelper {

    public static int getForegroundColor(String colour) {
        return app.core.util.ColorHelper.getContrastColor(colour);
    }
}
