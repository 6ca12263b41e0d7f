package com.ralbevex.repository;

import com.google.gson.reflect.TypeToken;

/**
 * The same envelope as com.ralbevex.api.ApiResponse, read for the repository ApiResponse.
 */
public class HMResponse<T> extends com.ralbevex.api.ApiResponse<T> {

    /**
     * Unlike the api parse, returns null when json is not the envelope; the caller reports that as
     * "数据解析异常". A null token leaves info null.
     */
    public static <T> HMResponse<T> parse(String json, TypeToken<T> token) {
        return read(json, HMResponse.class, token);
    }
}
