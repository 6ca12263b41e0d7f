/*
 * A checked exception with no added fields; it carries only an optional message.
 */
package com.ralbevex.exception;

public class OpenShopException extends Exception {

    public OpenShopException() {
        super();
    }

    public OpenShopException(String message) {
        super(message);
    }

}
