package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources out of the current theme.
 */
public final class ThemeResolver {
    private ThemeResolver() {
    }

    /**
     * The resource a theme attribute points to, 0 if the theme does not set it.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The style's android:colorPrimary, else the theme's (0 if neither has one).
     */
    public static int getThemeColor(Context context, int styleRes) {
        int[] attrs = { android.R.attr.colorPrimary };
        TypedArray styled = context.obtainStyledAttributes(styleRes, attrs);
        try {
            if (styled.hasValue(0)) {
                return styled.getColor(0, 0);
            }
        } finally {
            styled.recycle();
        }
        TypedArray themed = context.obtainStyledAttributes(attrs);
        try {
            return themed.getColor(0, 0);
        } finally {
            themed.recycle();
        }
    }

    /**
     * Opaque white for a dark colour, opaque black for a light one.
     */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
