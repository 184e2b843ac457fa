/*
 * Maps the app's manifest theme to its position in THEMES by comparing style resource ids; with
 * only AppTheme listed, the result is 0 or -1.
 */
package com.mivorio.dev842139.app1022815;

import android.content.Context;

/**
 * The app's themes by index.
 */
public final class ThemeHelper {
    private static final int[] THEMES = {R.style.AppTheme};

    private ThemeHelper() {
    }

    /** The index of the app's theme among THEMES, -1 when it is none of them. */
    public static int getThemeIndex(Context context) {
        int theme = context.getApplicationInfo().theme;
        for (int i = 0; i < THEMES.length; i++) {
            if (THEMES[i] == theme) {
                return i;
            }
        }
        return -1;
    }
}
