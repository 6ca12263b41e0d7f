/*
 * Keeps the signed-in merchant record in step across the local database, MerchantManager and the
 * server. It is one shared instance whose constructor watches the DAO's merchant LiveData for as
 * long as the repository lives. Each non-null row it receives is republished as an IMMerchant and
 * becomes the edit holder that the update* methods change and send through editMerchant. Login,
 * the appointment calls and submit are built on NetworkBoundResource or PostResource and return a
 * LiveData<Resource> that moves from loading to success or error; on success the returned merchant
 * is written back with insert on the disk executor. Photo uploads read the current database value,
 * post the files, then merge the returned picture paths into MerchantManager's merchant and store
 * it in both places.
 */
package com.ralbevex.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.IndexApi;
import com.ralbevex.api.UserApi;
import com.ralbevex.bean.AuthenticationPicturePath;
import com.ralbevex.bean.Category;
import com.ralbevex.bean.ExamineStatus;
import com.ralbevex.bean.ItemMarket;
import com.ralbevex.bean.LicensePicturePath;
import com.ralbevex.bean.Merchant;
import com.ralbevex.db.MerchantDao;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.message.model.IMMerchant;
import com.ralbevex.netease.AuthPreferences;
import com.ralbevex.netease.DemoCache;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.log.LogUtils;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import okhttp3.Response;

/**
 * Merger of all data
 */
public class MerchantRepository {
    private static final String TAG = "MerchantRepository";
    /**
     * Log tag for the IM login callbacks in nimLogin.
     */
    private static final String AVCHAT_TAG = "[AVCHAT]" + TAG;

    /**
     * Created lazily by getInstance; once it exists, the arguments of later getInstance calls have
     * no effect.
     */
    private static MerchantRepository sInstance;
    private MerchantDao merchantDao;
    /**
     * Taken from the DAO once, in the constructor. uploadReg3, uploadReg4 and submit read its
     * current value synchronously, so it is null until the database has emitted at least once.
     */
    private LiveData<Merchant> merchantLiveData;
    /**
     * Written only by the constructor's observer; getIMMerchant hands out this same instance every
     * time.
     */
    private MutableLiveData<IMMerchant> imMerchantLiveData;
    private AppExecutors executors;
    /**
     * Last non-null merchant from the database. The update* methods change it and send the whole
     * object, so several edits build on each other until the next database emission replaces it.
     */
    private Merchant editMerchantHolder;

    /**
     * Synchronized so that two threads calling this for the first time still create only one
     * repository.
     */
    public static synchronized MerchantRepository getInstance(MerchantDao merchantDao, AppExecutors executors) {
        if (sInstance == null) {
            sInstance = new MerchantRepository(merchantDao, executors);
        }
        return sInstance;
    }

    /**
     * Constructor
     */
    private MerchantRepository(MerchantDao merchantDao, AppExecutors executors) {
        this.merchantDao = merchantDao;
        this.executors = executors;
        merchantLiveData = merchantDao.getMerchant();
        imMerchantLiveData = new MutableLiveData<>();

        // observeForever has no lifecycle owner, so this subscription lasts as long as the
        // repository. Null emissions, such as after clear, are skipped, so the IM value and the
        // edit holder keep the last merchant.
        getMerchant().observeForever(merchant -> {
            if (null == merchant) {
                return;
            }
            // LiveData delivers observer callbacks on the main thread, which is why setValue can
            // be used here instead of postValue.
            imMerchantLiveData.setValue(new IMMerchant(merchant));
            // Rebuilt on every non-null emission, so any holder changes that editMerchant has not
            // yet saved are replaced by the latest stored row.
            editMerchantHolder = new Merchant(merchant);
        });
    }

    public LiveData<Merchant> getMerchant() {
        return merchantLiveData;
    }

    /**
     * 刷新数据
     */
    public LiveData<Resource<Merchant>> refreshMerchant(Merchant merchant) {
        // With a null merchant the caller gets a LiveData that never emits, so no loading, success
        // or error state ever arrives.
        if (merchant == null) {
            return new MutableLiveData<>();
        }
        // Refreshing runs a full login with the stored phone and password, including the IM login,
        // because the two-argument login passes isLogin as true.
        return login(merchant.getPhone(), merchant.getPassword());
    }

    public LiveData<IMMerchant> getIMMerchant() {
        return imMerchantLiveData;
    }

    /**
     * Each update* method does nothing until the database has delivered a merchant. Otherwise it
     * changes the holder and sends the whole record, not just the changed field.
     */
    public void updateCategory(Category category) {
        if (editMerchantHolder != null) {
            // The category id is stored as text, for example id 12 becomes "12", and the category
            // name is written alongside it.
            editMerchantHolder.setScope_business(String.valueOf(category.getId()));
            editMerchantHolder.setClassname(category.getName());
            editMerchant(editMerchantHolder);
        }
    }

    public void updateMarket(ItemMarket market) {
        if (editMerchantHolder != null) {
            editMerchantHolder.setMarketid(market.getMarketidid());
            editMerchantHolder.setEname(market.getEname());
            editMerchant(editMerchantHolder);
        }
    }

    public void updateAddress(String addr) {
        if (editMerchantHolder != null) {
            editMerchantHolder.setAddress(addr);
            editMerchant(editMerchantHolder);
        }
    }

    public void updateStallName(String stallName) {
        if (editMerchantHolder != null) {
            editMerchantHolder.setSname(stallName);
            editMerchant(editMerchantHolder);
        }
    }

    /**
     * Writes the same address field that updateAddress writes.
     */
    public void updateDetailAddress(String detailAddress) {
        if (editMerchantHolder != null) {
            editMerchantHolder.setAddress(detailAddress);
            editMerchant(editMerchantHolder);
        }
    }

    /**
     * 编辑资料
     */
    public void editMerchant(Merchant merchant) {
        // Sends the shop name, business scope, address and market id taken from the given
        // merchant. Local copies change only after the server accepts the edit; on a network
        // failure only a toast is shown.
        UserApi.editShopInfo(merchant, merchant.getSname(),
                merchant.getScope_business(),
                merchant.getAddress(),
                merchant.getMarketid(),
                new ApiCallback<Boolean>() {
                    @Override
                    public void onFailure(IOException e) {
                        ToastManager.getInstance().showToast("网络不给力");
                    }

                    @Override
                    public void onResponse(com.ralbevex.api.ApiResponse<Boolean> response) {
                        // Two checks apply: the transport ret must be 200, then the payload code
                        // must be 0. If either check fails, the server's message is shown and
                        // local data is left unchanged.
                        if (response.getRet() != 200) {
                            ToastManager.getInstance().showToast(response.getMsg());
                            return;
                        }

                        if (response.getData().getCode() != 0) {
                            ToastManager.getInstance().showToast(response.getData().getMsg());
                            return;
                        }

                        // The database insert makes merchantLiveData emit, which in turn refreshes
                        // the IM LiveData and the edit holder through the constructor's observer.
                        MerchantManager.getInstance().saveMerchant(merchant);
                        MerchantRepository.this.insert(merchant);
                    }
                });
    }

    /**
     * 设置预计发货时间
     */
    public LiveData<Resource<Merchant>> setAppointmentDeliveryStartTime(Calendar calendar) {
        // PostResource calls createCall from its own constructor, so the request goes out as soon
        // as this method runs. Observers then see loading, followed by success or error.
        return new PostResource<Merchant>(executors) {
            @Override
            protected void updateDb(@NonNull Merchant merchant) {
                MerchantRepository.this.insert(merchant);
            }

            @NonNull
            @Override
            protected LiveData<ApiResponse<Merchant>> createCall() {
                final MutableLiveData<ApiResponse<Merchant>> result = new MutableLiveData<>();

                // Reads the merchant from MerchantManager rather than from the database LiveData.
                Merchant merchant = MerchantManager.getInstance().loadMerchant();
                if (null == merchant) {
                    // Posting an error response lets observers receive an error Resource instead
                    // of waiting with no answer.
                    result.postValue(new ApiResponse<>(new Exception("状态出错")));
                    return result;
                }

                // The pid is parsed as an Integer, and the time is sent in whole seconds by
                // integer division; for example, 90_500 ms is sent as "90".
                IndexApi.getShopTime(Integer.valueOf(merchant.getPid()),
                        merchant.getSname(),
                        merchant.getMarketid(),
                        String.valueOf(calendar.getTimeInMillis() / 1000),
                        new HMCallback() {
                            @Override
                            public void onFailure(IOException e) {
                                ApiResponse<Merchant> apiResponse = new ApiResponse<>(e);
                                result.postValue(apiResponse);
                            }

                            @Override
                            public void onResponse(Response resp) {
                                ApiResponse<Merchant> apiResponse = new ApiResponse<>(resp);
                                try {
                                    if (apiResponse.isSuccessful()) {
                                        // On success the merchant is marked as being in
                                        // appointment mode and given the same seconds string. It
                                        // then becomes the payload that PostResource passes to
                                        // updateDb.
                                        merchant.setIs_appointment(1);
                                        merchant.setStart_time(String.valueOf(calendar.getTimeInMillis() / 1000));

                                        result.postValue(apiResponse.changeInfo(merchant));
                                    } else {
                                        // Keeps the failure state of the response but carries no
                                        // merchant.
                                        result.postValue(apiResponse.changeInfo(null));
                                    }
                                } catch (Exception e) {
                                    // Any exception thrown while building the result is reported
                                    // to Bugly, and no value is posted for this call.
                                    CrashReport.postCatchedException(e);
                                }
                            }
                        });
                return result;
            }
        }.asLiveData();
    }

    /**
     * 预约模式是否开启
     */
    public LiveData<Resource<Merchant>> setAppointmentOpen(boolean isOpen) {
        // Sends "1" or "0" for the open flag. On success is_appointment becomes 1 or 0 to match,
        // and the merchant is saved through updateDb.
        return new PostResource<Merchant>(executors) {
            @Override
            protected void updateDb(@NonNull Merchant merchant) {
                MerchantRepository.this.insert(merchant);
            }

            @NonNull
            @Override
            protected LiveData<ApiResponse<Merchant>> createCall() {
                final MutableLiveData<ApiResponse<Merchant>> result = new MutableLiveData<>();

                Merchant merchant = MerchantManager.getInstance().loadMerchant();
                if (null == merchant) {
                    result.postValue(new ApiResponse<>(new Exception("状态出错")));
                    return result;
                }

                IndexApi.editShopStatus(Integer.valueOf(merchant.getPid()),
                        isOpen ? "1" : "0",
                        new HMCallback() {
                            @Override
                            public void onFailure(IOException e) {
                                ApiResponse<Merchant> apiResponse = new ApiResponse<>(e);
                                result.postValue(apiResponse);
                            }

                            @Override
                            public void onResponse(Response resp) {
                                ApiResponse<Merchant> apiResponse = new ApiResponse<>(resp);
                                try {
                                    if (apiResponse.isSuccessful()) {
                                        merchant.setIs_appointment(isOpen ? 1 : 0);
                                        // The start time is cleared whether the mode is being
                                        // switched on or off.
                                        merchant.setStart_time("");

                                        result.postValue(apiResponse.changeInfo(merchant));
                                    } else {
                                        result.postValue(apiResponse.changeInfo(null));
                                    }
                                } catch (Exception e) {
                                    CrashReport.postCatchedException(e);
                                }
                            }
                        });
                return result;
            }
        }.asLiveData();
    }

    /**
     * 插入一项
     */
    public void insert(Merchant merchant) {
        // DAO writes run on the disk executor rather than on the caller's thread; callers see the
        // change later through merchantLiveData.
        executors.diskIO(() -> merchantDao.insert(merchant));
    }

    public void clear() {
        // After the rows are deleted, the constructor's observer ignores the null emission, so
        // getIMMerchant keeps showing the last merchant.
        executors.diskIO(() -> merchantDao.deleteAll());
    }


    /**
     * Defaults isLogin to true, so a successful login is followed by an IM login.
     */
    public LiveData<Resource<Merchant>> login(String phone, String password) {
        return login(phone, password, true);
    }

    /**
     * 登录
     */
    public LiveData<Resource<Merchant>> login(String phone, String password, boolean isLogin) {
        // shouldFetch always returns true, so every call goes to the network. While the request
        // runs, the stored merchant is reported as loading; after saveCallResult, the database
        // value is reported as success.
        return new NetworkBoundResource<Merchant, Merchant>(executors) {
            @Override
            protected void saveCallResult(@NonNull Merchant data) {
                MerchantRepository.this.insert(data);
            }

            @Override
            protected boolean shouldFetch(@Nullable Merchant data) {
                return true;
            }

            @NonNull
            @Override
            protected LiveData<Merchant> loadFromDb() {
                return merchantDao.getMerchant();
            }

            @NonNull
            @Override
            protected LiveData<ApiResponse<Merchant>> createCall() {
                final MutableLiveData<ApiResponse<Merchant>> result = new MutableLiveData<>();
                UserApi.login(phone, password, "", new HMCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        ApiResponse<Merchant> apiResponse = new ApiResponse<>(e);
                        result.postValue(apiResponse);
                    }

                    @Override
                    public void onResponse(Response resp) {
                        ApiResponse<Merchant> apiResponse = new ApiResponse<>(resp, new TypeToken<Merchant>() {
                        });
                        if (apiResponse.isSuccessful()) {
                            // Existing rows are deleted before the response is posted, ahead of
                            // the insert that saveCallResult performs later with the new merchant.
                            merchantDao.deleteAll();
                            AuthPreferences.setLogin(true);
                            // save
                            Merchant merchant = apiResponse.body.getData().getInfo();
                            merchant.setPassword(password);

                            // MerchantManager is marked as logged in before the merchant is stored
                            // in it.
                            MerchantManager.getInstance().doneLogin();
                            MerchantManager.getInstance().saveMerchant(merchant, false);

                            // 上报用户名到 Bugly
                            CrashReport.setUserId(merchant.getSname());

                            // The IM login runs only when both accid and token are present,
                            // neither is the literal text "null", and isLogin is true.
                            if (merchant.getAccid() != null &&
                                    merchant.getToken() != null &&
                                    !merchant.getAccid().equals("null") &&
                                    !merchant.getToken().equals("null") &&
                                    isLogin) {
                                // 再登录IM
                                nimLogin(merchant);
                            }
                        }
                        result.postValue(apiResponse);
                    }
                });
                return result;
            }
        }.asLiveData();
    }

    /**
     * IM Login
     */
    private void nimLogin(Merchant merchant) {
        // On success the IM account is recorded in DemoCache and its credentials are saved in
        // AuthPreferences; failures and exceptions only log and show a toast asking the user to
        // log in again.
        RequestCallback<LoginInfo> callback = new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo param) {
                LogUtils.d(AVCHAT_TAG, "IM 账号登录成功");
                DemoCache.setAccount(merchant.getAccid());
                saveNIMLoginInfo(merchant.getAccid(), merchant.getToken());
            }

            @Override
            public void onFailed(int code) {
                LogUtils.d(AVCHAT_TAG, "IM 账号登录失败, code: " + code);
                ToastManager.getInstance().showToast("网易语音初始化失败,请重新登录");
            }

            @Override
            public void onException(Throwable exception) {
                LogUtils.d(AVCHAT_TAG, "IM 账号登录异常", exception);
                ToastManager.getInstance().showToast("网易语音初始化异常,请重新登录");
            }
        };

        // The IM login is asynchronous, and its outcome arrives through the callback attached to
        // the returned call.
        NIMClient.getService(AuthService.class).login(new LoginInfo(merchant.getAccid(), merchant.getToken()))
                .setCallback(callback);
    }

    /**
     * Stores the IM account and token through AuthPreferences.
     */
    private void saveNIMLoginInfo(final String account, final String token) {
        // 保存登录状态
        AuthPreferences.saveUserAccount(account);
        AuthPreferences.saveUserToken(token);
    }

    /**
     * 上传新的商铺照
     */
    public void uploadShopPhoto(String photoPath) {
        // Passes an empty ID-card path, so only the shop photo becomes a File.
        uploadReg3(photoPath, "");
    }

    /**
     * 上传新的身份证照片
     */
    public void uploadIdCardPhoto(String photoPath) {
        // Passes an empty shop path, so only the ID-card photo becomes a File.
        uploadReg3("", photoPath);
    }

    /**
     * Does nothing if the database has not emitted yet or the merchant's pid is empty. An empty
     * path leaves its File as null, so a call can carry either picture or both.
     */
    private void uploadReg3(String shopPicturePath, String idCardPicturePath) {
        // 1. 获取需要填充的参数
        Merchant merchant = merchantLiveData.getValue();

        if (null == merchant ||
                TextUtils.isEmpty(merchant.getPid())) {
            return;
        }

        File shopPictureFile = null;

        if (!TextUtils.isEmpty(shopPicturePath)) {
            shopPictureFile = new File(shopPicturePath);
        }

        File idCardPictureFile = null;

        if (!TextUtils.isEmpty(idCardPicturePath)) {
            idCardPictureFile = new File(idCardPicturePath);
        }
        // 2. 配置API
        UserApi.addReg3(merchant.getPid(),
                shopPictureFile,
                idCardPictureFile,
                new ApiCallback<AuthenticationPicturePath>() {
                    @Override
                    public void onFailure(IOException e) {
                        ToastManager.getInstance().showToast("网络不给力");
                    }

                    @Override
                    public void onResponse(com.ralbevex.api.ApiResponse<AuthenticationPicturePath> response) {
                        if (response.getRet() != 200) {
                            ToastManager.getInstance().showToast(response.getMsg());
                            return;
                        }

                        if (response.getData().getCode() != 0) {
                            ToastManager.getInstance().showToast(response.getData().getMsg());
                            return;
                        }

                        // Returned paths are merged into MerchantManager's merchant, and only
                        // non-empty ones overwrite; uploading just the shop photo therefore leaves
                        // card_pic as it was.
                        Merchant currentMerchant = MerchantManager.getInstance().loadMerchant();
                        if (!TextUtils.isEmpty(response.getData().getInfo().getPic())) {
                            currentMerchant.setPic(response.getData().getInfo().getPic());
                        }
                        if (!TextUtils.isEmpty(response.getData().getInfo().getCard_pic())) {
                            currentMerchant.setCard_pic(response.getData().getInfo().getCard_pic());
                        }
                        // Saved to MerchantManager and to the database; the database write then
                        // refreshes merchantLiveData and its observers.
                        MerchantManager.getInstance().saveMerchant(currentMerchant);
                        MerchantRepository.this.insert(currentMerchant);
                        ToastManager.getInstance().showToast("上传成功");
                    }
                });
    }

    /**
     * 上传新的营业执照图片
     */
    public void uploadBusinessLicensePhoto(String businessLicensePhotoPath) {
        // Passes an empty food-license path, so only the business-license File is built.
        uploadReg4(businessLicensePhotoPath, "");
    }

    /**
     * 上传新的食品流通许可证
     */
    public void uploadFoodLicensePhoto(String foodLicensePhotoPath) {
        // Passes an empty business-license path, so only the food-license File is built.
        uploadReg4("", foodLicensePhotoPath);
    }

    /**
     * Works the same way as uploadReg3, but for the license pair: it needs a stored merchant with
     * a pid, and an empty path gives a null File.
     */
    private void uploadReg4(String businessLicensePicturePath, String foodLicensePicturePath) {
        // 1. 获取需要填充的参数
        Merchant merchant = merchantLiveData.getValue();

        if (null == merchant ||
                TextUtils.isEmpty(merchant.getPid())) {
            return;
        }

        File businessLicensePictureFile = null;

        if (!TextUtils.isEmpty(businessLicensePicturePath)) {
            businessLicensePictureFile = new File(businessLicensePicturePath);
        }

        File foodLicensePictureFile = null;

        if (!TextUtils.isEmpty(foodLicensePicturePath)) {
            foodLicensePictureFile = new File(foodLicensePicturePath);
        }
        // 2. 配置API
        UserApi.addReg4(merchant.getPid(),
                businessLicensePictureFile,
                foodLicensePictureFile,
                new ApiCallback<LicensePicturePath>() {
                    @Override
                    public void onFailure(IOException e) {
                        ToastManager.getInstance().showToast("网络不给力");
                    }

                    @Override
                    public void onResponse(com.ralbevex.api.ApiResponse<LicensePicturePath> response) {
                        if (response.getRet() != 200) {
                            ToastManager.getInstance().showToast(response.getMsg());
                            return;
                        }

                        if (response.getData().getCode() != 0) {
                            ToastManager.getInstance().showToast(response.getData().getMsg());
                            return;
                        }

                        Merchant currentMerchant = MerchantManager.getInstance().loadMerchant();

                        // Each license path is copied only when the server returned a non-empty
                        // value, so the license that was not uploaded keeps its stored path.
                        if (!TextUtils.isEmpty(response.getData().getInfo().getFood_license())) {
                            currentMerchant.setFood_license(response.getData().getInfo().getFood_license());
                        }
                        if (!TextUtils.isEmpty(response.getData().getInfo().getBusiness_license())) {
                            currentMerchant.setBusiness_license(response.getData().getInfo().getBusiness_license());
                        }
                        MerchantManager.getInstance().saveMerchant(currentMerchant);
                        MerchantRepository.this.insert(currentMerchant);
                        ToastManager.getInstance().showToast("上传成功");
                    }
                });
    }

    /**
     * 提交
     */
    public LiveData<Resource<Merchant>> submit() {
        // Sends the stored merchant's pid to pushExamine. On success the merchant, updated with
        // the examine fields, is written through updateDb.
        return new PostResource<Merchant>(executors) {
            @Override
            protected void updateDb(@NonNull Merchant data) {
                MerchantRepository.this.insert(data);
            }

            @NonNull
            @Override
            protected LiveData<ApiResponse<Merchant>> createCall() {
                final MutableLiveData<ApiResponse<Merchant>> result = new MutableLiveData<>();

                // Unlike the appointment calls, this reads the database LiveData's current value
                // rather than MerchantManager.
                Merchant merchant = merchantLiveData.getValue();

                if (null == merchant ||
                        TextUtils.isEmpty(merchant.getPid())) {
                    // Without a merchant or pid, no request is made and nothing is posted to
                    // result.
                    return result;
                }

                UserApi.pushExamine(merchant.getPid(), new HMCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        ApiResponse<Merchant> apiResponse = new ApiResponse<>(e);
                        result.postValue(apiResponse);
                    }

                    @Override
                    public void onResponse(Response resp) {
                        // The body is parsed as ExamineStatus, while result carries Merchant;
                        // changeInfo below swaps the payload for the merchant.
                        ApiResponse<ExamineStatus> apiResponse = new ApiResponse<>(resp, new TypeToken<ExamineStatus>() {
                        });
                        if (apiResponse.isSuccessful()) {
                            try {
                                // Failures while copying the examine fields are only printed, and
                                // the merchant is still posted with whatever fields were set.
                                merchant.setExamine(apiResponse.body.getData().getInfo().getExamine());
                                merchant.setExamine_info(apiResponse.body.getData().getInfo().getExamine_info());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Posted whether or not the request succeeded; PostResource uses
                        // isSuccessful to choose between success and error.
                        result.postValue(apiResponse.changeInfo(merchant));
                    }
                });
                return result;
            }
        }.asLiveData();
    }
}
