/*
 * A checked exception that only forwards an optional message to its Exception superclass.
 */
package com.ralbevex.exception;

/**
 * 功能描述：离开直播间失败事件
 */

public class LeaveAVChatRoomFailedException extends Exception {

    public LeaveAVChatRoomFailedException() {
        super();
    }

    public LeaveAVChatRoomFailedException(String message) {
        super(message);
    }

}
