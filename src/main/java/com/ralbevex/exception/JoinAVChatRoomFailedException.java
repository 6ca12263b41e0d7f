/*
 * A checked exception with no added state; its constructors forward to Exception with or without a
 * message.
 */
package com.ralbevex.exception;

/**
 * 功能描述：加入主播通道失败实践，根据自己的逻辑可以在失败回调里面写跳转等操作
 */

public class JoinAVChatRoomFailedException extends Exception{

    public JoinAVChatRoomFailedException() {
        super();
    }

    public JoinAVChatRoomFailedException(String message) {
        super(message);
    }
}
