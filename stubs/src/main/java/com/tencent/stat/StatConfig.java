// Stand-in for Tencent MTA (com.tencent.stat): the statistics settings; nothing is sent anywhere.
package com.tencent.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class StatConfig {

    static volatile boolean debugEnable;
    private static volatile StatReportStrategy strategy = StatReportStrategy.INSTANT;

    public static void init(Context context) {
    }

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    /**
     * Only stored in this stub, where nothing reads it; in MTA the strategy decides when events
     * are sent.
     */
    public static void setStatSendStrategy(StatReportStrategy statReportStrategy) {
        strategy = statReportStrategy;
    }

    /**
     * The manifest's meta-data "TA_APPKEY", or null.
     */
    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("TA_APPKEY");
        } catch (Exception e) {
            return null;
        }
    }
}
