/*
 * A checked exception with only an optional message; it adds no fields and no behaviour.
 */
package com.ralbevex.exception;

public class CreateAVChatRoomSuccessException extends Exception{

    public CreateAVChatRoomSuccessException() {
        super();
    }

    public CreateAVChatRoomSuccessException(String message) {
        super(message);
    }
}
