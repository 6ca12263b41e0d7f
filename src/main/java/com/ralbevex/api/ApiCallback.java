package com.ralbevex.api;

import java.io.IOException;

/**
 * An api class calls at most one of these per request, always on the main thread, and none after
 * cancel.
 */
public interface ApiCallback<T> {

    /**
     * Called when the request fails with an error (e.g., network error).
     *
     * @param e Error with the request.
     */
    void onFailure(IOException e);

    /**
     * Called when request succeeds. (The response may not successful.)
     *
     * @param response server response.
     */
    void onResponse(ApiResponse<T> response);
}
