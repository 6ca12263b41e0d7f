/*
 * Lazily builds one OkHttpClient on first request and hands that same instance to every later
 * caller.
 */
package com.ralbevex.manager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The shared client: one connection pool and dispatcher for every api call.
 */
public class HttpClientManager {

    private static OkHttpClient sClient;

    private HttpClientManager() {
    }

    /**
     * Synchronized so two threads calling at once cannot each build a client.
     */
    public static synchronized OkHttpClient getInstance() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }
}
