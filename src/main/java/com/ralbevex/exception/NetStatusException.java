/*
 * A checked exception that adds no state, only an optional message.
 */
package com.ralbevex.exception;

public class NetStatusException extends Exception {

    public NetStatusException() {
        super();
    }

    public NetStatusException(String message) {
        super(message);
    }
}
