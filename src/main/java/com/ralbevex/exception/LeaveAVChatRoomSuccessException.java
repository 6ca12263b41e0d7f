/*
 * A plain checked exception that adds no state; both constructors delegate to Exception.
 */
package com.ralbevex.exception;

/**
 * 功能描述：离开直播间成功事件
 */

public class LeaveAVChatRoomSuccessException extends  Exception {
     public LeaveAVChatRoomSuccessException() {
         super();
     }

     public LeaveAVChatRoomSuccessException(String message) {
         super(message);
     }
}
