/*
 * Pairs numeric response values with DENY (0) and PERMIT (1), each with a display text.
 */
package com.ralbevex.message;

public enum AVChatResponseCode {
    DENY(0, "不允许"),
    PERMIT(1, "允许");

    private int value;
    private String desc;

    AVChatResponseCode(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public static AVChatResponseCode enumOfValue(int value) {
        for (AVChatResponseCode code : values()) {
            if (code.getValue() == value) {
                return code;
            }
        }
        // Any other value, for example 5, falls back to DENY rather than null.
        return DENY;
    }
}
