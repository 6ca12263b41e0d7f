// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the online status of the logged-in account.
package com.netease.nimlib.sdk;

public enum StatusCode {
    UNLOGIN(false),
    NET_BROKEN(false),
    CONNECTING(false),
    LOGINING(false),
    LOGINED(false),
    KICKOUT(true),
    KICK_BY_OTHER_CLIENT(true),
    FORBIDDEN(true),
    PWD_ERROR(true);

    private final boolean wontAutoLogin;

    StatusCode(boolean wontAutoLogin) {
        this.wontAutoLogin = wontAutoLogin;
    }

    /**
     * True for the states after which the SDK does not log in again by itself.
     */
    public boolean wontAutoLogin() {
        return wontAutoLogin;
    }
}
