package app.core.support;

import android.graphics.Color;

public class ColorAdjuster {

    /** The colour with each channel reduced by the fraction (0.2 = 20% darker); alpha kept. */
    public static int darken(int colour, double fraction) {
        double f = 1 - fraction;
        return Color.argb(Color.alpha(colour), (int) (Color.red(colour) * f),
                (int) (Color.green(colour) * f), (int) (Color.blue(colour) * f));
    }
}
