// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.model): how a custom message is stored and pushed.
package com.netease.nimlib.sdk.msg.model;

public class CustomMessageConfig {

    public boolean enableHistory = true;
    public boolean enableRoaming = true;
    public boolean enablePushNick = true;
    public boolean enablePush = true;
}
