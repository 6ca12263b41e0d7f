// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the pending result of a request such as login.
package com.netease.nimlib.sdk;

public interface AbortableFuture<T> {

    /**
     * The callback is called once, on the main thread, also when the result came before it was set.
     */
    void setCallback(RequestCallback<T> callback);
}
