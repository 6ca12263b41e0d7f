package com.ralbevex.ui;

import android.arch.lifecycle.Observer;
import android.support.annotation.Nullable;

/**
 * Observes a LiveData of Events and passes on each event's content only the first time it is seen.
 */
public abstract class EventObserver<T> implements Observer<Event<T>> {

    @Override
    public void onChanged(@Nullable Event<T> event) {
        T content = event == null ? null : event.getContentIfNotHandled();
        if (content != null) {
            onEvent(content);
        }
    }

    public abstract void onEvent(T content);
}
