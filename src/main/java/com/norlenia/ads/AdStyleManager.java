/*
 * Keeps one process-wide browser theme name; the setter stores either holo name as given and maps
 * any other value to the default.
 */
package com.norlenia.ads;

import com.norlenia.utils.JarUtils;
import com.norlenia.utils.Log;

public class AdStyleManager {
    private static final String TAG = "NORLENIA:AdStyleManager";
    public static final String THEME_DEFAULT = "mad";
    public static final String THEME_HOLO_LIGHT = "holo_light";
    public static final String THEME_HOLO_DARK = "holo_dark";

    private static String mCurrentTheme = THEME_HOLO_LIGHT;

    public static String getCurrentTheme() {
        return mCurrentTheme;
    }

    public static void setCurrentTheme(String theme) {
        // Compares the raw argument, so with "mad" current, passing "foo" still calls drop though
        // the theme stays "mad"; a null theme throws here.
        if (!theme.equals(mCurrentTheme)) {
            JarUtils.drop();
        }

        // check theme is it holo theme, otherwise fall back to default
        if (THEME_HOLO_DARK.equals(theme) || THEME_HOLO_LIGHT.equals(theme)) {
            mCurrentTheme = theme;
        }
        else {
            mCurrentTheme = THEME_DEFAULT;
        }

        Log.info(TAG, "Browser theme changed to '" + mCurrentTheme + "'");
    }
}
