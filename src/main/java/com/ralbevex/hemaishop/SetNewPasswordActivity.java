/*
 * Sets a new password for the phone number passed in the "phone" intent extra, then sends the user
 * back to login. The submit button requires both fields to be non-empty after trimming and to be
 * equal before it calls UserApi.setPassword with the trimmed first field. On success the stored
 * merchant data is cleared and a single-button dialog is shown. Its confirm listener dismisses the
 * dialog, finishes this screen and opens LoginActivity.
 */
package com.ralbevex.hemaishop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbevex.api.ApiCallback;
import com.ralbevex.api.ApiResponse;
import com.ralbevex.api.UserApi;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.view.CustomDialog;

import java.io.IOException;
import java.util.List;

public class SetNewPasswordActivity extends BaseActivity implements View.OnClickListener{

    private EditText password;
    private EditText passwordAgain;

    private String phone;
    private CustomDialog dialog;

    /**
     * Reads the dialog field that is assigned in the success callback. This listener is attached
     * only to that dialog, so dialog is set by the time it runs.
     */
    protected View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            finish();
            Intent intent = new Intent(SetNewPasswordActivity.this, LoginActivity.class);
            startActivity(intent);
        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_password);
        initView();
    }

    private void initView() {
        password = findViewById(R.id.et_back_password);
        passwordAgain = findViewById(R.id.et_back_password_agin);
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        findViewById(R.id.btn_back_send).setOnClickListener(this);
        TextView title = findViewById(R.id.tv_title);
        title.setText("设置新密码");
        // Read once here. If the extra is absent, phone stays null and is sent to the request as
        // is.
        phone =getIntent().getStringExtra("phone");
    }

    @Override
    public void onClick(View v) {
        int id =v.getId();
        if(id == R.id.iv_title_back){
            finish();
        }else if(id == R.id.btn_back_send){
            // Trimming makes whitespace-only input count as empty. For example, "   " fails here
            // and shows the empty-password toast.
            if(TextUtils.isEmpty(password.getText().toString().trim())){
                ToastManager.getInstance().showToast("密码不能为空！");
            }else if(TextUtils.isEmpty(passwordAgain.getText().toString().trim())){
                ToastManager.getInstance().showToast("密码不能为空！");
            }else if(!password.getText().toString().trim().equals(passwordAgain.getText().toString().trim())){
                ToastManager.getInstance().showToast("前后密码输入不一致！");
            }else{
                initHttp();
            }
        }
    }

    private void initHttp() {
      UserApi.setPassword(phone, password.getText().toString().trim(),
              new ApiCallback<List<Object>>() {
          @Override
          public void onFailure(IOException e) {
              ToastManager.getInstance().showToast("网络不给力");
          }

          @Override
          public void onResponse(ApiResponse<List<Object>> response) {
              // The early returns keep the success path flat. ret must be 200 and data.code must
              // be 0 before any local data is cleared.
              if (response.getRet() != 200) {
                  ToastManager.getInstance().showToast(response.getMsg());
                  return;
              }
              if (response.getData().getCode() != 0) {
                  ToastManager.getInstance().showToast(response.getData().getMsg());
                  return;
              }
              // 修改密码后需要重新登录，清空数据
              MerchantManager.getInstance().clear();
              // The dialog is kept in the field so confirmListener can dismiss it.
              dialog =showSingleDialog(SetNewPasswordActivity.this,"提交成功","修改成功需重新登录账号", "去登陆", confirmListener);

          }
      });
    }

}
