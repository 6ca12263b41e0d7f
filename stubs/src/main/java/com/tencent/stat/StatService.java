// Stand-in for Tencent MTA (com.tencent.stat): the statistics service; events are only written to the log (in debug mode).
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

public class StatService {

    private static final String TAG = "StatService";

    /**
     * Never throws: without an app key the service just does not start.
     */
    public static boolean startStatService(Context context, String appKey, String sdkVersion) throws MtaSDkException {
        return appKey != null && !appKey.isEmpty();
    }

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
        if (!StatConfig.debugEnable) {
            return;
        }
        try {
            Log.d(TAG, "event " + eventId + " " + properties);
        } catch (Throwable ignored) {
            // no Android log here (a plain JVM)
        }
    }
}
