/*
 * Sends order-related requests to the server and hands each parsed reply back to a caller-supplied
 * ApiCallback. Every public method follows the same three steps: build a form-encoded POST body,
 * build an OkHttp Request whose URL comes from UrlUtils, and wrap the request and callback in an
 * ApiRequest before queueing the call on the shared client from HttpClientManager. When the call
 * fails or a response arrives, the body is parsed into an ApiResponse on OkHttp's callback thread.
 * The result is then passed as a Runnable to AppExecutors.mainThread, which checks the
 * ApiRequest's cancel flag and callback before delivering either onFailure or onResponse. The
 * methods share no state with each other and can be called in any order; each call gets its own
 * ApiRequest.
 */
package com.ralbevex.api;

import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.ralbevex.bean.AppointmentOrderCount;
import com.ralbevex.bean.DailyOrderList;
import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.OrderList;
import com.ralbevex.bean.OrderPrintData;
import com.ralbevex.manager.HttpClientManager;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.UrlUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A holder of static request methods with no fields, so concurrent calls from different screens
 * cannot interfere through this class.
 */
public class OrderApi {


    /**
     * 打印订单
     */
    public static void orderPrint(String orderSn, ApiCallback<Null> callback) {

        // The only form field is the order number; a null orderSn is passed straight to the
        // builder with no check here.
        FormBody requestBody = new FormBody.Builder()
                .add("order_sn", orderSn)
                .build();

        // POST to the print endpoint; the request is built once and shared by the OkHttp call and
        // the ApiRequest wrapper below.
        Request request = new Request.Builder()
                .url(UrlUtils.OrderPrint)
                .post(requestBody)
                .build();

        // Pairs the request with the caller's callback so delivery can later be suppressed through
        // isCanceled or a cleared callback, without touching the OkHttp Call itself.
        ApiRequest apiRequest = new ApiRequest(request, callback);
        // enqueue returns at once and the method returns void, so the caller's only way to learn
        // the outcome is the callback; a network error reaches onFailure and any HTTP reply
        // reaches onResponse.
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Network and I/O errors are not delivered on OkHttp's thread but handed to
                // AppExecutors.mainThread, so the callback runs wherever that executor runs its
                // tasks.
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cancel flag is read when the Runnable runs, not when the error
                        // occurs, so a cancel issued between the failure and the posted task still
                        // drops the result.
                        if (!apiRequest.isCanceled()) {
                            // A request may be made with a null callback, or one that is cleared
                            // later; in that case the outcome is silently discarded.
                            if (apiRequest.getApiCallback() != null) {
                                apiRequest.getApiCallback().onFailure(e);
                            }
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                // string() reads the whole response body into memory, and a body can be read only
                // once, so parsing happens here on the worker thread and only the parsed object
                // crosses to the posted task; the HTTP status code is not checked first.
                ApiResponse<Null> apiResponse = ApiResponse.parse(response.body().string(), Api.TYPE_TOKEN_NULL);

                // The already-parsed response is captured by the Runnable, so no I/O runs on the
                // delivery thread.
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!apiRequest.isCanceled()) {
                            if (apiRequest.getApiCallback() != null) {
                                apiRequest.getApiCallback().onResponse(apiResponse);
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * 打印订单
     */
    public static void orderPrintV2(String orderSn, ApiCallback<Null> callback) {

        // Same body as orderPrint plus is_confirm set to the literal string "1", sent to a
        // separate endpoint.
        FormBody requestBody = new FormBody.Builder()
                .add("order_sn", orderSn)
                .add("is_confirm","1")
                .build();

        // Only the URL and the extra form field differ from orderPrint; delivery and cancel
        // handling are identical.
        Request request = new Request.Builder()
                .url(UrlUtils.OrderPrintV2)
                .post(requestBody)
                .build();

        ApiRequest apiRequest = new ApiRequest(request, callback);
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!apiRequest.isCanceled()) {
                            if (apiRequest.getApiCallback() != null) {
                                apiRequest.getApiCallback().onFailure(e);
                            }
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                // Parsed with the shared Null type token, so the caller gets status information
                // but no payload object.
                ApiResponse<Null> apiResponse = ApiResponse.parse(response.body().string(), Api.TYPE_TOKEN_NULL);

                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!apiRequest.isCanceled()) {
                            if (apiRequest.getApiCallback() != null) {
                                apiRequest.getApiCallback().onResponse(apiResponse);
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * 获取蓝牙打印数据
     */
    public static void bluetoothPrint(String orderSn, ApiCallback<OrderPrintData> callback) {

        // Requests the data for a Bluetooth print of one order; the payload is returned to the
        // caller rather than printed here.
        FormBody requestBody = new FormBody.Builder()
                .add("order_sn", orderSn)
                .build();

        Request request = new Request.Builder()
                .url(UrlUtils.BluetoothPrint)
                .post(requestBody)
                .build();

        ApiRequest apiRequest = new ApiRequest(request, callback);
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // The lambda behaves the same as the anonymous Runnable used by the first two
                // methods; only the syntax differs.
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled()) {
                        if (apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                // The anonymous TypeToken subclass keeps the generic type OrderPrintData at
                // runtime, so Gson can build that class inside ApiResponse.parse instead of a
                // generic map.
                ApiResponse<OrderPrintData> apiResponse = ApiResponse.parse(response.body().string(), new TypeToken<OrderPrintData>() {
                });

                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled()) {
                        if (apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
            }
        });
    }


    /**
     * 获取商铺订单
     */
    public static void searchOrder(String pid, Date ctime, int page, int limit, ApiCallback<OrderList> callback) {


        // A new formatter per call is needed because SimpleDateFormat keeps mutable state and is
        // not safe to share across threads; it uses the device's default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Only the calendar day survives: four-digit year, two-digit month and two-digit day
        // joined by dashes, with the time of day dropped, so any two Date values on the same local
        // day give the same ctime.
        String start = simpleDateFormat.format(ctime);

        // page and limit are sent as decimal text, so page 2 with limit 20 becomes "2" and "20";
        // their range is not checked here, and zero or negative values go to the server as they
        // are.
        FormBody requestBody = new FormBody.Builder()
                .add("pid", pid)
                .add("ctime", start)
                .add("page", String.valueOf(page))
                .add("limit", String.valueOf(limit))
                .build();

        Request request = new Request.Builder()
                .url(UrlUtils.SearchOrder)
                .post(requestBody)
                .build();

        ApiRequest apiRequest = new ApiRequest(request, callback);
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!apiRequest.isCanceled()) {
                            if (apiRequest.getApiCallback() != null) {
                                apiRequest.getApiCallback().onFailure(e);
                            }
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                // Parsed into OrderList, the same result type used by getUnlistOrder,
                // getOrderByStatus and getAppointmentOrderStatus.
                ApiResponse<OrderList> apiResponse = ApiResponse.parse(response.body().string(), new TypeToken<OrderList>() {
                });

                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!apiRequest.isCanceled()) {
                            if (apiRequest.getApiCallback() != null) {
                                apiRequest.getApiCallback().onResponse(apiResponse);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 获取商铺订单
     */
    public static void getListOrder(Merchant merchant, int page, int limit, ApiCallback<DailyOrderList> callback) {

        // The pid comes from the Merchant object, so a null merchant throws a NullPointerException
        // here, before any request is built.
        FormBody requestBody = new FormBody.Builder()
                .add("pid", merchant.getPid())
                .add("page", String.valueOf(page))
                .add("limit", String.valueOf(limit))
                .build();


        // Unlike searchOrder, no date is sent; only the merchant id and paging values go to this
        // endpoint.
        Request request = new Request.Builder()
                .url(UrlUtils.GetListOrder)
                .post(requestBody)
                .build();

        ApiRequest apiRequest = new ApiRequest(request, callback);
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!apiRequest.isCanceled()) {
                            if (apiRequest.getApiCallback() != null) {
                                apiRequest.getApiCallback().onFailure(e);
                            }
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                // Parsed into DailyOrderList rather than OrderList, matching the result type
                // declared by the callback parameter.
                ApiResponse<DailyOrderList> apiResponse = ApiResponse.parse(response.body().string(), new TypeToken<DailyOrderList>() {
                });

                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!apiRequest.isCanceled()) {
                            if (apiRequest.getApiCallback() != null) {
                                apiRequest.getApiCallback().onResponse(apiResponse);
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * 获取商铺订单
     */
    public static void searchOrdersn(Merchant merchant, int page, int limit,String orderSn, ApiCallback<DailyOrderList> callback) {

        // Same paging fields as getListOrder plus order_sn; the order number is sent as given,
        // with no trimming or empty check here.
        FormBody requestBody = new FormBody.Builder()
                .add("pid", merchant.getPid())
                .add("page", String.valueOf(page))
                .add("limit", String.valueOf(limit))
                .add("order_sn",orderSn)
                .build();


        Request request = new Request.Builder()
                .url(UrlUtils.SearchOrdersn)
                .post(requestBody)
                .build();

        // Each call makes its own ApiRequest, so cancelling one search does not affect another
        // that is still in flight.
        ApiRequest apiRequest = new ApiRequest(request, callback);
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled()) {
                        if (apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                // Shares the DailyOrderList result type with getListOrder, so the same display
                // code can consume both.
                ApiResponse<DailyOrderList> apiResponse = ApiResponse.parse(response.body().string(), new TypeToken<DailyOrderList>() {
                });

                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled()) {
                        if (apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
            }
        });
    }


    /**
     * 获取未打印订单
     */
    public static void getUnlistOrder(Merchant merchant, int page, int limit, ApiCallback<OrderList> callback) {

        // The body has the same shape as getListOrder; only the endpoint and the parsed result
        // type differ.
        FormBody requestBody = new FormBody.Builder()
                .add("pid", merchant.getPid())
                .add("page", String.valueOf(page))
                .add("limit", String.valueOf(limit))
                .build();


        Request request = new Request.Builder()
                .url(UrlUtils.GetUnListOrder)
                .post(requestBody)
                .build();

        // As in every method here, the caller receives no handle back, so any cancel must go
        // through state reachable from the callback side.
        ApiRequest apiRequest = new ApiRequest(request, callback);
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled()) {
                        if (apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                // The unprinted list comes back as OrderList, not DailyOrderList, even though the
                // request fields match getListOrder.
                ApiResponse<OrderList> apiResponse = ApiResponse.parse(response.body().string(), new TypeToken<OrderList>() {
                });

                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled()) {
                        if (apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
            }
        });
    }


    /**
     * 获取商铺订单
     */
    public static void getOrderByStatus(String pid, int type, int page, int limit, ApiCallback<OrderList> callback) {

        // type is an int sent as its decimal string; this code does not limit its values, so which
        // numbers are meaningful is decided by the server.
        FormBody requestBody = new FormBody.Builder()
                .add("pid", pid)
                .add("type", String.valueOf(type))
                .add("page", String.valueOf(page))
                .add("limit", String.valueOf(limit))
                .build();

        Request request = new Request.Builder()
                .url(UrlUtils.GetOrderByStatus)
                .post(requestBody)
                .build();

        ApiRequest apiRequest = new ApiRequest(request, callback);
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled()) {
                        if (apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                // Parsing runs before the cancel check, so a cancelled request still reads and
                // parses its full body.
                ApiResponse<OrderList> apiResponse = ApiResponse.parse(response.body().string(), new TypeToken<OrderList>() {
                });

                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled()) {
                        if (apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
            }
        });
    }

    /**
     * 预约订单 状态列表
     */
    public static void getAppointmentOrderStatus(String pid, int type, int page, int limit, ApiCallback<OrderList> callback) {

        // Same four fields as getOrderByStatus, sent to the appointment-order status endpoint.
        FormBody requestBody = new FormBody.Builder()
                .add("pid", pid)
                .add("type", String.valueOf(type))
                .add("page", String.valueOf(page))
                .add("limit", String.valueOf(limit))
                .build();

        Request request = new Request.Builder()
                .url(UrlUtils.GetAppointmentOrderStatus)
                .post(requestBody)
                .build();

        // The wrapper is created before enqueue so that both callback branches below can read it,
        // since the anonymous classes can capture only effectively final locals.
        ApiRequest apiRequest = new ApiRequest(request, callback);
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled()) {
                        if (apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                // Returns OrderList, so appointment listings share their result type with the
                // other status and search lists.
                ApiResponse<OrderList> apiResponse = ApiResponse.parse(response.body().string(), new TypeToken<OrderList>() {
                });

                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled()) {
                        if (apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
            }
        });
    }

    /**
     * 获取预约订单数量
     */
    public static void getAppointmentOrderCount(String pid, ApiCallback<AppointmentOrderCount> callback) {

        // Only the merchant id is sent, with no paging, because the reply is a single count object
        // rather than a list.
        FormBody requestBody = new FormBody.Builder()
                .add("pid", pid)
                .build();

        Request request = new Request.Builder()
                .url(UrlUtils.GetAppointmentOrderCount)
                .post(requestBody)
                .build();

        ApiRequest apiRequest = new ApiRequest(request, callback);
        // The failure path is reached only when no HTTP reply is received; an error reply from the
        // server still goes through onResponse and ApiResponse.parse.
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled()) {
                        if (apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                // The payload is parsed into AppointmentOrderCount through its own TypeToken.
                ApiResponse<AppointmentOrderCount> apiResponse = ApiResponse.parse(response.body().string(), new TypeToken<AppointmentOrderCount>() {
                });

                // Delivery follows the same rule as every other method: the response is passed on
                // only if the request is not cancelled and a callback is still present.
                AppExecutors.getInstance().mainThread(() -> {
                    if (!apiRequest.isCanceled()) {
                        if (apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
            }
        });
    }
}
