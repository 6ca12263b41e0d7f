/*
 * Holds the answer to an audio or video chat request: a room identifier paired with an integer
 * response code, both given at construction and replaceable through setters.
 */
package com.ralbevex.message.model;

import java.io.Serializable;

/**
 * @desc 响应视频，音频
 */

public class RespondAVChat implements Serializable {
    private String room_id;//房间号
    private int response_code;//响应码

    public RespondAVChat(String room_id, int response_code) {
        this.room_id = room_id;
        this.response_code = response_code;
    }

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public int getResponse_code() {
        return response_code;
    }

    public void setResponse_code(int response_code) {
        this.response_code = response_code;
    }
}
