/*
 * Makes the merchant confirm their current bound phone number before rebinding it. The user types
 * the number, which must be non-empty, a valid mobile number and equal to the phone stored for the
 * loaded merchant. Only then is a verification code requested. Submitting a non-empty code asks
 * the server to check it, and only on success does ChangeBindPhoneActivity open. Both network
 * calls use the same two-level check: the outer ret must be 200, then the inner data code must be
 * 0, and each failing level toasts its own message.
 */
package com.ralbevex.hemaishop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.UserApi;
import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.CountDownTimerUtils;
import com.ralbevex.utils.PhoneUtils;

import java.io.IOException;
import java.util.Objects;

/**
 * 修改手机换绑之前
 */
public class OldPhoneActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both fields are read again inside the network calls, so the request uses whatever text they
     * hold when it is sent.
     */
    private EditText phone, code;
    private TextView getcode;
    /**
     * Replaced on every get-code request in getHttpCode, but started only after the server accepts
     * the send.
     */
    private CountDownTimerUtils timer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_bindphone);
        initView();
    }

    /**
     * Wires the back arrow, the get-code text and the submit button to this activity's onClick;
     * the title is set in code.
     */
    private void initView() {
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        TextView tv_title = findViewById(R.id.tv_title);
        phone = findViewById(R.id.et_change_bindphone);
        code = findViewById(R.id.et_change_bindphone_code);
        getcode = findViewById(R.id.tv_change_bindphone_getcode);
        Button send = findViewById(R.id.btn_change_bindphone_send);


        tv_title.setText("修改绑定手机");

        getcode.setOnClickListener(this);
        send.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_change_bindphone_getcode:
               // The merchant is reloaded on each tap, so the comparison below uses the currently
               // stored phone.
               Merchant merchant = MerchantManager.getInstance().loadMerchant();

                // Trimmed so that spaces around the input do not fail the format check or the
                // equality check.
                String phoneNumber = phone.getText().toString().trim();
                if (TextUtils.isEmpty(phoneNumber)) {
                    ToastManager.getInstance().showToast("手机号不能为空");
                    return;
                }
                if (!PhoneUtils.isMobile(phoneNumber)) {
                    ToastManager.getInstance().showToast("手机号码不合法请重新输入");
                    return;
                }

                 // Objects.equals gives false when the stored phone is null, so that case also
                 // shows the "enter your old number" toast.
                 if(!Objects.equals(phoneNumber,merchant.getPhone())){
                    ToastManager.getInstance().showToast( " 请输入您的旧手机号");
                    return;
                }

                // Reached only after all three checks pass.
                getHttpCode();
                break;
            case R.id.btn_change_bindphone_send:
                // Only emptiness is checked here; the code is sent untrimmed and its correctness
                // is left to the server.
                if (TextUtils.isEmpty(code.getText().toString())) {
                    ToastManager.getInstance().showToast("验证码不可为空");
                    return;
                }
                checkYzm();
                break;
            case R.id.iv_title_back:
                finish();
                break;
        }

    }

    /**
     * Sends the trimmed phone and the typed code. A ret other than 200 shows the outer message, an
     * inner code other than 0 shows the inner message, and only ret 200 with code 0 moves on.
     */
    private void checkYzm() {
        UserApi.checkYzm(phone.getText().toString().trim(), code.getText().toString(), new ApiCallback<Boolean>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<Boolean> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                } else {
                    if (response.getData().getCode() != 0) {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    } else {
                        // This activity is not finished, so it stays beneath the next screen.
                        startActivity(ChangeBindPhoneActivity.class);
                    }
                }
            }
        });
    }

    private void getHttpCode() {
        // 60000 ms total with 1000 ms steps gives 60 ticks on the get-code view once started.
        timer = new CountDownTimerUtils(getcode, 60000, 1000, this);
        UserApi.postYzm(phone.getText().toString().trim(), new ApiCallback<String>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<String> response) {
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                } else {
                    // The countdown starts only in the success branch, so a rejected or failed
                    // send leaves the get-code view untouched for an immediate retry.
                    if (response.getData().getCode() != 0) {
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    } else {
                        //发送成功

                        timer.start();
                        ToastManager.getInstance().showToast("发送成功");
                    }
                }
            }
        });
    }
}
