package com.ralbevex.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * The server envelope {"ret":200,"data":{"code":0,"msg":"","info":...},"msg":""}. A call succeeded
 * only with ret 200 and data code 0; info then holds the payload.
 */
public class ApiResponse<T> {
    private static final Gson GSON = new Gson();

    private int ret;
    private String msg;
    private Data<T> data;

    /**
     * Never null, since callers read getRet at once. JSON that is not the envelope gives ret -1
     * with msg "数据解析异常" and no data.
     */
    public static <T> ApiResponse<T> parse(String json, TypeToken<T> token) {
        ApiResponse<T> response = read(json, ApiResponse.class, token);
        if (response == null) {
            response = new ApiResponse<>();
            response.ret = -1;
            response.msg = "数据解析异常";
        }
        return response;
    }

    /**
     * Parses json as the envelope class cls with info of the token's type. With a null token info
     * is skipped and stays null. Returns null when json is not such an envelope.
     */
    @SuppressWarnings("unchecked")
    protected static <R> R read(String json, Class<?> cls, TypeToken<?> token) {
        try {
            ApiResponse<?> response = GSON.fromJson(json, TypeToken.getParameterized(cls,
                    token == null ? JsonElement.class : token.getType()).getType());
            if (token == null && response != null && response.data != null) {
                response.data.info = null;
            }
            return (R) response;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public Data<T> getData() {
        return data;
    }

    public static class Data<T> {
        private int code;
        private String msg;
        private T info;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        public T getInfo() {
            return info;
        }

        public void setInfo(T info) {
            this.info = info;
        }
    }
}
