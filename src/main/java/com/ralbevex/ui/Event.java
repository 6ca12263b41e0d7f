package com.ralbevex.ui;

/**
 * Wraps one result that is to be handled once, for example a toast or a screen change, so that an
 * observer attached again after a configuration change does not handle it a second time.
 */
public class Event<T> {
    private final T content;
    private boolean handled = false;

    public Event(T content) {
        this.content = content;
    }

    /**
     * Returns the content the first time and null after that.
     */
    public T getContentIfNotHandled() {
        if (handled) {
            return null;
        }
        handled = true;
        return content;
    }
}
