package com.ralbevex;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.ralbevex.manager.AppManager;
import com.ralbevex.manager.HMAVChatManager;
import com.ralbevex.manager.LogManager;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.NetworkManager;
import com.ralbevex.manager.PrinterManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.message.CustomAttachParser;
import com.ralbevex.netease.AuthPreferences;
import com.ralbevex.netease.DemoCache;
import com.ralbevex.utils.FileStorageHelper;
import com.ralbevex.utils.UrlUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

/**
 * Sets up what the screens and managers expect before the first screen opens.
 */
public class MerchantApplication extends Application {

    private static final String BUGLY_APP_ID = "hemaishop";

    /**
     * Set by the version check at start when the server has a newer version; AboutActivity marks
     * it.
     */
    public static boolean hasNewVersion = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // First: AuthPreferences and LogUtils read their context from DemoCache.
        DemoCache.setContext(this);
        CrashReport.initCrashReport(this, BUGLY_APP_ID, false);
        restoreServerHost();

        MerchantManager.init(this);
        AppManager.init(this);
        ToastManager.init(this);
        PrinterManager.init(this);
        LogManager.init(this);
        NetworkManager.getInstance().init(this);

        // IM logs in again with the account and token saved at the last login, if any.
        NIMClient.init(this, loginInfo(), null);
        NIMClient.getService(MsgService.class).registerCustomAttachmentParser(new CustomAttachParser());
        HMAVChatManager.getInstance().init(this);

        // 提示音从assets复制到外部存储，已存在的文件不覆盖
        FileStorageHelper.copyFilesFromAssets(this, "tipsound", Environment.getExternalStorageDirectory()
                + File.separator + "com.ralbevex.hemaishop" + File.separator + "tipsound");
        // 每天打包一次log并上传
        LogManager.getInstance().packLog();
    }

    /**
     * The host picked in the server-host dialog (login or settings screen) stays in use after a
     * restart.
     */
    private void restoreServerHost() {
        String host = getSharedPreferences("server-host", Context.MODE_PRIVATE).getString("current-server-host", null);
        if (!TextUtils.isEmpty(host)) {
            UrlUtils.HOST = host;
            UrlUtils.update();
        }
    }

    private LoginInfo loginInfo() {
        String account = AuthPreferences.getUserAccount();
        String token = AuthPreferences.getUserToken();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(token)) {
            return null;
        }
        DemoCache.setAccount(account);
        return new LoginInfo(account, token);
    }
}
