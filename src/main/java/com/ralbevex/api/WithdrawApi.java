/*
 * Submits withdrawal requests and fetches the withdrawal list, both as asynchronous form POSTs
 * through the shared HttpClientManager client. Each method wraps its Request and the caller's
 * ApiCallback in an ApiRequest and parses the body with ApiResponse.parse and a TypeToken on the
 * OkHttp thread. It then posts the result or IOException to the main thread through AppExecutors,
 * where delivery happens only if the ApiRequest is not cancelled and has a callback. Neither
 * method returns its ApiRequest, so callers cannot cancel these calls.
 */
package com.ralbevex.api;

import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.ralbevex.bean.MonthsBillBean;
import com.ralbevex.manager.HttpClientManager;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.UrlUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WithdrawApi {

    /**
     * 提现申请
     * @param sid
     * @param bankid
     * @param money
     * @param phone
     * @param captcha
     * @param apiCallback
     */
    public static void addWithdraw(String sid,
                                   String bankid, String money, String phone, String captcha, ApiCallback<Integer> apiCallback) {
        // money is sent as text exactly as the caller formats it, with no parsing or range check
        // here. The captcha goes under the key yzm, the same key the SMS checks in UserApi use.
        RequestBody body = new FormBody.Builder()
                .add("sid", sid)
                .add("bankid", bankid)
                .add("money", money)
                .add("phone", phone)
                .add("yzm", captcha)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.AddWithdraw)
                .post(body)
                .build();
        // Used only for the main-thread delivery gate; it is discarded when this method returns.
        final ApiRequest<Integer> apiRequest = new ApiRequest<>(request, apiCallback);
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String json = response.body().string();
                // The payload is parsed as Integer, and parsing stays on the OkHttp thread so the
                // main thread only receives the finished ApiResponse.
                final ApiResponse<Integer> apiResponse = ApiResponse.parse(json, new
                        TypeToken<Integer>() {
                        });
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
            }
        });

    }


    /**
     * 获取提现列表
     * @param sid
     * @param apiCallback
     */
    public static void getListWithdraw(String sid, ApiCallback<List<MonthsBillBean>> apiCallback) {
        // Only sid is sent; the server picks which withdrawals to return from it.
        RequestBody body = new FormBody.Builder()
                .add("sid", sid)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.GetListWithdraw)
                .post(body)
                .build();
        final ApiRequest<List<MonthsBillBean>> apiRequest = new ApiRequest<>(request,
                apiCallback);
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            // Unlike addWithdraw, these overrides leave out @NonNull. Behavior is the same, since
            // the annotations only inform tooling.
            @Override
            public void onFailure(Call call, final IOException e) {
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                // The TypeToken keeps List<MonthsBillBean>, so Gson builds one bean per entry
                // rather than generic maps.
                final ApiResponse<List<MonthsBillBean>> apiResponse = ApiResponse.parse(json,
                        new TypeToken<List<MonthsBillBean>>() {
                        });
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
            }
        });


    }
}
