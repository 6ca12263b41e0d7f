/*
 * Rebinds the merchant's account to a new phone number confirmed by an SMS code, then forces a
 * fresh login. Requesting a code first checks that the number is present and passes
 * PhoneUtils.isMobile, then asks UserApi.postYzm to send it and starts the 60-second countdown on
 * the button only after the server accepts. Confirming sends the number and code through
 * UserApi.modifyPhone. On success, logout closes the activity stack, opens LoginActivity, signs
 * out of the NIM SDK, clears the stored merchant and notifies the server, and then a dialog is
 * shown whose button opens the login screen again.
 */
package com.ralbevex.hemaishop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.Null;
import com.ralbevex.api.UserApi;
import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.service.ShopOpenService;
import com.ralbevex.utils.ActivityCollector;
import com.ralbevex.utils.CountDownTimerUtils;
import com.ralbevex.utils.PhoneUtils;
import com.ralbevex.view.CustomDialog;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;

import java.io.IOException;

public class ChangeBindPhoneActivity extends BaseActivity implements View.OnClickListener {

    private TextView getcode;
    private EditText phone;
    private EditText code;
    private CountDownTimerUtils timer;
    private Merchant merchant;
    private CustomDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_bindphone);
        initView();
    }

    private void initView() {
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        TextView title = findViewById(R.id.tv_title);
        phone = findViewById(R.id.et_change_bindphone);
        code = findViewById(R.id.et_change_bindphone_code);
        getcode = findViewById(R.id.tv_change_bindphone_getcode);
        Button send = findViewById(R.id.btn_change_bindphone_send);
        getcode.setOnClickListener(this);
        send.setOnClickListener(this);
        title.setText("修改绑定手机");
        phone.setHint("请输入你的新手机号");
        send.setText("确认修改");
        // The merchant is loaded once here and kept in this field, so logout can still read its
        // pid after MerchantManager is cleared.
        merchant = MerchantManager.getInstance().loadMerchant();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.tv_change_bindphone_getcode:
                // Either a blank number or one rejected by PhoneUtils.isMobile stops the request
                // with a toast.
                if (TextUtils.isEmpty(phone.getText().toString())) {
                    ToastManager.getInstance().showToast("手机号不能为空");
                    return;
                }
                if (!PhoneUtils.isMobile(phone.getText().toString())) {
                    ToastManager.getInstance().showToast("手机号码不合法请重新输入");
                    return;
                }
                getHttpCode();
                break;
            case R.id.btn_change_bindphone_send:
                // Only the code is checked here; the number is sent as currently typed, without
                // checking it again.
                if (TextUtils.isEmpty(code.getText().toString())) {
                    ToastManager.getInstance().showToast("验证码不可为空");
                    return;
                }
                changeBindPhone();
                break;
            default:
                break;
        }
    }

    private void changeBindPhone() {
        UserApi.modifyPhone(merchant, phone.getText().toString(), code.getText().toString(), new ApiCallback<Boolean>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<Boolean> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }

                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }
                // logout runs before the dialog is built, so the session is already cleared when
                // the success message appears.
                logout();
                dialog = BaseActivity.showSingleDialog(ChangeBindPhoneActivity.this,"修改成功", "您的手机号码已修改成功","知道了", confirmListener);
            }
        });
    }

    /**
     * The dialog field is assigned when the dialog is shown, before this button can be tapped.
     */
    View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(LoginActivity.class);
            dialog.dismiss();
        }
    };

    private void logout() {
        // 关闭所有的Activity
        ActivityCollector.finishAll();
        Intent intent = new Intent(ChangeBindPhoneActivity.this, LoginActivity.class);
        // NEW_TASK with CLEAR_TOP opens LoginActivity in a new task and clears activities above an
        // existing login instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // 登出网易云信
        NIMClient.getService(AuthService.class).logout();
        // The stored merchant is cleared before the server logout call, which relies on the pid
        // held in the merchant field.
        MerchantManager.getInstance().clear();
        UserApi.logout(merchant.getPid(), new ApiCallback<Null>() {
            @Override
            public void onResponse(ApiResponse<Null> response) {
                // 保存商家当前的营业状态
                MerchantManager.getInstance().saveShopOpen(false);
                // The shop-open flag and service are reset whether the server replies or the
                // request fails.
                ShopOpenService.stop(getApplicationContext());
            }

            @Override
            public void onFailure(IOException e) {
                MerchantManager.getInstance().saveShopOpen(false);
                ShopOpenService.stop(getApplicationContext());
            }
        });
    }

    /**
     * 从网络获取验证码
     */
    private void getHttpCode() {
        // 倒计时一分钟
        timer = new CountDownTimerUtils(getcode, 60000, 1000, this);
        // The countdown built above, 60000 ms in 1000 ms ticks, is replaced on every tap but runs
        // only after a successful send.
        UserApi.postYzm(phone.getText().toString().trim(), new ApiCallback<String>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<String> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }

                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }
                // The button's countdown starts only after the server has accepted the request.
                timer.start();
                ToastManager.getInstance().showToast("发送成功");
            }
        });

    }
}
