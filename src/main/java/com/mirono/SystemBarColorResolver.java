/*
 * Decides whether a requested system bar color should be applied.
 */
package com.mirono;

final class SystemBarColorResolver {
    final static int DEFAULT_RUNTIME_BAR_COLOR = 0xFFF7F2F9;

    private SystemBarColorResolver() {
    }

    static boolean shouldUseRequestedColor(int sdkInt, int backgroundColor, int requestedColor) {
        int alpha = (requestedColor >>> 24) & 0xFF;
        if (alpha == 0 || requestedColor == DEFAULT_RUNTIME_BAR_COLOR) {
            return false;
        }
        // Below API 35 any visible non-default color is used; from 35 on, colors matching the
        // background, opaque white or opaque black are refused.
        if (sdkInt < 35) {
            return true;
        }
        return requestedColor != backgroundColor
                && requestedColor != 0xFFFFFFFF
                && requestedColor != 0xFF000000;
    }
}
