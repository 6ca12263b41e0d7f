/*
 * A plain checked Exception subclass with a no-argument constructor and a message constructor.
 */
package com.ralbevex.exception;

public class CreateAVChatRoomFailedException extends Exception{

    public CreateAVChatRoomFailedException() {
        super();
    }

    public CreateAVChatRoomFailedException(String message) {
        super(message);
    }
}
