// Stand-in for the NetEase AV chat SDK (com.netease.nimlib.sdk.avchat.model): typed settings of a voice session.
package com.netease.nimlib.sdk.avchat.model;

import java.util.HashMap;

public class AVChatParameters extends HashMap<AVChatParameters.Key<?>, Object> {

    public static final Key<Integer> KEY_SESSION_MULTI_MODE_USER_ROLE = new Key<>("session_multi_mode_user_role");
    public static final Key<Boolean> KEY_AUDIO_CALL_PROXIMITY = new Key<>("audio_call_proximity");
    public static final Key<Boolean> KEY_AUDIO_HIGH_QUALITY = new Key<>("audio_high_quality");
    public static final Key<Boolean> KEY_AUDIO_REPORT_SPEAKER = new Key<>("audio_report_speaker");

    /**
     * A setting's name, typed by its value.
     */
    public static final class Key<T> {

        private final String name;

        Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public <T> void set(Key<T> key, T value) {
        put(key, value);
    }

    public void setBoolean(Key<Boolean> key, boolean value) {
        put(key, value);
    }
}
