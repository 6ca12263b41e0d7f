/*
 * Runs the password-recovery screen: the user enters a phone number, asks the server to send a
 * verification code, then submits the phone and code together. Clicks go through onClick, which
 * checks the fields before calling getHttpCode or send. Both requests read the reply the same way:
 * a network failure, an outer ret other than 200, or a non-zero inner data code each show a toast.
 * Only a reply that passes both checks counts as success. On success, getHttpCode starts the
 * countdown on the get-code label, and send opens SetNewPasswordActivity with the trimmed phone
 * under the key "phone".
 */
package com.ralbevex.hemaishop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.UserApi;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.CountDownTimerUtils;

import java.io.IOException;

public class ForgetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Input fields for the phone number and the verification code, read again when each request is
     * built.
     */
    private EditText phone, code;
    private TextView tvGetCode;
    /**
     * Countdown bound to tvGetCode. getHttpCode creates a new one on every request.
     */
    private CountDownTimerUtils timer;

    @Override
    protected void onCreate(@Nullable Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_forget);
        initView();
    }

    private void initView() {
        TextView title = findViewById(R.id.tv_title);
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        phone = findViewById(R.id.et_forget_phone);
        code = findViewById(R.id.et_forget_code);
        tvGetCode=findViewById(R.id.tv_forget_getcode);
        tvGetCode.setOnClickListener(this);
        findViewById(R.id.btn_forget_send).setOnClickListener(this);
        title.setText("找回密码");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.tv_forget_getcode:
                // Checks only that the raw text is non-empty and does not trim it, unlike the
                // values sent by getHttpCode and send.
                if (TextUtils.isEmpty(phone.getText())) {
                    ToastManager.getInstance().showToast("手机号不能为空");
                } else {
                    getHttpCode();
                }
                break;
            case R.id.btn_forget_send:
                if (TextUtils.isEmpty(phone.getText())) {
                    ToastManager.getInstance().showToast("手机号不能为空！");
                } else if (TextUtils.isEmpty(code.getText())) {
                    ToastManager.getInstance().showToast("验证码不能为空！");
                } else {
                    send();
                }
                break;
            default:
                break;
        }
    }

    private void getHttpCode() {
        // Set up for 60000 ms in total with a tick every 1000 ms, but only started once the server
        // confirms the code was sent.
        timer = new CountDownTimerUtils(tvGetCode, 60000, 1000,this);
        UserApi.postYzm(phone.getText().toString().trim(), new ApiCallback<String>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<String> response) {
                if (response.getRet()!=200){
                    ToastManager.getInstance().showToast(response.getMsg());
                }else {
                    // The outer ret reports the transport status and the payload carries its own
                    // code and message; zero is the only code treated as success.
                    if (response.getData().getCode()!=0){
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    }else {
                        timer.start();
                        ToastManager.getInstance().showToast("发送成功");
                    }
                }
            }
        });
    }

    private void send() {
        // Sends the trimmed phone and code; moving to the next screen happens only inside the
        // success branch of the callback.
        UserApi.checkYzm(phone.getText().toString().trim(), code.getText().toString().trim(), new ApiCallback<Boolean>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<Boolean> response) {
                if (response.getRet()!=200){
                    ToastManager.getInstance().showToast(response.getMsg());
                }else {
                    if (response.getData().getCode()!=0){
                        ToastManager.getInstance().showToast(response.getData().getMsg());
                    }else {
                        Bundle bundle = new Bundle();
                        // The phone is read from the field again at response time, so an edit made
                        // while the request is in flight is what gets passed on.
                        bundle.putString("phone", phone.getText().toString().trim());
                        startActivity(SetNewPasswordActivity.class, bundle);
                    }
                }
            }
        });
    }
}
