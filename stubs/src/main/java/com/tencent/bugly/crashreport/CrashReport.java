// Stand-in for Tencent Bugly (com.tencent.bugly.crashreport): crash reporting, here only written to the log.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * Safe from any thread, before or after init; it never throws.
 */
public class CrashReport {

    private static final String TAG = "CrashReport";

    private static volatile String userId;

    public static void initCrashReport(Context context, String appId, boolean debug) {
        log("init, appId: " + appId, null);
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void postCatchedException(Throwable throwable) {
        log("caught exception, user: " + userId, throwable);
    }

    private static void log(String msg, Throwable throwable) {
        try {
            Log.w(TAG, msg, throwable);
        } catch (Throwable ignored) {
            // no Android log here (a plain JVM): reporting is best effort
        }
    }
}
