// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the result of a request, one call of exactly one method.
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {

    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
