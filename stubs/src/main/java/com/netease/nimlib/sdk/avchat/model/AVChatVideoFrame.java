// Stand-in for the NetEase AV chat SDK (com.netease.nimlib.sdk.avchat.model): a video frame offered to a filter (the app reads none of it).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatVideoFrame {
}
