/*
 * Keeps process-wide app state in a lazily created singleton whose getter is synchronized. For now
 * that state is the id of an APK download. The static init opens the private "app" preferences
 * from a Context, apart from any instance.
 */
package com.ralbevex.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class AppManager {

    private static final String PREFERENCES_APP = "app";
    private static SharedPreferences preferences;

    private static AppManager sInstance;

    /**
     * Starts at -1 and changes only through setDownloadApkId. It lives in memory only, so a
     * process restart resets it to -1.
     */
    private long downloadApkId = -1;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_APP, Context.MODE_PRIVATE);
    }

    public static synchronized AppManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppManager();
        }
        return sInstance;
    }

    public void setDownloadApkId(long downloadApkId) {
        this.downloadApkId = downloadApkId;
    }

    public long getDownloadApkId() {
        return downloadApkId;
    }

}
