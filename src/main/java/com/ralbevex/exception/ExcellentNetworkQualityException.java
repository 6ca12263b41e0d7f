/*
 * A plain checked exception with no extra fields; it can be built with or without a message.
 */
package com.ralbevex.exception;

public class ExcellentNetworkQualityException extends Exception {

    public ExcellentNetworkQualityException() {
        super();
    }

    public ExcellentNetworkQualityException(String message) {
        super(message);
    }

}
