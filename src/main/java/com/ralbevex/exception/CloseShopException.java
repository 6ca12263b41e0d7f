/*
 * A checked exception that adds no state, only an optional message.
 */
package com.ralbevex.exception;

public class CloseShopException extends Exception{

    public CloseShopException() {
        super();
    }

    public CloseShopException(String message) {
        super(message);
    }
}
