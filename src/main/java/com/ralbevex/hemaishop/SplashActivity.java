/*
 * The entry screen. It starts MTA statistics, then, after a delay of 2000 passed to AppExecutors,
 * signs in automatically with the stored phone and password or falls back to LoginActivity. With
 * stored credentials, login calls UserApi.login, saves the returned merchant with the password set
 * back on it, and passes its accid and token to doLogin for the IM SDK. A successful IM login
 * saves the account and token. It then opens MainActivity when the merchant's examine field is "1"
 * and UploadCredentialPhotoActivity otherwise. Every failure path shows or logs a reason, starts
 * LoginActivity and finishes the splash.
 */
package com.ralbevex.hemaishop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Window;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.UserApi;
import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.netease.AuthPreferences;
import com.ralbevex.netease.DemoCache;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.log.LogUtils;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mid.api.MidCallback;
import com.tencent.mid.api.MidService;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;

import java.io.IOException;

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";

    private static final String MTA_TAG = "[MTA]" + TAG;

    private static final String MERCHANT_TAG = "[MERCHANT]" + TAG;

    private static final String AVCHAT_TAG = "[AVCHAT]" + TAG;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, or this activity is not the task
        // root, another instance is already running. This one then finishes before any
        // initialization or navigation.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // activity has been run
            finish();
            return;
        }
        if (!isTaskRoot()) {
            // activity has been run
            finish();
            return;
        }
        StatConfig.init(this);
        StatConfig.setDebugEnable(true);
        StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT);
        // The app key is read from the MTA configuration. A start failure is only logged, and
        // startup continues.
        String appKey = StatConfig.getAppKey(this);
        try {
            StatService.startStatService(this, appKey, "3.3.1");
            LogUtils.d(MTA_TAG, "MTA初始化成功");
        } catch (MtaSDkException e) {
            LogUtils.d(MTA_TAG, "MTA初始化失败", e);
        }
        // The device id is only logged on success. A failure is ignored and does not affect
        // navigation.
        MidService.requestMid(this, new MidCallback() {
            @Override
            public void onSuccess(Object mid) {
                if (mid != null) {
                    LogUtils.d(MTA_TAG, "success to get mid:" + mid);
                }

            }

            @Override
            public void onFail(int i, String s) {

            }
        });
        StatService.trackCustomKVEvent(this, "homepage", null);

        // requestFeature has to come before setContentView; Android rejects it once content has
        // been set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        // Loaded once before the delay, so the delayed task sees the merchant as it was when the
        // activity was created.
        Merchant merchant = MerchantManager.getInstance().loadMerchant();
        // 延迟时间完成后跳转界面

        AppExecutors.getInstance().mainThread(() -> {
            // 用户已离开启动页则不再跳转
            if (isFinishing()) {
                return;
            }
            // 判断手机号密码是否为空  为空则跳转到登录界面  else 登录请求接口
            if (merchant == null || TextUtils.isEmpty(merchant.getPhone()) || TextUtils.isEmpty(merchant.getPassword())) {
                startActivity(LoginActivity.class);
                finish();
                return;
            } else {
                login(merchant.getPhone(), merchant.getPassword(), "dummy");
            }
        }, 2000);

    }

    private void login(final String phone, final String password, String accid) {
        UserApi.login(phone, password, accid, new ApiCallback<Merchant>() {
            @Override
            public void onResponse(ApiResponse<Merchant> response) {
                if (200 == response.getRet()) {
                    if (response.getData().getCode() == 0) {
                        // A success code with no info counts as a failed login and goes back to
                        // LoginActivity.
                        if(response.getData().getInfo()==null){
                            LogUtils.d(MERCHANT_TAG, "登录返回 info 为 null");
                            startActivity(LoginActivity.class);
                            SplashActivity.this.finish();
                            return;
                        }
                        Merchant info = response.getData().getInfo();
                        // The password used for this request is set on the returned merchant
                        // before saving. The stored record therefore keeps both credentials for
                        // the next automatic login.
                        info.setPassword(password);
                        MerchantManager.getInstance().doneLogin();
                        MerchantManager.getInstance().saveMerchant(info, true);
                        // Crash reports are tagged with the merchant's sname as the user id.
                        CrashReport.setUserId(info.getSname());
                        // Both accid and token are needed for the IM login. If either is empty,
                        // the user goes to LoginActivity even though the server login succeeded.
                        if (!TextUtils.isEmpty(info.getAccid()) && !TextUtils.isEmpty(info.getToken())) {
                            LogUtils.d(MERCHANT_TAG, "登录成功");
                            // doLogin only starts the IM login. The login flag below is set
                            // straight away, before its callback reports success or failure.
                            doLogin(info.getAccid(), info.getToken());
                            //保存登陆状态
                            AuthPreferences.setLogin(true);

                        } else {
                            ToastManager.getInstance().showToast("网易语音登录失败！请重新登录");
                            startActivity(LoginActivity.class);
                            SplashActivity.this.finish();

                        }
                    } else {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                        startActivity(LoginActivity.class);
                        SplashActivity.this.finish();
                    }
                } else {
                    ToastManager.getInstance().showToast(response.getMsg());
                    startActivity(LoginActivity.class);
                    SplashActivity.this.finish();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure goes to LoginActivity without a toast.
                startActivity(LoginActivity.class);
                SplashActivity.this.finish();
            }
        });
    }

    public void doLogin(final String account, final String token) {
        // All navigation after the IM login lives in this callback. Each of its three methods
        // starts the next screen and finishes the splash.
        RequestCallback requestCallback = new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo param) {
                LogUtils.d(AVCHAT_TAG, "IM 账号登录成功");
                DemoCache.setAccount(account);
                saveLoginInfo(account, token);
                Merchant merchant = MerchantManager.getInstance().loadMerchant();
                // examine is compared as the string "1". A null merchant or any other value leads
                // to UploadCredentialPhotoActivity.
                if (merchant != null && "1".equals(merchant.getExamine())) {
                    MainActivity.start(SplashActivity.this);
                    finish();
                } else {
                    UploadCredentialPhotoActivity.start(SplashActivity.this);
                    finish();
                }
            }

            @Override
            public void onFailed(int code) {
                LogUtils.d(AVCHAT_TAG, "IM 账号登录失败, code: " + code);
                ToastManager.getInstance().showToast("网易语音初始化失败！请重新登录");
                startActivity(LoginActivity.class);
                SplashActivity.this.finish();
            }

            @Override
            public void onException(Throwable exception) {
                LogUtils.d(AVCHAT_TAG, "IM 账号登录异常", exception);
                ToastManager.getInstance().showToast("网易语音初始化异常！请重新登录");
                startActivity(LoginActivity.class);
                SplashActivity.this.finish();
            }
        };
        // 登录
        LoginInfo info = new LoginInfo(account, token);

        // The SDK login runs asynchronously, so this method returns at once and navigation happens
        // only in requestCallback.
        NIMClient.getService(AuthService.class).login(info).setCallback(requestCallback);
    }

    private void saveLoginInfo(final String account, final String token) {
        // Account and token are stored here only after a successful IM login, separately from the
        // merchant record saved in login.
        AuthPreferences.saveUserAccount(account);
        AuthPreferences.saveUserToken(token);

    }
}
