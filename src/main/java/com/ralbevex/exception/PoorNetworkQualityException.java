/*
 * A plain checked exception with no added state, built with or without a message.
 */
package com.ralbevex.exception;

public class PoorNetworkQualityException  extends Exception{

    public PoorNetworkQualityException() {
        super();
    }

    public PoorNetworkQualityException(String message) {
        super(message);
    }
}
