package com.ralbevex.netease;

import android.content.Context;

/**
 * The application context and the IM account logged in with. MerchantApplication sets the
 * context first thing; until then getContext() is null.
 */
public class DemoCache {

    private static Context context;

    private static String account;

    public static void setContext(Context context) {
        DemoCache.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static void setAccount(String account) {
        DemoCache.account = account;
    }
}
