// Stand-in for the NetEase AV chat SDK (com.netease.nimlib.sdk.avchat.constant): the kind of chat.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatType {
    AUDIO
}
