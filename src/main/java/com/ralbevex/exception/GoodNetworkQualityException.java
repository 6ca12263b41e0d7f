/*
 * A checked exception that carries only an optional message from Exception.
 */
package com.ralbevex.exception;

public class GoodNetworkQualityException extends Exception {
    public GoodNetworkQualityException() {
        super();
    }

    public GoodNetworkQualityException(String message) {
        super(message);
    }
}
