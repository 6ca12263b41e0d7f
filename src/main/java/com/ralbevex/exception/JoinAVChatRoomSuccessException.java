/*
 * A plain checked exception whose constructors take either no arguments or a message string.
 */
package com.ralbevex.exception;

/**
 * 功能描述：加入主播通道成功事务，根据自己的逻辑可以在成功回调里面写跳转等操作
 */

public class JoinAVChatRoomSuccessException extends  Exception {

    public JoinAVChatRoomSuccessException() {
        super();
    }

    public JoinAVChatRoomSuccessException(String message) {
        super(message);
    }
}
