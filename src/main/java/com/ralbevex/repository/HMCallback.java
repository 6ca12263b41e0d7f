/*
 * Callback pair for raw OkHttp calls: an IOException on failure, or the unparsed Response.
 */
package com.ralbevex.repository;

import java.io.IOException;

import okhttp3.Response;

public interface HMCallback {

    void onFailure(IOException exception);

    void onResponse(Response response);
}
