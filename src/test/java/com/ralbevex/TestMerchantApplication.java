package com.ralbevex;

import android.content.Context;
import com.ralbevex.manager.LogManager;

/**
 * Robolectric runs the app through this subclass (Test + the manifest's application name). It
 * only points the log upload's FTP setting at this machine before MerchantApplication starts,
 * so no run dials the address that LogManager names.
 */
public class TestMerchantApplication extends MerchantApplication {

    @Override
    public void onCreate() {
        getSharedPreferences("log", Context.MODE_PRIVATE).edit()
                .putString(LogManager.KEY_FTP_HOST, "127.0.0.1")
                .putInt(LogManager.KEY_FTP_PORT, 2121).commit();
        super.onCreate();
    }
}
