/*
 * A checked exception with an optional message that adds nothing to Exception.
 */
package com.ralbevex.exception;

public class BadNetworkQualityException extends Exception{

    public BadNetworkQualityException() {
        super();
    }

    public BadNetworkQualityException(String message) {
        super(message);
    }
}
