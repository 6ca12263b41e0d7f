/*
 * Calls the shop bank-account endpoints: fetching the bank list, adding a shop account of type "1"
 * or "2", and listing, editing and deleting a shop's accounts. Each method builds an OkHttp
 * request, pairs it with the caller's callback in an ApiRequest and enqueues it on the client from
 * HttpClientManager. On OkHttp's worker thread the body is read and passed to ApiResponse.parse
 * with a TypeToken for that endpoint's payload. The parsed result, or the IOException, is then
 * posted to the main thread. There the callback runs only if the request is not canceled and the
 * callback is non-null.
 */
package com.ralbevex.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.ralbevex.bean.Bank;
import com.ralbevex.bean.ItemBank;
import com.ralbevex.manager.HttpClientManager;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.UrlUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class BankApi {

    /**
     * 获取银行列表
     **/
    public static void getBankName(final ApiCallback<List<ItemBank>> apiCallback) {

        // No method or body is set, so OkHttp sends this as a plain GET to the bank-list URL.
        Request request = new Request.Builder()
                .url(UrlUtils.GetBankName)
                .build();

        // A fresh ApiRequest per call; the anonymous callback captures it, so its cancel flag is
        // read at dispatch time rather than when the request was sent.
        final ApiRequest<List<ItemBank>> apiRequest = new ApiRequest<>(request, apiCallback);
        Call call = HttpClientManager.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                // The canceled check happens inside the posted task. A cancel that lands between
                // the network failure and the main-thread run therefore still suppresses the
                // callback.
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                        apiRequest.getApiCallback().onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Reading and parsing both happen here on OkHttp's worker thread, so the main
                // thread only receives the finished ApiResponse; string() loads the whole body
                // into memory.
                String content = response.body().string();
                // The anonymous TypeToken subclass keeps the full generic type List<ItemBank> at
                // runtime, which a plain class literal would erase to List.
                final ApiResponse<List<ItemBank>> apiResponse = ApiResponse.parse(content, new TypeToken<List<ItemBank>>() {
                });
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                        apiRequest.getApiCallback().onResponse(apiResponse);
                    }
                });
            }
        });

    }

    /**
     * 添加银行卡
     **/
    public static void addBank(String sid,
                               String realName,
                               String nameBank,
                               String bank,
                               String openBank,
                               String state,
                               final ApiCallback<Null> apiCallback) {
        // Same fields as a bank card entry, with type fixed to "1"; any empty argument is dropped
        // from the form by addShopBank.
        addShopBank(sid, realName, nameBank, bank, openBank, state, "1", apiCallback);

    }

    /**
     * 添加支付宝
     **/
    public static void addAliPay(String sid,
                                 String bank,
                                 String state,
                                 final ApiCallback<Null> apiCallback) {
        // real_name is a fixed literal, while name_bank and open_bank are empty strings and so
        // never reach the form; type is "2". Example: addAliPay("s1", "acct", "1", cb) posts
        // sid=s1, real_name, bank=acct, state=1, type=2.
        addShopBank(sid, "支付宝", "", bank, "", state, "2", apiCallback);
    }


    /**
     * Shared POST for both account kinds; every argument is optional on the client side and
     * becomes a form field only when present.
     */
    public static void addShopBank(String sid,
                                   String realName,
                                   String nameBank,
                                   String bank,
                                   String openBank,
                                   String state,
                                   String type,
                                   final ApiCallback<Null> apiCallback) {

        FormBody.Builder builder = new FormBody.Builder();
        // TextUtils.isEmpty is true for both null and "", so a null argument is skipped rather
        // than added to the form.
        if (!TextUtils.isEmpty(sid)) {
            builder.add("sid", sid);
        }
        if (!TextUtils.isEmpty(realName)) {
            builder.add("real_name", realName);
        }
        if (!TextUtils.isEmpty(nameBank)) {
            builder.add("name_bank", nameBank);
        }
        if (!TextUtils.isEmpty(bank)) {
            builder.add("bank", bank);
        }
        if (!TextUtils.isEmpty(openBank)) {
            builder.add("open_bank", openBank);
        }

        if (!TextUtils.isEmpty(state)) {
            builder.add("state", state);
        }

        if (!TextUtils.isEmpty(type)) {
            builder.add("type", type);
        }

        // If every argument is empty, the POST still goes out with an empty form body.
        Request request = new Request.Builder()
                .url(UrlUtils.AddShopBank)
                .post(builder.build())
                .build();

        final ApiRequest<Null> apiRequest = new ApiRequest<>(request, apiCallback);
        Call call = HttpClientManager.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                        apiRequest.getApiCallback().onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String content = response.body().string();
                // The payload type is Null, so the caller learns success or failure from the
                // ApiResponse itself rather than from any data.
                final ApiResponse<Null> apiResponse = ApiResponse.parse(content, new TypeToken<Null>() {
                });
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                        apiRequest.getApiCallback().onResponse(apiResponse);
                    }
                });
            }
        });

    }

    /**
     * 获取店铺银行
     **/
    public static void getShopBank(String sid, final ApiCallback<List<Bank>> apiCallback) {

        // Unlike addShopBank, sid is added without an emptiness check, so an empty sid is still
        // sent as an empty field.
        FormBody formBody = new FormBody.Builder()
                .add("sid", sid)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.GetShopBank)
                .post(formBody)
                .build();

        final ApiRequest<List<Bank>> apiRequest = new ApiRequest<>(request, apiCallback);
        Call call = HttpClientManager.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                        apiRequest.getApiCallback().onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String content = response.body().string();
                // Here the payload is parsed as a List<Bank>, the shop's saved accounts, not the
                // List<ItemBank> bank names from getBankName.
                final ApiResponse<List<Bank>> apiResponse = ApiResponse.parse(content, new TypeToken<List<Bank>>() {
                });
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                        apiRequest.getApiCallback().onResponse(apiResponse);
                    }
                });
            }
        });
    }

    /**
     * 修改银行
     **/
    public static void editShopBank(String id, String state, final ApiCallback<Boolean> apiCallback) {

        // Both id and state are added unchecked; state is the only account field this endpoint
        // changes.
        FormBody formBody = new FormBody.Builder()
                .add("id", id)
                .add("state", state)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.EditShopBank)
                .post(formBody)
                .build();

        final ApiRequest<Boolean> apiRequest = new ApiRequest<>(request, apiCallback);
        Call call = HttpClientManager.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                        apiRequest.getApiCallback().onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String content = response.body().string();
                // The payload is parsed as a Boolean, the same type delSopBank uses.
                final ApiResponse<Boolean> apiResponse = ApiResponse.parse(content, new TypeToken<Boolean>() {
                });
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                        apiRequest.getApiCallback().onResponse(apiResponse);
                    }
                });
            }
        });

    }

    /**
     * 删除银行
     **/
    public static void delShopBank(String id, final ApiCallback<Boolean> apiCallback) {

        // Only the account id is posted; no sid is sent.
        FormBody formBody = new FormBody.Builder()
                .add("id", id)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.DelShopBank)
                .post(formBody)
                .build();

        final ApiRequest<Boolean> apiRequest = new ApiRequest<>(request, apiCallback);
        Call call = HttpClientManager.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                        apiRequest.getApiCallback().onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String content = response.body().string();
                final ApiResponse<Boolean> apiResponse = ApiResponse.parse(content, new TypeToken<Boolean>() {
                });
                AppExecutors.getInstance().mainThread(() -> {
                    // Same dispatch rule as the other endpoints: nothing is delivered after cancel
                    // or when no callback was given.
                    if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                        apiRequest.getApiCallback().onResponse(apiResponse);
                    }
                });
            }
        });

    }
}
