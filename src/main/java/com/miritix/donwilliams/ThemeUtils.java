package com.miritix.donwilliams;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the theme and from the toolbar theme style.
 */
final class ThemeUtils {
    /** Sorted as obtainStyledAttributes needs: the foreground colour, then its alternate. */
    private static final int[] STYLE_COLORS = {android.R.attr.textColorPrimary, R.attr.colorAccent};

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static TypedArray resolveStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, STYLE_COLORS);
    }

    /** The style's foreground colour, white when it has none. */
    static int getColorFromStyle(TypedArray style) {
        return style.getColor(0, Color.WHITE);
    }

    static int getAlternateColor(TypedArray style, int defaultColor) {
        return style.getColor(1, defaultColor);
    }

    static int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
