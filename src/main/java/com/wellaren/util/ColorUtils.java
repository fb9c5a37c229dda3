/*
 * Picks black or white as the text colour that contrasts with a given background colour.
 */
package com.wellaren.util;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * Black on a bright colour, white on a dark one (perceived brightness, ITU-R BT.601).
     */
    public static int getContrastColor(int color) {
        // Pure red gives 0.299×255 ≈ 76, below 128, so white; pure green gives ≈ 150, so black.
        // Alpha is ignored.
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }
}
