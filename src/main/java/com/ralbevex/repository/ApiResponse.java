/*
 * Turns either a thrown error or an OkHttp response into one result holding the HTTP code, a
 * parsed body and an error message. The first failing check sets errorMessage, and isSuccessful
 * reads it. changeInfo lets callers swap the data payload before posting the result.
 */
package com.ralbevex.repository;

import android.support.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiResponse<T> {
    public final int code;
    @Nullable
    public final String errorMessage;
    @Nullable
    public final HMResponse<T> body;

    /**
     * A failure gets code 500 and no body, and the error is also reported to the crash reporter.
     */
    public ApiResponse(Throwable error) {
        code = 500;
        body = null;
        errorMessage = error.getMessage();
        CrashReport.postCatchedException(error);
    }

    public ApiResponse(Response response, TypeToken<T> token) {
        code = response.code();
        if (response.isSuccessful()) {
            ResponseBody responseBody = response.body();
            String strResponse = null;
            if (responseBody != null) {
                try {
                    strResponse = responseBody.string();
                } catch (IOException e) {
                    // A read failure is treated like a missing body and gets the same parse-error
                    // message below.
                    strResponse = null;
                }
            }
            if (strResponse == null) {
                body = null;
                errorMessage = "数据解析异常";
            } else {
                body = HMResponse.parse(strResponse, token);
                // The checks run in order: a body that failed to parse, then a ret other than 200,
                // then a data code other than 0. Example: HTTP 200 with ret 200 and data code 3
                // takes the data's own message, so isSuccessful is false.
                if (body == null) {
                    errorMessage = "数据解析异常";
                } else if (body.getRet() != 200) {
                    errorMessage = body.getMsg();
                } else if (body.getData().getCode() != 0) {
                    errorMessage = body.getData().getMsg();
                } else {
                    errorMessage = null;
                }
            }
        } else {
            errorMessage = response.message();
            body = null;
        }

    }

    public ApiResponse(Response response) {
        this(response, null);
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300 && errorMessage == null;
    }

    /**
     * Writes newInfo into the body's data and returns this same object under the new type; the
     * casts are unchecked, so nothing is converted.
     */
    public <E> ApiResponse<E> changeInfo(E newInfo) {
        if (body != null) {
            body.getData().setInfo((T) newInfo);
        }
        return (ApiResponse<E>) this;
    }
}
