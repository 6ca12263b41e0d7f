/*
 * A plain checked Exception subclass with an optional message.
 */
package com.ralbevex.exception;

public class TipSoundException extends Exception {
    public TipSoundException() {
        super();
    }

    public TipSoundException(String message) {
        super(message);
    }
}
