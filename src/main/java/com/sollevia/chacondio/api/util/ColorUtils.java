package com.sollevia.chacondio.api.util;

import android.graphics.Color;

/**
 * Different functions to manage colors
 * (to convert in greyscale...)
 */
public class ColorUtils {


      /**
       * Weights applied to the 0-255 channels; they sum to 1.0, so luminance stays in 0-255.
       */
      private static final float RED_FACTOR = 0.2125F;
      private static final float GREEN_FACTOR = 0.7154F;
      private static final float BLUE_FACTOR = 0.0721F;

    /**
     * Computes the luminance of a given color, used for the greyscale conversion
     */
    public static int luminance(int color) {
        // The cast truncates, so pure white (255,255,255) gives 254 because the weighted sum falls
        // just under 255.
        return (int) (
                (Color.red(color) * RED_FACTOR) +
                        (Color.green(color) * GREEN_FACTOR) +
                        (Color.blue(color) * BLUE_FACTOR));
    }

    public static int toGreyScale(int color) {
        int gray = luminance(color);

        // Alpha is kept from the input; only the colour channels become grey.
        return Color.argb(Color.alpha(color), gray, gray, gray);
    }
}
