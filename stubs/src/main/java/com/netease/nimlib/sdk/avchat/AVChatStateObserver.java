// Stand-in for the NetEase AV chat SDK (com.netease.nimlib.sdk.avchat): the events of a voice session, on the main thread.
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;

import java.util.Map;

/**
 * AVChatManager and NIMHost here call just onAudioMixingEvent, onJoinedChannel, onLeaveChannel,
 * onDisconnectServer and onReportSpeaker, while the real SDK also fires others such as
 * onUserJoined and onNetworkQuality.
 */
public interface AVChatStateObserver {

    void onAudioMixingEvent(int event);

    void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed);

    void onLeaveChannel();

    void onDisconnectServer(int code);

    void onNetworkQuality(String account, int quality, AVChatNetworkStats stats);

    void onCallEstablished();

    void onDeviceEvent(int code, String desc);

    void onConnectionTypeChanged(int netType);

    void onTakeSnapshotResult(String account, boolean success, String file);

    void onLiveEvent(int event);

    void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy);

    boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean maybeDualInput);

    boolean onAudioFrameFilter(AVChatAudioFrame frame);

    void onVideoFpsReported(String account, int fps);

    void onFirstVideoFrameAvailable(String account);

    void onVideoFrameResolutionChanged(String account, int width, int height, int rotate);

    void onFirstVideoFrameRendered(String account);

    void onAudioRecordingCompletion(String filePath);

    void onAVRecordingCompletion(String account, String filePath);

    void onLowStorageSpaceWarning(long availableSize);

    void onUserJoined(String account);

    void onUserLeave(String account, int event);

    void onAudioDeviceChanged(int device);

    void onProtocolIncompatible(int status);

    void onSessionStats(AVChatSessionStats stats);
}
