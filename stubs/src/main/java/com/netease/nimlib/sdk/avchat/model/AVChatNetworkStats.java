// Stand-in for the NetEase AV chat SDK (com.netease.nimlib.sdk.avchat.model): network figures of a member (the app reads none of it).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNetworkStats {
}
