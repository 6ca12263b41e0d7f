// Stand-in for the NetEase AV chat SDK (com.netease.nimlib.sdk.avchat.model): the chat a joinRoom2 entered (the app reads none of it).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatData {
}
