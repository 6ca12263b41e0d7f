// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): init and the shared services, kept by NIMHost.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.LoginInfo;

public class NIMClient {

    /**
     * Starts as a new process would, with nothing kept from before; with a complete LoginInfo the account
     * counts as logged in again, as after an automatic login.
     */
    public static void init(Context context, LoginInfo info, SDKOptions options) {
        NIMHost.reset();
        NIMHost.autoLogin(info);
    }

    /**
     * One shared instance per service interface: AuthService, AuthServiceObserver, MsgService, MsgServiceObserve.
     */
    public static <T> T getService(Class<T> clazz) {
        return NIMHost.service(clazz);
    }
}
