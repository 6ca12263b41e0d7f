/*
 * A checked exception that adds no fields and forwards an optional message to Exception.
 */
package com.ralbevex.exception;

/**
 * 功能描述：服务器下班事件
 */

public class UnexpectedCloseShopException extends Exception {
    public UnexpectedCloseShopException() {
        super();
    }

    public UnexpectedCloseShopException(String message) {
        super(message);
    }
}
