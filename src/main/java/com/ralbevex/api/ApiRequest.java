/*
 * Pairs an OkHttp request with the callback that receives its result, plus a cancel flag. cancel
 * only sets that flag; the dispatch code checks it on the main thread before calling back.
 */
package com.ralbevex.api;

import okhttp3.Request;

public class ApiRequest<T> {
    private ApiCallback<T> apiCallback;
    private Request request;
    private boolean isCanceled;

    public ApiRequest(Request request, ApiCallback<T> apiCallback) {
        this.request = request;
        this.apiCallback = apiCallback;
    }

    public void cancel() {
        this.isCanceled = true;
    }

    public Request getRequest() {
        return request;
    }

    public ApiCallback<T> getApiCallback() {
        return apiCallback;
    }

    public boolean isCanceled() {
        return isCanceled;
    }
}
