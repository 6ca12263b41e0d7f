/*
 * A plain checked exception; both constructors only pass on to Exception.
 */
package com.ralbevex.exception;

public class DisconnectServerException extends Exception {
    public DisconnectServerException() {
        super();
    }

    public DisconnectServerException(String message) {
        super(message);
    }
}
