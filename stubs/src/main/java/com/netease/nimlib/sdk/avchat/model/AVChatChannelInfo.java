// Stand-in for the NetEase AV chat SDK (com.netease.nimlib.sdk.avchat.model): the room a createRoom made (the app reads none of it).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatChannelInfo {
}
