/*
 * Wraps the seller-side HTTP endpoints for goods, categories, business status, version checks and
 * appointment settings as static methods that each build an OkHttp request and enqueue it on the
 * shared client from HttpClientManager. Two callback styles coexist. Methods taking HMCallback
 * forward the raw Response or IOException straight from OkHttp's worker thread, leaving body
 * reading and thread switching to the caller. Methods taking ApiCallback pair the request with the
 * callback in an ApiRequest, read and parse the body with ApiResponse.parse off the main thread,
 * then post the result to the main thread through AppExecutors. That result is delivered only if
 * the ApiRequest is not canceled and still holds a callback.
 */
package com.ralbevex.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.ralbevex.bean.AppVersion;
import com.ralbevex.bean.Category;
import com.ralbevex.bean.Merchant;
import com.ralbevex.bean.ShopManageInfo;
import com.ralbevex.bean.StallStatus;
import com.ralbevex.manager.HttpClientManager;
import com.ralbevex.repository.HMCallback;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.UrlUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Holds no fields and every method is static, so calls share nothing but the client singleton and
 * may be issued in any order or concurrently.
 */
public class IndexApi {

    /**
     * 获取摊位商品
     * @param merchant 摊位商户
     * @param cid 类型ID，小于等于0时不传
     * @param keyword 搜索关键字
     * @param page 页码
     * @param pageSize 每页数量（请求中固定为1000）
     * @param hmCallback
     */
    public static void getListGoods(Merchant merchant, int cid, String keyword, int page, int pageSize, HMCallback hmCallback) {
        // A builder is kept rather than a chained build so that cid can be appended only when it
        // is meaningful.
        FormBody.Builder formBuilder = new FormBody.Builder();
        // merchant must be non-null because its pid is read here; page is sent as its decimal
        // text, so page 2 becomes "2".
        formBuilder.add("pid", merchant.getPid())
                .add("keyword", keyword)
                .add("page", page + "")
                .add("limit", "1000");
        // With cid = 0 the body carries just pid, keyword, page and limit; with cid = 5 it also
        // carries cid=5.
        if (cid > 0) {
            formBuilder.add("cid", String.valueOf(cid));
        }
        FormBody body = formBuilder.build();
        Request request = new Request.Builder()
                .url(UrlUtils.getListGoods)
                .post(body)
                .build();
        // enqueue returns at once, and the callbacks below fire later on an OkHttp worker thread,
        // not on the caller's thread.
        Call call = HttpClientManager.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Forwarded on the worker thread, so an HMCallback that touches views must switch
                // to the main thread itself.
                hmCallback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The Response is passed on unread, so the HMCallback owns its body and must read
                // or close it.
                hmCallback.onResponse(response);
            }
        });
    }

    /**
     * 编辑商品
     * @param list 编辑列表
     * @param callback
     */
    public static void editGoods(final JSONArray list, ApiCallback<Boolean> callback) {
        // The whole array travels as one form field holding its JSON text, which FormBody
        // URL-encodes.
        FormBody body = new FormBody.Builder()
                .add("list", list.toString())
                .build();

        Request request = new Request.Builder()
                .url(UrlUtils.EidtGoods)
                .post(body)
                .build();

        // ApiRequest ties the request to the callback so delivery can be suppressed if the request
        // is marked canceled before the posted runnable runs.
        final ApiRequest apiRequest = new ApiRequest(request, callback);

        Call call = HttpClientManager.getInstance().newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                // The failure is moved to the main thread so ApiCallback implementations may
                // update the UI directly.
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cancel check runs inside the runnable, not before posting, so a
                        // cancellation that lands between network completion and main-thread
                        // execution still stops delivery.
                        if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Read here on the worker thread because string() blocks on network I/O; it also
                // consumes the body, so it can be read only once.
                String json = response.body().string();
                // The anonymous TypeToken subclass keeps the generic Boolean type at runtime so
                // ApiResponse.parse knows what the data should become.
                final ApiResponse<Boolean> apiResponse = ApiResponse.parse(json, new TypeToken<Boolean>() {
                });
                // Parsing has already finished off the main thread, so only the cheap callback
                // dispatch is posted.
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });

            }
        });
    }

    /**
     * 删除商品
     * @param id 删除id，用逗号分隔
     * @param behavior 参数 0 删除摊位商品，1 回收站里的商品
     * @param hmCallback
     */
    public static void delGoods(String id, int behavior, HMCallback hmCallback) {

        // ids is sent exactly as given, for example "3,7,9", and behavior is turned into "0" or
        // "1".
        FormBody body = new FormBody.Builder()
                .add("ids", id)
                .add("behavior", String.valueOf(behavior))
                .build();

        Request request = new Request.Builder()
                .url(UrlUtils.DelGoods)
                .post(body)
                .build();

        // Same raw-forwarding pattern as getListGoods: no ApiRequest, no parsing and no thread
        // switch.
        Call call = HttpClientManager.getInstance().newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                hmCallback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The caller receives the unread Response and decides how to interpret the
                // deletion result.
                hmCallback.onResponse(response);
            }
        });
    }


    /**
     * 获取摊位下商品分类
     * @param merchant
     * @param apiCallback
     */
    public static void getShopClass(Merchant merchant, ApiCallback<List<Category>> apiCallback) {
        // Queries the categories under the merchant's business scope by sending its pid together
        // with scope_business as parentid.
        getListClass(merchant.getPid(), merchant.getScope_business(), apiCallback);
    }

    /**
     * 获取商品分类
     * @param apiCallback
     */
    public static void getListClass(ApiCallback<List<Category>> apiCallback) {
        // The empty pid is dropped by the private overload, so this request carries only
        // parentid="0".
        getListClass("", "0", apiCallback);
    }

    /**
     * 获取分类相关方法
     * @param pid 摊位商户id
     * @param parentid 分类ID
     * @param apiCallback 回调
     */
    private static void getListClass(String pid, String parentid, ApiCallback<List<Category>> apiCallback) {

        // Each field is optional, so the form is assembled conditionally rather than chained.
        FormBody.Builder builder = new FormBody.Builder();
        // TextUtils.isEmpty treats null and "" alike, so either omits the field; if both are empty
        // the form body is empty.
        if (!TextUtils.isEmpty(pid)){
            builder.add("pid", pid);
        }
        if (!TextUtils.isEmpty(parentid)) {
            builder.add("parentid", parentid);
        }

        FormBody body = builder.build();

        Request request = new Request.Builder()
                .url(UrlUtils.GetListClass)
                .post(body)
                .build();

        // The ApiRequest lives only inside this call, captured by the callbacks below.
        final ApiRequest apiRequest = new ApiRequest(request, apiCallback);

        Call call = HttpClientManager.getInstance().newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Blocking body read stays on the worker thread, before anything is posted to the
                // main thread.
                String json = response.body().string();
                // The TypeToken captures List<Category> at runtime, which type erasure would
                // otherwise lose, so parse can build Category elements.
                final ApiResponse<List<Category>> apiResponse = ApiResponse.parse(json, new TypeToken<List<Category>>() {
                });
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
            }
        });

    }


    /**
     * 新增类型
     * @param merchant
     * @param name
     * @param apiCallback
     */
    public static void addCategory(Merchant merchant, String name, ApiCallback<String> apiCallback) {
        // The new category's parentid is the merchant's scope_business, the same parent
        // getShopClass sends, tying both calls to one branch.
        FormBody body = new FormBody.Builder()
                .add("pid", merchant.getPid())
                .add("parentid", merchant.getScope_business())
                .add("name", name)
                .build();

        Request request = new Request.Builder()
                .url(UrlUtils.AddCategory)
                .post(body)
                .build();

        // Wraps the String-typed callback so the main-thread runnables can check for cancellation
        // before delivering.
        final ApiRequest apiRequest = new ApiRequest(request, apiCallback);

        Call call = HttpClientManager.getInstance().newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String json = response.body().string();
                // The response data is parsed as a plain String rather than an object.
                final ApiResponse<String> apiResponse = ApiResponse.parse(json, new TypeToken<String>() {
                });
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
            }
        });
    }



    /**
     * 删除类型
     * @param merchant
     * @param idList
     * @param apiCallback
     */
    public static void delCategory(Merchant merchant, List<Integer> idList, ApiCallback<Integer> apiCallback) {
        // A null or empty list returns without sending anything and without calling the callback,
        // so a caller waiting on it gets no answer.
        if (idList == null || idList.isEmpty()) return;

        // Each id is followed by a comma and the last comma is then removed: [4, 12] builds
        // "4,12," and ends as "4,12".
        StringBuilder ids = new StringBuilder();
        // A null element is appended as the text "null", because StringBuilder.append(Object)
        // writes that for null.
        for (Integer id : idList) {
            ids.append(id).append(",");
        }
        // Relies on the early return above: with no ids, length() - 1 would be -1 and deleteCharAt
        // would throw StringIndexOutOfBoundsException.
        ids.deleteCharAt(ids.length() - 1);

        FormBody body = new FormBody.Builder()
                .add("pid", merchant.getPid())
                .add("ids", ids.toString())
                .build();

        Request request = new Request.Builder()
                .url(UrlUtils.DelCategory)
                .post(body)
                .build();

        final ApiRequest apiRequest = new ApiRequest(request, apiCallback);

        Call call = HttpClientManager.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                // The lambda has the same behavior as the anonymous Runnables used by the other
                // ApiCallback methods.
                AppExecutors.getInstance().mainThread(() -> {
                    if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                        apiRequest.getApiCallback().onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String json = response.body().string();
                // The data is parsed as an Integer.
                final ApiResponse<Integer> apiResponse = ApiResponse.parse(json, new TypeToken<Integer>() {
                });
                AppExecutors.getInstance().mainThread(() -> {
                    if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                        apiRequest.getApiCallback().onResponse(apiResponse);
                    }
                });
            }
        });
    }

    /**
     * 添加商品
     * @param merchant
     * @param goods_id 商品ID，为空时不传
     * @param cid 商品分类ID
     * @param gname 商品名称
     * @param price 商品价格
     * @param unit 规格单位
     * @param hmCallback
     */
    public static void addGoods(Merchant merchant, String goods_id, String cid, String gname, String price, String unit, HMCallback hmCallback) {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        // cid, pid, gname, price and unit are always sent; none of them is checked for emptiness.
        formBodyBuilder.add("cid", cid)
                .add("pid", merchant.getPid())
                .add("gname", gname)
                .add("price", price)
                .add("unit", unit);
        // A null or empty goods_id leaves the field out, so the same endpoint is called with or
        // without it; goods_id "15" adds goods_id=15.
        if (!TextUtils.isEmpty(goods_id)) {
            formBodyBuilder.add("goods_id", goods_id);
        }

        FormBody body = formBodyBuilder.build();
        Request request = new Request.Builder()
                .url(UrlUtils.AddGoods)
                .post(body)
                .build();

        // Results go straight to the HMCallback on the worker thread, unparsed.
        Call call = HttpClientManager.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                hmCallback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                hmCallback.onResponse(response);
            }
        });
    }

    /**
     * 编辑分类名称
     * @param pid
     * @param id
     * @param name
     * @param callback
     */
    public static void editGoodsType(int pid, int id, String name, HMCallback callback) {
        // Both ints become decimal strings, so pid 8 and id 21 are sent as "8" and "21".
        FormBody body = new FormBody.Builder()
                .add("pid",  String.valueOf(pid))
                .add("id", String.valueOf(id))
                .add("name", name)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.EditGoodsType)
                .post(body)
                .build();
        // Like the other HMCallback methods, there is no cancellation check, so the callback is
        // always invoked once the call completes or fails.
        Call call = HttpClientManager.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                callback.onResponse(response);
            }
        });

    }


    /**
     * 查询版本更新
     * @param apiCallback
     */
    public static void checkAppVersion(ApiCallback<AppVersion> apiCallback){
        // No method or body is set, so Request.Builder defaults to a GET request.
        Request request = new Request.Builder()
                .url(UrlUtils.checkVersion)
                .build();

        // Even without a body, the request is wrapped so the AppVersion result can be suppressed
        // after cancellation.
        final ApiRequest apiRequest = new ApiRequest(request, apiCallback);

        Call call = HttpClientManager.getInstance().newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                AppExecutors.getInstance().mainThread(() -> {
                    if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                        apiRequest.getApiCallback().onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String json = response.body().string();
                // The data is parsed into an AppVersion object.
                final ApiResponse<AppVersion> apiResponse = ApiResponse.parse(json, new TypeToken<AppVersion>() {
                });
                AppExecutors.getInstance().mainThread(() -> {
                    if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                        apiRequest.getApiCallback().onResponse(apiResponse);
                    }
                });
            }
        });

    }


    /**
     * 开始营业
     * @param pid 摊主ID值
     * @param callback
     */
    public static void openShop(String pid, ApiCallback<Boolean> callback) {
        // Opening is simply closeBusiness with status "0", so both paths share one request shape
        // and callback handling.
        closeBusiness(pid, "0", callback);
    }

    /**
     * 关闭营业
     * @param pid 摊主ID值
     * @param callback
     */
    public static void closeShop(String pid, ApiCallback<Boolean> callback) {
        // Closing passes status "1" to the same method.
        closeBusiness(pid, "1", callback);
    }

    /**
     * 设置营业状态
     * @param pid 摊主ID值
     * @param status "0" 开始营业，"1" 关闭营业
     * @param callback
     */
    public static void closeBusiness(String pid, String status, ApiCallback<Boolean> callback) {
        // status is forwarded verbatim with no validation, so any string the caller passes reaches
        // the server.
        FormBody body = new FormBody.Builder()
                .add("pid",  pid)
                .add("status", status)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.CloseBusinessV2)
                .post(body)
                .build();


        // The Boolean callback is wrapped so results after a cancellation are dropped on the main
        // thread.
        final ApiRequest apiRequest = new ApiRequest(request, callback);
        Call call = HttpClientManager.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read before the thread switch because string() performs blocking
                // I/O.
                String json = response.body().string();
                final ApiResponse<Boolean> apiResponse = ApiResponse.parse(json, new TypeToken<Boolean>() {
                });
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
            }
        });
    }


    /**
     * 获取店铺今日营业状态，营业额等信息
     * @param pid  摊主ID值
     * @param callback
     */
    public static void getShopManageInfo(String pid, ApiCallback<ShopManageInfo> callback){
        // pid is the only field sent, with no emptiness check.
        FormBody body = new FormBody.Builder()
                .add("pid", pid)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.GetShopManageInfo)
                .post(body)
                .build();


        final ApiRequest apiRequest = new ApiRequest(request, callback);
        Call call = HttpClientManager.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String json = response.body().string();
                // The data is parsed into a ShopManageInfo object.
                final ApiResponse<ShopManageInfo> apiResponse = ApiResponse.parse(json, new TypeToken<ShopManageInfo>() {
                });
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
            }
        });

    }

    /**
     * 查询是否需要登录
     * @param pid  摊主ID值
     * @param callback
     */
    public static void checkStatus(int pid, ApiCallback<StallStatus> callback) {
        // The int pid is sent as its decimal text, for example 42 becomes "42".
        FormBody body = new FormBody.Builder()
                .add("pid",  String.valueOf(pid) )
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.CheckStatus)
                .post(body)
                .build();


        final ApiRequest apiRequest = new ApiRequest(request, callback);
        Call call = HttpClientManager.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                            apiRequest.getApiCallback().onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String json = response.body().string();
                // The data is parsed into a StallStatus object.
                final ApiResponse<StallStatus> apiResponse = ApiResponse.parse(json, new TypeToken<StallStatus>() {
                });
                AppExecutors.getInstance().mainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!apiRequest.isCanceled() && apiRequest.getApiCallback() != null){
                            apiRequest.getApiCallback().onResponse(apiResponse);
                        }
                    }
                });
            }
        });
    }

    /**
     * 获取摊位可预约时间
     */
    public static void getShopTime(int pid, String sname, String marketid, String start_time, HMCallback callback) {
        // All four fields are always sent, and start_time goes out in whatever text form the
        // caller supplies.
        FormBody body = new FormBody.Builder()
                .add("pid", String.valueOf(pid))
                .add("sname", sname)
                .add("marketid", marketid)
                .add("start_time", start_time)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.GetShopTime)
                .post(body)
                .build();
        // Raw-forwarding style: the HMCallback receives the unread Response on the worker thread.
        Call call = HttpClientManager.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                callback.onResponse(response);
            }
        });
    }


    /**
     * 设置接受预约
     * @param pid 摊主id
     * @param is_appointment 是否接受预约，参数为1或0，1表示为接受预约，0表示为不接受预约
     * @param callback
     */
    public static void editShopStatus(int pid, String is_appointment, HMCallback callback) {
        // is_appointment is passed through as text with no check that it is "1" or "0".
        FormBody body = new FormBody.Builder()
                .add("pid", String.valueOf(pid))
                .add("is_appointment", is_appointment)
                .build();
        Request request = new Request.Builder()
                .url(UrlUtils.EditShopStatus)
                .post(body)
                .build();
        // Shares the raw-forwarding pattern, so the caller must read the body and switch threads
        // itself.
        Call call = HttpClientManager.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                callback.onResponse(response);
            }
        });
    }
}
