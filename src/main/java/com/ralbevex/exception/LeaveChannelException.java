/*
 * A checked exception with no extra fields; it can be built with or without a message.
 */
package com.ralbevex.exception;

/**
 * 功能描述：主播通道离开事件
 */

public class LeaveChannelException extends Exception {

    public LeaveChannelException() {
        super();
    }

    public LeaveChannelException(String message) {
        super(message);
    }
}
