// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.auth): another device logged in with the same account.
package com.netease.nimlib.sdk.auth;

public class OnlineClient {

    private final String os;
    private final long loginTime;
    private final String clientIp;
    private final int clientType;

    public OnlineClient(String os, long loginTime, String clientIp, int clientType) {
        this.os = os;
        this.loginTime = loginTime;
        this.clientIp = clientIp;
        this.clientType = clientType;
    }

    public String getOs() {
        return os;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public String getClientIp() {
        return clientIp;
    }

    public int getClientType() {
        return clientType;
    }
}
