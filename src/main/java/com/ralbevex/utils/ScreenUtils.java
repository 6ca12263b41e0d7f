package com.ralbevex.utils;

import android.content.Context;
import android.content.res.Resources;

public class ScreenUtils {

    /**
     * Needs no Context: the system resources carry the display metrics.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * The platform's navigation bar height, or 0 where the platform defines none.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
