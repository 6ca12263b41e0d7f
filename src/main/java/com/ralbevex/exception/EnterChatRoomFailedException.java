/*
 * A checked exception whose two constructors only forward to Exception, one with a message.
 */
package com.ralbevex.exception;

/**
 * 功能描述：进入聊天室失败事件，根据自己的逻辑可以在失败回调里面写跳转等操作
 */

public class EnterChatRoomFailedException extends Exception{

    public EnterChatRoomFailedException() {
        super();
    }

    public EnterChatRoomFailedException(String message) {
        super(message);
    }
}
