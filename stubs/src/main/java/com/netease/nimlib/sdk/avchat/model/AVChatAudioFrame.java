// Stand-in for the NetEase AV chat SDK (com.netease.nimlib.sdk.avchat.model): an audio frame offered to a filter (the app reads none of it).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatAudioFrame {
}
