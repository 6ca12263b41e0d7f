// Stand-in for the NetEase AV chat SDK (com.netease.nimlib.sdk.avchat): the result of a room request.
package com.netease.nimlib.sdk.avchat;

public interface AVChatCallback<T> {

    void onSuccess(T t);

    void onFailed(int code);

    void onException(Throwable exception);
}
