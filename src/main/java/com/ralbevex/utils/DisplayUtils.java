package com.ralbevex.utils;

import android.content.Context;

public class DisplayUtils {

    /**
     * dp to pixels, rounded to the nearest pixel.
     */
    public static int dp2px(Context context, float dp) {
        return DimenUtils.dp2px(context, dp);
    }
}
