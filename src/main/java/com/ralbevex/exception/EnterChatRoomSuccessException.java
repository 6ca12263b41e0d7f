/*
 * A checked exception whose two constructors forward to Exception's no-argument and message
 * constructors.
 */
package com.ralbevex.exception;

/**
 * 功能描述：进入聊天室成功事件，根据自己的逻辑可以在成功回调里面写跳转等操作
 */

public class EnterChatRoomSuccessException extends Exception {

    public EnterChatRoomSuccessException() {
        super();
    }

    public EnterChatRoomSuccessException(String message) {
        super(message);
    }
}
