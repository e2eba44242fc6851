package com.mivorio.dev459376.app648814;

import android.content.Context;

/**
 * Theme and screen names. The app has one theme, index 0.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    /**
     * Index of the theme in use: always 0, the app theme.
     */
    public static int getThemeIndex(Context context) {
        return 0;
    }

    /**
     * The app name, used in share texts.
     */
    public static String getAppName(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }

    /**
     * Index of className in R.array.activity_000_classes (the top-level screens), -1 if absent.
     */
    public static int getCategoryId(Context context, String className) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Title of the top-level screen at categoryId (string "SimpleClassName_activity_title"), ""
     * for -1 or an unknown screen.
     */
    public static String getCategoryName(Context context, int categoryId) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (categoryId < 0 || categoryId >= classNames.length) {
            return "";
        }
        String className = classNames[categoryId];
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        int titleId = context.getResources().getIdentifier(simpleName + "_activity_title", "string",
                context.getPackageName());
        return titleId != 0 ? context.getString(titleId) : "";
    }
}
