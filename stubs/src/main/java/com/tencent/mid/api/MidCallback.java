// Stand-in for Tencent MID (com.tencent.mid.api): the answer to a device id request.
package com.tencent.mid.api;

public interface MidCallback {

    void onSuccess(Object mid);

    void onFail(int errCode, String msg);
}
