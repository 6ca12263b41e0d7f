// Stand-in for the NetEase AV chat SDK (com.netease.nimlib.sdk.avchat): voice rooms, speaker, and the tip sound mixing.
package com.netease.nimlib.sdk.avchat;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * No audio goes anywhere: the rooms live in memory, the current chat id is non-zero from a successful
 * joinRoom2 until leaveRoom2 or disableRtc, and every callback and observer call comes on the main thread.
 */
public class AVChatManager {

    private static final int CODE_OK = 200;
    private static final int CODE_NO_ROOM = 404;
    private static final int CODE_ROOM_EXISTS = 417;
    private static final int MIXING_PLAYING = 3101;
    private static final int MIXING_FINISHED = 3104;

    private static final AVChatManager sInstance = new AVChatManager();

    private final List<AVChatStateObserver> observers = new CopyOnWriteArrayList<>();
    private final Set<String> rooms = Collections.synchronizedSet(new HashSet<String>());
    private final AVChatParameters parameters = new AVChatParameters();
    private long lastChatId;
    private volatile long currentChatId;
    private volatile boolean speaker;
    private volatile boolean microphoneMute;
    private volatile boolean rtcEnabled;
    private MediaPlayer mixingPlayer;

    public static AVChatManager getInstance() {
        return sInstance;
    }

    /**
     * Stand-in only: no observers, rooms or call, as in a new process (NIMClient.init).
     */
    public void reset() {
        observers.clear();
        rooms.clear();
        currentChatId = 0;
        speaker = false;
        microphoneMute = false;
        rtcEnabled = false;
    }

    public void setSpeaker(boolean on) {
        speaker = on;
    }

    public boolean speakerEnabled() {
        return speaker;
    }

    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    public void observeAVChatState(AVChatStateObserver observer, boolean register) {
        if (!register) {
            observers.remove(observer);
        } else if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * Stand-in only: the registered observers, for NIMHost's server events.
     */
    public List<AVChatStateObserver> getStateObservers() {
        return new ArrayList<>(observers);
    }

    /**
     * Fails with 417 when a room of that name exists already.
     */
    public void createRoom(final String roomName, String extraMessage, final AVChatCallback<AVChatChannelInfo> callback) {
        final boolean created = rooms.add(roomName);
        post(() -> {
            if (created) {
                callback.onSuccess(new AVChatChannelInfo());
            } else {
                callback.onFailed(CODE_ROOM_EXISTS);
            }
        });
    }

    public long getCurrentChatId() {
        return currentChatId;
    }

    public boolean enableRtc() {
        rtcEnabled = true;
        return true;
    }

    public boolean disableRtc() {
        rtcEnabled = false;
        currentChatId = 0;
        stopAudioMixing();
        return true;
    }

    public <T> void setParameter(AVChatParameters.Key<T> key, T value) {
        parameters.set(key, value);
    }

    public void setParameters(AVChatParameters avChatParameters) {
        parameters.putAll(avChatParameters);
    }

    /**
     * Fails with 404 for a room that was never created (or was left), or when RTC is off by then.
     */
    public void joinRoom2(final String roomName, AVChatType chatType, final AVChatCallback<AVChatData> callback) {
        post(() -> {
            if (!rtcEnabled || !rooms.contains(roomName)) {
                callback.onFailed(CODE_NO_ROOM);
                return;
            }
            currentChatId = ++lastChatId;
            callback.onSuccess(new AVChatData());
            for (AVChatStateObserver observer : observers) {
                observer.onJoinedChannel(CODE_OK, null, null, 0);
            }
        });
    }

    public void leaveRoom2(final String roomName, final AVChatCallback<Void> callback) {
        final boolean joined = currentChatId != 0;
        currentChatId = 0;
        rooms.remove(roomName);
        stopAudioMixing();
        post(() -> {
            if (!joined) {
                callback.onFailed(CODE_NO_ROOM);
                return;
            }
            callback.onSuccess(null);
            for (AVChatStateObserver observer : observers) {
                observer.onLeaveChannel();
            }
        });
    }

    /**
     * Plays the file locally {@code cycle} times; observers get 3101 when it starts and 3104 when it
     * has finished or could not be played.
     */
    public boolean startAudioMixing(String filePath, boolean loopback, boolean replace, final int cycle, float volume) {
        stopAudioMixing();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.setVolume(volume, volume);
            player.prepare();
        } catch (Exception e) {
            player.release();
            mixingEvent(MIXING_FINISHED);
            return false;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            private int played;

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (++played < cycle) {
                    mp.start();
                } else {
                    stopAudioMixing();
                }
            }
        });
        mixingPlayer = player;
        player.start();
        mixingEvent(MIXING_PLAYING);
        return true;
    }

    private void stopAudioMixing() {
        if (mixingPlayer != null) {
            mixingPlayer.release();
            mixingPlayer = null;
            mixingEvent(MIXING_FINISHED);
        }
    }

    private void mixingEvent(final int event) {
        post(() -> {
            for (AVChatStateObserver observer : observers) {
                observer.onAudioMixingEvent(event);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
