/*
 * Changes the logged-in merchant's password. The form requires the current password, the new
 * password and its repeat, and the two new entries must match before UserApi.modifyPassword is
 * called with the cached Merchant. On success the cached merchant is cleared and a dialog sends
 * the user to LoginActivity, ending this screen.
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
import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.view.CustomDialog;

import java.io.IOException;

/**
 * 功能描述：修改密码
 */

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText passwordAgain;

    /**
     * Cached merchant loaded in initView. It identifies the account to modifyPassword.
     */
    private Merchant merchant;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initView();
    }

    private void initView() {
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        TextView title = findViewById(R.id.tv_title);

        oldPassword = findViewById(R.id.et_change_old_password);
        newPassword = findViewById(R.id.et_change_new_password);
        passwordAgain = findViewById(R.id.et_change_password_agin);

        findViewById(R.id.tv_change_forget).setOnClickListener(this);
        findViewById(R.id.btn_change_send).setOnClickListener(this);

        title.setText("修改密码");

        merchant = MerchantManager.getInstance().loadMerchant();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.tv_change_forget:
                startActivity(ForgetActivity.class);
                break;
            case R.id.btn_change_send:
                // Checks stop at the first failure. Emptiness of the new entries is judged after
                // trimming, but the match compares the raw text.
                if (TextUtils.isEmpty(oldPassword.getText().toString())) {
                    ToastManager.getInstance().showToast("当前密码不能为空！");
                    return;
                }

                if (TextUtils.isEmpty(newPassword.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("新密码不能为空！");
                    return;
                }
                if (TextUtils.isEmpty(passwordAgain.getText().toString().trim())) {
                    ToastManager.getInstance().showToast("再次输入不能为空！");
                    return;
                }
                if (!newPassword.getText().toString().equals(passwordAgain.getText().toString())) {
                    ToastManager.getInstance().showToast("新密码与再次输入不一致！");
                    return;
                }
                changePassword();
                break;

        }
    }

    private void changePassword() {
        // Both passwords are sent trimmed, so " abc " and " abc " pass the match and send "abc".
        UserApi.modifyPassword(merchant, oldPassword.getText().toString().trim(), newPassword.getText().toString().trim(), new ApiCallback<Boolean>() {
            @Override
            public void onFailure(IOException e) {
                ToastManager.getInstance().showToast("网络不给力");
            }

            @Override
            public void onResponse(ApiResponse<Boolean> response) {
                // A ret other than 200 or a business code other than 0 shows the server message
                // and keeps the session.
                if (response.getRet() != 200) {
                    ToastManager.getInstance().showToast(response.getMsg());
                    return;
                }

                if (response.getData().getCode() != 0) {
                    ToastManager.getInstance().showToast(response.getData().getMsg());
                    return;
                }
                // The session is dropped before the dialog shows, so the user can only continue by
                // logging in again.
                MerchantManager.getInstance().clear();
                dialog = showSingleDialog(ChangePasswordActivity.this, "修改成功", "密码修改成功，需重新登录", "去登陆", confirmListener);
            }
        });
    }

    /**
     * Assigned when the success dialog is shown. confirmListener relies on it to dismiss the
     * dialog before it opens login and finishes this screen.
     */
    private CustomDialog dialog;
    View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            startActivity(LoginActivity.class);
            finish();
        }
    };
}
