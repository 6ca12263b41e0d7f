/*
 * A plain checked Exception subclass with an optional message.
 */
package com.ralbevex.exception;

public class IMKickOutException extends Exception{
    public IMKickOutException() {
        super();
    }

    public IMKickOutException(String message) {
        super(message);
    }
}
