/*
 * Sends the merchant account requests (login, logout, SMS codes, registration steps, shop and
 * credential edits, push settings) as asynchronous OkHttp calls through the shared
 * HttpClientManager client. Most methods follow one path: build a form or multipart body, wrap the
 * Request and the caller's ApiCallback in an ApiRequest, and enqueue the call. The body is then
 * parsed on the OkHttp thread with ApiResponse.parse and a TypeToken, and the result is posted to
 * the main thread through AppExecutors, where the ApiRequest's cancel flag and callback are
 * checked before delivery. The two HMCallback methods skip parsing and the main-thread hop and
 * pass the raw Response or exception straight through. logout chains an updatePush call once its
 * own response arrives.
 */
package com.ralbevex.api;

import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.ralbevex.bean.AuthenticationPicturePath;
import com.ralbevex.bean.ItemMarket;
import com.ralbevex.bean.LicensePicturePath;
import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.HttpClientManager;
import com.ralbevex.repository.HMCallback;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds only static methods and no fields. Each call builds its own Request and ApiRequest, so
 * concurrent calls share nothing here beyond the HttpClientManager and AppExecutors singletons.
 */
public class UserApi {
    /**
     * 用户登录
     *
     * @param phone        用户手机
     * @param password     用户密码
     * @param deviceNumber 设备号
     * @param apiCallback  登录请求回调
     * @return ApiRequest
     */
    public static ApiRequest<Merchant> login(String phone, String password, String deviceNumber,
                                             ApiCallback<Merchant> apiCallback) {
        // Builds an application/x-www-form-urlencoded body. FormBody keeps the fields in the order
        // they are added.
        RequestBody body = new FormBody.Builder()
                .add("phone", phone)
                .add("password", password)
                .add("device_number", "")
                .build();
        // The URL is the API_PATH base with the method name User.UserLogin appended. The other
        // methods here each take a single UrlUtils constant instead.
        Request request = new Request.Builder()
                .url(UrlUtils.API_PATH + "User.UserLogin")
                .post(body)
                .build();
        // The ApiRequest pairs the request with the caller's callback and is returned, so the
        // caller can cancel it to suppress delivery. It is final because the anonymous callbacks
        // below capture it.
        final ApiRequest<Merchant> apiRequest = new ApiRequest<>(request, apiCallback);
        // enqueue returns at once and runs the call on OkHttp's dispatcher threads, so onFailure
        // and onResponse below never run on the main thread.
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                // Posts to the main thread so the ApiCallback may update UI. The exception
                // parameter is final so this Runnable can capture it.
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cancel flag and the callback are read when the Runnable runs, not
                        // when the network call ends. A request cancelled in the gap between the
                        // two still gets no callback.
                        if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // string() reads the whole body into memory on this background thread. The status
                // code is never checked, so a body sent with an HTTP error status goes through
                // parse just like a success body; only transport errors reach onFailure.
                String json = response.body().string();
                // The anonymous TypeToken subclass keeps the generic type Merchant at runtime, so
                // Gson inside ApiResponse.parse can build the payload. Parsing happens here,
                // before the hop, which keeps JSON work off the main thread.
                final ApiResponse<Merchant> apiResponse = ApiResponse.parse(json, new TypeToken<Merchant>() {
                });
                // Only the already-parsed ApiResponse crosses threads. The Response object itself
                // is not touched after string() above.
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same gate as the failure path, so a cancelled request receives neither
                        // onFailure nor onResponse.
                        if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
            }
        });
        // Returned before the call completes. Results reach the caller only through apiCallback,
        // never through this return value.
        return apiRequest;
    }

    /**
     * 登录
     *
     * @param phone
     * @param password
     * @param deviceNumber
     */
    public static void login(String phone, String password, String deviceNumber, final HMCallback hmCallback) {
        // Sends the same form to the same endpoint as the ApiCallback overload; only the handling
        // of the result differs.
        RequestBody body = new FormBody.Builder()
                .add("phone", phone)
                .add("password", password)
                .add("device_number", "")
                .build();
        // The URL is built exactly as in the other login overload, so a change to one endpoint
        // path must be made in both places.
        Request request = new Request.Builder()
                .url(UrlUtils.API_PATH + "User.UserLogin")
                .post(body)
                .build();
        // No ApiRequest is created, so this call cannot be suppressed through a cancel flag.
        // hmCallback must be non-null, or the callbacks below throw NullPointerException.
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                // Runs directly on OkHttp's background thread. Any UI work in hmCallback has to
                // switch threads itself.
                hmCallback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The raw Response is handed over unread, so reading the body and checking the
                // status are both left to hmCallback.
                hmCallback.onResponse(response);
            }
        });
    }

    /**
     * 退出登陆
     *
     * @param pid         用户iD
     * @param apiCallback 退出登陆请求回调
     * @return ApiRequest
     */
    public static ApiRequest<Null> logout(final String pid, ApiCallback<Null> apiCallback) {
        // pid is sent as text here and is also captured by the response callback below, which
        // converts it to an int for the push reset.
        RequestBody body = new FormBody.Builder()
                .add("pid", pid)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.LoginOut)
                .post(body)
                .build();
        // As with login, this ApiRequest is returned to the caller, so logout is one of the two
        // methods in this class whose delivery can be cancelled.
        final ApiRequest<Null> apiRequest = new ApiRequest<>(request, apiCallback);
        // Both outcomes are handled below. The push reset is chained only on a response, so a
        // network failure skips it.
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Delivery of the failure is gated the same way as every ApiCallback
                        // method in this class.
                        if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Uses the shared Api.TYPE_TOKEN_NULL token rather than creating an anonymous
                // TypeToken, as updatePush does for the same Null payload type.
                final ApiResponse<Null> apiResponse = ApiResponse.parse(response.body().string(), Api.TYPE_TOKEN_NULL);
                // The logout result is posted to the main thread first. The updatePush call below
                // then starts right away on this OkHttp thread, without waiting for that delivery
                // and without checking what the parsed response says. Integer.valueOf(pid) throws
                // NumberFormatException if pid is not a decimal integer.
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling the returned ApiRequest only stops this delivery; it has no
                        // effect on the chained updatePush call.
                        if (!apiRequest.isCanceled() && apiRequest.getApiCallback() != null) {
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
                //退出登录的时候，同时更新推送配置
                UserApi.updatePush(Integer.valueOf(pid), "0", "0", new ApiCallback<Null>() {
                    // Both callback methods are empty, so the outcome of the push reset, success
                    // or failure, is discarded.
                    @Override
                    public void onFailure(IOException e) {

                    }

                    @Override
                    public void onResponse(ApiResponse<Null> response) {

                    }
                });
            }
        });
        // The caller gets this handle while both the logout call and any later push reset are
        // still pending.
        return apiRequest;
    }

    /**
     * 发送短信验证码
     *
     * @param phone
     * @param apiCallback
     */
    public static void postYzm(String phone, ApiCallback<String> apiCallback) {
        // Only the phone number is sent, and the result is typed as String.
        RequestBody body = new FormBody.Builder()
                .add("phone", phone)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.postyzm)
                .post(body)
                .build();
        // The ApiRequest is used only for the delivery check and is never returned, so no caller
        // can cancel this call. In practice only a null callback stops delivery.
        final ApiRequest<String> apiRequest = new ApiRequest<>(request, apiCallback);
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                // Failures such as no network or a timeout arrive here as IOException and are
                // forwarded to the main thread unchanged.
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
                // The body is read in full before parsing, so a slow response keeps this OkHttp
                // thread busy until it ends.
                String json = response.body().string();
                // The payload is parsed as a plain String, so ApiResponse.parse must find text in
                // the data part for the result to be set.
                final ApiResponse<String> apiResponse = ApiResponse.parse(json, new TypeToken<String>() {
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
     * 注册校验短信验证码
     *
     * @param phone
     * @param yzm
     * @param apiCallback
     */
    public static void checkYzm(String phone, String yzm, ApiCallback<Boolean> apiCallback) {
        // The code the user typed is sent under the key yzm; addReg12 and modifyPhone use the same
        // key.
        RequestBody body = new FormBody.Builder()
                .add("phone", phone)
                .add("yzm", yzm)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.checkyzm)
                .post(body)
                .build();
        // This ApiRequest is not returned, so delivery is gated only by the callback being
        // non-null.
        final ApiRequest<Boolean> apiRequest = new ApiRequest<>(request, apiCallback);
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
                // The payload is parsed as Boolean, so callers read the server's verdict from the
                // ApiResponse rather than from the HTTP status.
                final ApiResponse<Boolean> apiResponse = ApiResponse.parse(json, new TypeToken<Boolean>() {
                });
                // The result crosses to the main thread in its final parsed form; no further
                // conversion happens there.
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
     * Posts the merchant's pid along with the new shop name, business scope, address and market
     * id, and parses the result as Boolean. merchant must be non-null because its pid is read
     * while the form is built.
     */
    public static void editShopInfo(final Merchant merchant, String shopName,
                                    String rangeBusiness,
                                    String detailedAddress,
                                    String marketId,
                                    ApiCallback<Boolean> apiCallback) {
        // The argument names map onto different server keys: rangeBusiness becomes scope_business
        // and detailedAddress becomes address. addReg12 uses these same keys.
        RequestBody body = new FormBody.Builder()
                .add("pid", merchant.getPid())
                .add("sname", shopName)
                .add("scope_business", rangeBusiness)
                .add("address", detailedAddress)
                .add("marketid", marketId)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.EditShopInfo)
                .post(body)
                .build();
        // This ApiRequest is not returned, so the caller has no way to cancel the edit once it is
        // sent.
        final ApiRequest<Boolean> apiRequest = new ApiRequest<>(request, apiCallback);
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
                // Parsed as Boolean, like checkYzm and the other edit methods.
                final ApiResponse<Boolean> apiResponse = ApiResponse.parse(json, new TypeToken<Boolean>() {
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
     * 注册保存基本信息
     *
     * @param realName     姓名
     * @param phone        手机号码
     * @param password     密码
     * @param verification 验证码
     * @param shopName     实体店铺名称
     * @param  rangeBusiness 经营范围
     * @param detailedAddress 经营地址
     * @param marketId        市场id
     * @param apiCallback     注册回调
     */
    public static void addReg12(String realName,
                                String phone,
                                String password,
                                String verification,
                                String shopName,
                                String rangeBusiness,
                                String detailedAddress,
                                String marketId,
                                ApiCallback<Integer> apiCallback) {
        // The SMS code travels in the same form as the account and shop fields, under the same yzm
        // key that checkYzm uses.
        RequestBody body = new FormBody.Builder()
                .add("real_name", realName)
                .add("phone", phone)
                .add("password", password)
                .add("yzm", verification)
                .add("sname", shopName)
                .add("scope_business", rangeBusiness)
                .add("address", detailedAddress)
                .add("marketid", marketId)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.addReg12)
                .post(body)
                .build();
        // Built only for the delivery check; it is not returned, so the caller cannot cancel the
        // registration request.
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
                // The payload is parsed as Integer, which the caller receives inside the
                // ApiResponse on the main thread.
                final ApiResponse<Integer> apiResponse = ApiResponse.parse(json, new TypeToken<Integer>() {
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
     * 保存照相资质认证的图片
     *
     * @param pid
     * @param file
     * @param cardPic
     * @param apiCallback
     */
    public static void addReg3(String pid, File file, File cardPic,
                               ApiCallback<AuthenticationPicturePath> apiCallback) {
        // MultipartBody.FORM sets the multipart/form-data type, which lets file parts and plain
        // fields share one body.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        //上传图片
        if (file != null) {
            // MediaType.parse() 里面是上传的文件类型。
            RequestBody body = RequestBody.create(MediaType.parse("image/jpg;charset=utf-8"), file);
            // The file's own name becomes the part's filename. The content type is always
            // image/jpg, whatever the file actually holds.
            String filename = file.getName();
            // 参数分别为， 请求key ，文件名称 ， RequestBody
            builder.addFormDataPart("pic", filename, body);
        }
        //上传图片
        if (cardPic != null) {
            // MediaType.parse() 里面是上传的文件类型。
            RequestBody body = RequestBody.create(MediaType.parse("image/jpg;charset=utf-8"), cardPic);
            // Each file part is optional. With both files null, the body carries only pid.
            String filename = cardPic.getName();
            // 参数分别为， 请求key ，文件名称 ， RequestBody
            builder.addFormDataPart("card_pic", filename, body);
        }
        //添加参数
        builder.addFormDataPart("pid", String.valueOf(pid));
        // Building a multipart body with no parts throws IllegalStateException, but the pid part
        // above is always added, so this never fails for lack of parts. String.valueOf on a null
        // pid produces the text null rather than throwing.
        RequestBody requestBody = builder.build();
        // The multipart body is sent as a POST. OkHttp streams the files while sending, so they
        // must still exist when the call runs, not just when this method is called.
        Request request = new Request.Builder()
                .url(UrlUtils.addReg3)
                .post(requestBody)
                .build();

        // This ApiRequest is not returned, so the upload cannot be cancelled from the caller's
        // side.
        final ApiRequest<AuthenticationPicturePath> apiRequest = new ApiRequest<>(request, apiCallback);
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
                // The payload is parsed into AuthenticationPicturePath, using the same anonymous
                // TypeToken approach as the other methods.
                final ApiResponse<AuthenticationPicturePath> apiResponse = ApiResponse
                        .parse(json, new TypeToken<AuthenticationPicturePath>() {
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
     * 保存照相资质认证的图片
     *
     * @param pid
     * @param file
     * @param food
     * @param apiCallback
     */
    public static void addReg4(String pid, File file, File food,
                               ApiCallback<LicensePicturePath> apiCallback) {
        // Same structure as addReg3, but the two optional files go under the keys business_license
        // and food_license.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        //上传图片
        if (file != null) {
            // MediaType.parse() 里面是上传的文件类型。
            RequestBody body = RequestBody.create(MediaType.parse("image/jpg;charset=utf-8"), file);
            // The file's own name is sent, and the image/jpg type is fixed regardless of the
            // file's real format.
            String filename = file.getName();
            // 参数分别为， 请求key ，文件名称 ， RequestBody
            builder.addFormDataPart("business_license", filename, body);
        }
        //上传图片
        if (food != null) {
            // MediaType.parse() 里面是上传的文件类型。
            RequestBody body = RequestBody.create(MediaType.parse("image/jpg;charset=utf-8"), food);
            // If food is null, only the business_license part (if any) and pid are sent.
            String filename = food.getName();
            // 参数分别为， 请求key ，文件名称 ， RequestBody
            builder.addFormDataPart("food_license", filename, body);
        }

        //添加参数
        builder.addFormDataPart("pid", String.valueOf(pid));

        // pid is always added above, so build() always has at least one part.
        RequestBody requestBody = builder.build();

        // The request is a POST to UrlUtils.addReg4, which is separate from the addReg3 endpoint
        // even though the body shape is the same.
        Request request = new Request.Builder()
                .url(UrlUtils.addReg4)
                .post(requestBody)
                .build();

        // The upload's handle stays inside this method and is not returned.
        final ApiRequest<LicensePicturePath> apiRequest = new ApiRequest<>(request, apiCallback);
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
                // The payload is parsed into LicensePicturePath.
                final ApiResponse<LicensePicturePath> apiResponse = ApiResponse
                        .parse(json, new TypeToken<LicensePicturePath>() {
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
     * 获取运营商市场列表
     *
     * @param apiCallback
     */
    public static void getListMarket(ApiCallback<List<ItemMarket>> apiCallback) {
        // There is no body and no post() call, so OkHttp sends a GET to UrlUtils.market.
        Request request = new Request.Builder()
                .url(UrlUtils.market)
                .build();
        // The ApiRequest is not returned, so a screen that closes cannot cancel this fetch; a null
        // callback is the only thing that stops delivery.
        final ApiRequest<List<ItemMarket>> apiRequest = new ApiRequest<>(request, apiCallback);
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
                // The TypeToken keeps List<ItemMarket>, so Gson builds ItemMarket objects instead
                // of generic maps for each entry.
                final ApiResponse<List<ItemMarket>> apiResponse = ApiResponse.parse(json, new TypeToken<List<ItemMarket>>() {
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
     * 忘记密码 设置新密码
     *
     * @param phone
     * @param newpwd
     * @param apiCallback
     */
    public static void setPassword(String phone,
                                   String newpwd,
                                   ApiCallback<List<Object>> apiCallback) {
        // The form has two fields: the phone number that identifies the account, and newpwd.
        RequestBody body = new FormBody.Builder()
                .add("phone", phone)
                .add("newpwd", newpwd)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.setPassword)
                .post(body)
                .build();
        // Not returned to the caller, like the other void methods here.
        final ApiRequest<List<Object>> apiRequest = new ApiRequest<>(request, apiCallback);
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
                // With List<Object> as the type, Gson fills the list with its default types (maps,
                // numbers as doubles, strings, lists) for whatever the data holds.
                final ApiResponse<List<Object>> apiResponse = ApiResponse.parse(json, new TypeToken<List<Object>>() {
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
     * 修改手机
     *
     * @param merchant
     * @param newPhone
     * @param yzm
     * @param apiCallback
     */
    public static void modifyPhone(Merchant merchant,
                                   String newPhone,
                                   String yzm,
                                   ApiCallback<Boolean> apiCallback) {
        // Both pid and the current phone are read from merchant, so the Merchant passed in must
        // hold the number being replaced. The new number is not written back into merchant here.
        RequestBody body = new FormBody.Builder()
                .add("pid", merchant.getPid())
                .add("oldphone", merchant.getPhone())
                .add("newphone", newPhone)
                .add("yzm", yzm)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.ModifyPhone)
                .post(body)
                .build();
        // This handle is used only for the delivery gate on the main thread.
        final ApiRequest<Boolean> apiRequest = new ApiRequest<>(request, apiCallback);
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
                // The result is parsed as Boolean, so callers must check it before updating any
                // local copy of the phone number.
                final ApiResponse<Boolean> apiResponse = ApiResponse.parse(json, new TypeToken<Boolean>() {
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
     * 修改密码
     *
     * @param merchant
     * @param oldpwd
     * @param newpwd
     * @param apiCallback
     */
    public static void modifyPassword(Merchant merchant,
                                      String oldpwd,
                                      String newpwd,
                                      ApiCallback<Boolean> apiCallback) {
        // Only the pid is read from merchant. The old and new passwords are sent side by side in
        // the same form.
        RequestBody body = new FormBody.Builder()
                .add("pid", merchant.getPid())
                .add("oldpwd", oldpwd)
                .add("newpwd", newpwd)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.ModifyPassword)
                .post(body)
                .build();
        final ApiRequest<Boolean> apiRequest = new ApiRequest<>(request, apiCallback);
        // Runs asynchronously; the caller learns the outcome only through apiCallback on the main
        // thread.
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
                // The result is parsed as Boolean, the same as modifyPhone and editShopInfo.
                final ApiResponse<Boolean> apiResponse = ApiResponse.parse(json, new TypeToken<Boolean>() {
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
     * 更新用户的推送配置
     *
     * @param pid
     * @param phoneType
     * @param pushToken
     * @param apiCallback
     */
    public static void updatePush(
            int pid,
            String phoneType,
            String pushToken,
            ApiCallback<Null> apiCallback) {
        // pid is an int here and is converted to text for the form. logout calls this method with
        // both phoneType and pushToken set to the string 0.
        RequestBody body = new FormBody.Builder()
                .add("pid", String.valueOf(pid))
                .add("phoneType", phoneType)
                .add("pushToken", pushToken)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.UpdatePush)
                .post(body)
                .build();
        // When called from logout, the callback is a no-op object, so this delivery still runs on
        // the main thread but has no effect.
        final ApiRequest<Null> apiRequest = new ApiRequest<>(request, apiCallback);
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
                // This method creates its own TypeToken<Null> instead of using the shared
                // Api.TYPE_TOKEN_NULL that logout uses.
                final ApiResponse<Null> apiResponse = ApiResponse.parse(json, new TypeToken<Null>() {
                });
                // Delivery still goes through the cancel and null checks, although this ApiRequest
                // never leaves the method.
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
     * 获取是否展开 推送功能界面
     *
     * @param pid
     */
    public static void pushExamine(String pid, final HMCallback hmCallback) {
        // Sends only pid. The answer comes back as a raw Response for hmCallback to read.
        RequestBody body = new FormBody.Builder()
                .add("pid", pid)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.PushExamine)
                .post(body)
                .build();
        // No ApiRequest is created, so nothing can suppress the callbacks once the call is
        // enqueued.
        HttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                // Runs on the OkHttp thread. hmCallback must be non-null and must handle any
                // thread switch itself.
                hmCallback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is neither read nor closed here, so reading it is left to hmCallback.
                hmCallback.onResponse(response);
            }
        });
    }
}
