/*
 * Callbacks for a long press, a downward fling and a confirmed single tap on an image.
 */
package com.ralbevex.view;

public interface ImageGestureListener {
    void onImageGestureLongPress();

    void onImageGestureFlingDown();

    void onImageGestureSingleTapConfirmed();
}
